/*
 * Checks how Application.setName spreads a name over the parameters 000000 and 000001, and how
 * Machine.renameApplication answers for an application without parameters.
 */
package ch.dalvivio.printcontrol.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The application name is kept in the parameters 000000 and 000001.
 */
public class ApplicationTest {

	/**
	 * Index 0 and 1 of the parameter list are the two name parts when a second part is given.
	 */
	private static Application named(String first, String second) {
		Application a = new Application();
		a.addParameter(new Parameter("000000", first));
		if (second != null)
			a.addParameter(new Parameter("000001", second));
		a.addParameter(new Parameter("010000", 7));
		return a;
	}

	@Test
	public void testNameSplitOverTwoParametersAndCutAt20() {
		Application a = named("OLD", "NAME");
		// 26 letters: ten go to each name parameter and the last six are dropped, so 20 characters
		// in all.
		a.setName("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		assertEquals("ABCDEFGHIJ", a.getParameterList().get(0).getStringValue());
		assertEquals("KLMNOPQRST", a.getParameterList().get(1).getStringValue());
		assertEquals("ABCDEFGHIJKLMNOPQRST", a.getName());

		// a short name clears the rest of the longer one
		a.setName("SHORT");
		assertEquals("", a.getParameterList().get(1).getStringValue());
		assertEquals("SHORT", a.getName());

		// an empty name, as a cancelled rename gives, changes nothing
		a.setName("");
		assertEquals("SHORT", a.getName());
	}

	@Test
	public void testNameInOneParameter() {
		// With only 000000 present, that one parameter takes all 20 characters.
		Application a = named("OLD", null);
		a.setName("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		assertEquals("ABCDEFGHIJKLMNOPQRST", a.getParameterList().get(0).getStringValue());
		assertEquals("ABCDEFGHIJKLMNOPQRST", a.getName());
	}

	@Test
	public void testRenameOfApplicationWithoutParameters() {
		Machine m = new Machine();
		m.addApplication(2, new Application());
		// There is no name parameter to change, so false comes back and the name reads as empty.
		assertFalse(m.renameApplication(2, "X"));
		assertEquals("", m.getApplication(2).getName());
	}
}
