package ch.dalvivio.printcontrol.server;

/**
 * Callbacks that switch the displayed view as machine transfers go on.
 */
public interface IMachineAccessListener {
	/**
	 * bTransferNew tells whether the transfer with this TransferID is a new one.
	 */
	public abstract void transferView(int TransferID, String MachineCode, boolean bTransferNew);
	public abstract void closeView();
	public abstract void dataView();
	public abstract void transferErrorView(String Error);
}
