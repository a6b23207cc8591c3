/*
 * Connection states that EthernetManager reports through getError.
 */
package ch.dalvivio.printcontrol.server.ethernet;

public class EthernetUtilities {
	public static enum ERROR {
		NONE, IN_USE, INIT, NO_SUCH_HOST
	}
}
