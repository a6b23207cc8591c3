package ch.dalvivio.printcontrol.data;

import org.junit.Test;

/**
 * Writes test.xml and test2.xml into the working directory and asserts nothing.
 */
public class UtilitiesTest {

	@Test
	public void testSaveMachineToXMLFile() {
		
		Machine m1 = new Machine();
		
		// Create a new Application
		Application a1 = new Application();
		a1.addParameter( new Parameter("1", "test1"));
		a1.addParameter( new Parameter("2", 1234));
		a1.addParameter( new Parameter("3", true));
		
		// Ids are not sequential, so the map keeps slot numbers.
		m1.addApplication(5, a1);
		
		Application a2 = new Application();
		a2.addParameter( new Parameter("1", "test2"));
		a2.addParameter( new Parameter("4", 1234));
		a2.addParameter( new Parameter("5", false));
		
		m1.addApplication(2, a2);
		
		Utilities.saveMachineToXMLFile("test.xml", m1);
		
		// If reading fails, m2 is null and then null is written to test2.xml.
		Machine m2 = Utilities.getMachineFromXMLFile("test.xml");
		
		Utilities.saveMachineToXMLFile("test2.xml", m2);		
		
		//Note: for save/ open system test:
		// 1. check if both xml are the same
	    // 2. check the consistency form the encoder display. It should be the same as it
		//    is stored in the xml file.
	}

}
