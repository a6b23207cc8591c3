package ch.dalvivio.serialinterface;

/*
 * Class with different utilities for the Serial Interface
 * 
 *  
 */
public class SerialUtilities {
	/**
	 * Result kinds of the last openPort call, read through SerialManager.getError.
	 */
	public static enum ERROR {NONE , IN_USE ,INIT, NO_SUCH_PORT};	 
}
