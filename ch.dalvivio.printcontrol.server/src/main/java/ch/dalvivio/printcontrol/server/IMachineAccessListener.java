package ch.dalvivio.printcontrol.server;

/**
 * Callbacks that switch the displayed view as machine transfers go on.
 */
public interface IMachineAccessListener {
	/**
	 * percent is the progress from 0 to 100; direction is true while reading from the machine and
	 * false while writing to it.
	 */
	public abstract void transferView(int percent, String text, boolean direction);
	public abstract void closeView();
	public abstract void dataView();
	public abstract void transferErrorView(String Error);
}
