package ch.dalvivio.printcontrol.server;

public interface IMachineControlListener {
	/**
	 * Called with the new state whenever the machine control changes state.
	 */
	public abstract void changeState(MachineControl.STATE NewState);
	/**
	 * Reports search progress per IP tried, with the replying address and whether it connected.
	 */
	public abstract void searchProgress(int NbrOfIP, String ipreplied, boolean connected);
}
