/*
 * Workbench action that sends the active machine view's data to the machine and reports failures
 * in error dialogs. init stores the window, and selectionChanged enables the action only while the
 * active part is a MachineApplicationListView. run turns the integer returned by WriteToMachine
 * into a message.
 */
package ch.dalvivio.printcontrol.server.actions;

import ch.dalvivio.printcontrol.server.Messages;
import ch.dalvivio.printcontrol.server.views.MachineApplicationListView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class WriteToMachineAction implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window;
	/**
	 * The constructor.
	 */
	public WriteToMachineAction() {
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	/**
	 * @see IActionDelegate#run
	 */
	public void run(IAction action) {
		if(window != null) {
			if (window.getActivePage().getActivePart() instanceof MachineApplicationListView){
				MachineApplicationListView view = (MachineApplicationListView) window.getActivePage().getActivePart();
				// The view itself performs the transfer; this action only interprets the returned
				// code.
				int result = view.WriteToMachine();
				// Codes 1, 2 and 3 select the transfer-running, no-connection and empty-file
				// messages; any other value, 0 included, shows no dialog.
				if (result == 1){
					MessageDialog.openError(window.getShell(), Messages.getString("Error"), Messages.getString("ReadFromMachineAction_TransferIsRunning")); //$NON-NLS-1$ //$NON-NLS-2$
				}else if (result == 2){
					MessageDialog.openError(window.getShell(), Messages.getString("Error"), Messages.getString("NoConnectionToMachine")); //$NON-NLS-1$ //$NON-NLS-2$
				}else if (result == 3){
					MessageDialog.openError(window.getShell(), Messages.getString("Error"), Messages.getString("ReadFromMachineAction_FileIsEmpty")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (window.getActivePage().getActivePart() instanceof MachineApplicationListView){
			action.setEnabled(true);
		}else{
			action.setEnabled(false);
		}
	}
}
