/*
 * Saves a machine with applications in slots 5 and 2 to an XML file, reads it back with
 * Utilities.getMachineFromXMLFile and compares each application parameter by parameter; the
 * TemporaryFolder rule deletes the file after each test.
 */
package ch.dalvivio.printcontrol.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes a machine to an XML file in a temporary folder and reads it back.
 */
public class UtilitiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testSaveMachineToXMLFile() {
		
		Machine m1 = new Machine();
		
		// Create a new Application
		Application a1 = new Application();
		// String, integer and boolean values, so the round trip has to keep each of the three
		// types.
		a1.addParameter( new Parameter("1", "test1"));
		a1.addParameter( new Parameter("2", 1234));
		a1.addParameter( new Parameter("3", true));
		
		m1.addApplication(5, a1);
		
		Application a2 = new Application();
		a2.addParameter( new Parameter("1", "test2"));
		a2.addParameter( new Parameter("4", 1234));
		a2.addParameter( new Parameter("5", false));
		
		m1.addApplication(2, a2);
		
		String fileName = new File(folder.getRoot(), "test.xml").getPath();
		Utilities.saveMachineToXMLFile(fileName, m1);
		
		Machine m2 = Utilities.getMachineFromXMLFile(fileName);
		
		assertNotNull(m2);
		assertSameParameters(a1, m2.getApplication(5));
		assertSameParameters(a2, m2.getApplication(2));
		// Slot 1 was never filled, so it must come back as null rather than as an empty
		// application.
		assertEquals(null, m2.getApplication(1));
	}

	private static void assertSameParameters(Application expected, Application actual) {
		assertNotNull(actual);
		List<Parameter> e = expected.getParameterList();
		List<Parameter> a = actual.getParameterList();
		assertEquals(e.size(), a.size());
		// Compares by index, so the file must keep the parameters in the order they were added.
		for (int i = 0; i < e.size(); i++) {
			assertEquals(e.get(i).getKey(), a.get(i).getKey());
			assertEquals(e.get(i).getStringValue(), a.get(i).getStringValue());
			assertEquals(e.get(i).getType(), a.get(i).getType());
		}
	}

}
