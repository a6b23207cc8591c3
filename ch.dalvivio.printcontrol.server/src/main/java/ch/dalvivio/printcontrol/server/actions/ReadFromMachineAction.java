/*
 * Window action that asks the active MachineApplicationListView to read its data from the machine.
 * It then turns the numeric result into an error dialog. The action is enabled only while that
 * view is the active part.
 */
package ch.dalvivio.printcontrol.server.actions;

import ch.dalvivio.printcontrol.server.Messages;
import ch.dalvivio.printcontrol.server.views.MachineApplicationListView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ReadFromMachineAction implements IWorkbenchWindowActionDelegate{
	private IWorkbenchWindow window;

	@Override
	public void dispose() {
		
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public void run(IAction action) {
		if(window!=null)
			if (window.getActivePage().getActivePart() instanceof MachineApplicationListView){
				MachineApplicationListView view = (MachineApplicationListView)window.getActivePage().getActivePart();
				// Codes: 1 shows the transfer-running message, 2 shows no connection, and 3 shows
				// the file-is-empty message. Any other value, for example 0, shows no dialog.
				int result = view.ReadFromMachine();
				if(result==1){
					MessageDialog.openError(window.getShell(), Messages.getString("Error"),Messages.getString("ReadFromMachineAction_TransferIsRunning"));
				}else if(result==2){
					MessageDialog.openError(window.getShell(), Messages.getString("Error"),Messages.getString("NoConnectionToMachine"));
				}else if(result==3){
					MessageDialog.openError(window.getShell(), Messages.getString("Error"),Messages.getString("ReadFromMachineAction_FileIsEmpty"));
				}
			}
		
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		if(window.getActivePage().getActivePart() instanceof MachineApplicationListView){
			action.setEnabled(true);
		}else{
			action.setEnabled(false);
		}
	}

}
