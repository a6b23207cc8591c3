/*
 * Exercises DataAccess as the file views use it: applications placed from XML, written to and read
 * from files, renamed and removed, with a listener counting each change notification.
 */
package ch.dalvivio.printcontrol.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.dalvivio.printcontrol.data.Application;
import ch.dalvivio.printcontrol.data.Parameter;

/**
 * The file views' model: applications set from XML (drag and drop), files saved and opened,
 * delete and rename.
 */
public class DataAccessTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so the count starts at 0, and both DataAccess
	 * objects of one test add to it.
	 */
	private int changes;

	private DataAccess counted() {
		DataAccess d = new DataAccess();
		d.addDataChangeListener(new IDataAccessListener() {
			public void DataChanged() {
				changes++;
			}
		});
		return d;
	}

	private static String applicationXML(String name) {
		Application a = new Application();
		a.addParameter(new Parameter("000000", name));
		a.addParameter(new Parameter("000001", ""));
		a.addParameter(new Parameter("010000", 42));
		a.addParameter(new Parameter("010001", true));
		return ch.dalvivio.printcontrol.data.Utilities.convertApplicationToXML(a);
	}

	private static ApplicationEntry entry(DataAccess d, int nr) {
		// Application numbers start at 1 while the name array starts at 0.
		return (ApplicationEntry) d.getApplicationNameArray()[nr - 1];
	}

	@Test
	public void testApplicationFromXMLSavedAndOpened() {
		DataAccess source = counted();
		source.setApplicationAsXML(3, applicationXML("DROPPED"));
		assertEquals(1, changes);

		String file = new File(folder.getRoot(), "apps.xml").getPath();
		source.writeToFile(file);

		DataAccess opened = counted();
		opened.readFromFile(file);
		// Saving and reading together add one notification to the first one.
		assertEquals(2, changes);
		assertEquals("DROPPED", entry(opened, 3).getName());
		assertEquals(4, entry(opened, 3).getNbrOfParameter());
		assertEquals(applicationXML("DROPPED"), opened.getApplicationAsXML(3));

		opened.renameApplication(3, "RENAMED TO MORE THAN 20");
		// 23 characters are given and the first 20 are kept.
		assertEquals("RENAMED TO MORE THAN", entry(opened, 3).getName());
		opened.removeApplication(3);
		// The rename and the removal bring the count from 2 to 4.
		assertEquals(4, changes);
		assertEquals(false, opened.isApplicationValied(3));
	}

	@Test
	public void testAbsentApplicationAndFilesThatAreNoMachineXML() throws Exception {
		DataAccess d = counted();
		d.setApplicationAsXML(1, applicationXML("KEPT"));
		changes = 0;

		d.removeApplication(2);
		d.renameApplication(2, "NEW");
		d.renameApplication(1, "");

		File empty = folder.newFile("empty.xml");
		File text = folder.newFile("text.xml");
		Files.write(text.toPath(), "no machine here".getBytes());
		d.readFromFile(empty.getPath());
		d.readFromFile(text.getPath());
		d.readFromFile(new File(folder.getRoot(), "missing.xml").getPath());

		// Of the six calls above only one notification is expected, and application 1 keeps its
		// name.
		assertEquals(1, changes);
		assertEquals("KEPT", entry(d, 1).getName());
	}
}
