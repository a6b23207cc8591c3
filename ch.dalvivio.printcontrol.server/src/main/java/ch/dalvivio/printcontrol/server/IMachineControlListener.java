package ch.dalvivio.printcontrol.server;

public interface IMachineControlListener {
	/**
	 * Called with the new state whenever the machine control changes state.
	 */
	public abstract void changeState(MachineControl.STATE NewState);
	/**
	 * Reports search progress in percent with a text; error is true when the search failed.
	 */
	public abstract void searchProgress(int percent, String text, boolean error);
}
