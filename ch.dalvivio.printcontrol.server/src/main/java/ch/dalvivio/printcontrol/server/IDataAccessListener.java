/*
 * Declares one no-argument callback, DataChanged, for listeners to implement.
 */
package ch.dalvivio.printcontrol.server;

public interface IDataAccessListener {
	public abstract void DataChanged();
}
