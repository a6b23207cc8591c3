/*
 * Selection-driven action that renames the first selected ApplicationEntry through DataAccess. It
 * uses the text typed into a RenameDialog, which starts filled with the current name. Enabling
 * follows the same rule as in the delete action: only an entry that isApplicationValied accepts.
 */
package ch.dalvivio.printcontrol.server.actions;

import ch.dalvivio.printcontrol.server.ApplicationEntry;
import ch.dalvivio.printcontrol.server.DataAccess;
import ch.dalvivio.printcontrol.server.Messages;
import ch.dalvivio.printcontrol.server.dialog.RenameDialog;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class RenameApplicationAction extends BaseSelectionListenerAction{
	private DataAccess data = null;
	
	public RenameApplicationAction(String text, DataAccess data) {
		super(text);
		this.data = data;
	}


	public final void run(){
		if(((getStructuredSelection().getFirstElement() instanceof ApplicationEntry))&&(data!=null)){
			ApplicationEntry entry = (ApplicationEntry)getStructuredSelection().getFirstElement();
			
			RenameDialog rd = new RenameDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell());
			rd.setText(Messages.getString("RenameApplicationAction_Rename"));
			rd.setMessage(Messages.getString("RenameApplicationAction_RenameText"));
			rd.setInput(entry.getName());
			String newName = rd.open();
			
			data.renameApplication(entry.getNr(),newName);
		}
	}

	protected boolean updateSelection(IStructuredSelection selection){
			
			// Anwendung zum Bearbeiten auswaehlbar?
		boolean result = super.updateSelection(selection);
		
		if((selection.getFirstElement() instanceof ApplicationEntry)&&(data!=null)){
			ApplicationEntry entry = (ApplicationEntry) selection.getFirstElement();
			// The base result is kept, so the action needs both the base class's approval and a
			// valid entry.
			result = result&&data.isApplicationValied(entry.getNr());
		}else{
			result = false;
		}	

		return result;
	}
}
