/*
 * Callback with no arguments, fired when the debug buffer list changes.
 */
package ch.dalvivio.serialinterface;

public interface IDebugBufferChange 
{
	
	public void changed();
	
}
