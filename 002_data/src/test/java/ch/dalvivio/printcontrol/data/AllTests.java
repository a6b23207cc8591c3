package ch.dalvivio.printcontrol.data;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Runs UtilitiesTest as a suite; add further test classes to the list below.
 */
@RunWith(Suite.class)
@SuiteClasses({ UtilitiesTest.class })
public class AllTests {

}
