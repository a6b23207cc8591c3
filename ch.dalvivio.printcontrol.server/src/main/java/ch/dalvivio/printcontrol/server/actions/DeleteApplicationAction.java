/*
 * Selection-driven action that removes the first selected ApplicationEntry from DataAccess after
 * the user confirms a dialog showing its number and name. updateSelection enables it only for an
 * entry that isApplicationValied accepts. run checks the type of the selection again before
 * casting it, because it reads the selection anew.
 */
package ch.dalvivio.printcontrol.server.actions;

import ch.dalvivio.printcontrol.server.ApplicationEntry;
import ch.dalvivio.printcontrol.server.DataAccess;
import ch.dalvivio.printcontrol.server.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class DeleteApplicationAction extends BaseSelectionListenerAction{
	private DataAccess data = null;
	
	public DeleteApplicationAction(String text, DataAccess data) {
		super(text);
		this.data = data;
	}


	public final void run(){
		if(((getStructuredSelection().getFirstElement() instanceof ApplicationEntry))&&(data!=null)){
			ApplicationEntry entry = (ApplicationEntry)getStructuredSelection().getFirstElement();
			
			
			if(MessageDialog.openConfirm(PlatformUI.getWorkbench().getDisplay().getActiveShell(), Messages.getString("Confirm"),Messages.getString("DeleteApplicationAction.ConfirmText")+"\n\n "+Messages.getString("DeleteApplicationAction.ID")+entry.getNr()+"\n\n "+Messages.getString("DeleteApplicationAction.Name")+entry.getName())){
				data.removeApplication(entry.getNr());
			}
		}
	}

	protected boolean updateSelection(IStructuredSelection selection){
			
			// Anwendung zum Bearbeiten auswaehlbar?
		boolean result = super.updateSelection(selection);
		
		// A selection that is not an entry, or a missing DataAccess, disables the action even when
		// the base class would enable it.
		if((selection.getFirstElement() instanceof ApplicationEntry)&&(data!=null)){
			ApplicationEntry entry = (ApplicationEntry) selection.getFirstElement();
			result = result&&data.isApplicationValied(entry.getNr());
		}else{
			result = false;
		}	

		return result;
	}
}
