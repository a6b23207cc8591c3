package ch.dalvivio.printcontrol.data;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Runs the data tests as a suite; add further test classes to the list below.
 */
@RunWith(Suite.class)
@SuiteClasses({ UtilitiesTest.class, ApplicationTest.class })
public class AllTests {

}
