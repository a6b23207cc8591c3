/*
 * Window action that exports the active MachineApplicationListView to an XML file chosen in a save
 * dialog. It is enabled only while that view is the active part. run checks the part type again
 * before casting it.
 */
package ch.dalvivio.printcontrol.server.actions;

import ch.dalvivio.printcontrol.server.views.MachineApplicationListView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class ExportAction implements IWorkbenchWindowActionDelegate{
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
				
				FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.SAVE);
				fd.setText("Export");
				fd.setFilterPath("C:/");
				
				fd.setFileName(view.GetFileName());
				
				String[] filterExt = { "*.xml" };
				fd.setFilterExtensions(filterExt);
				// The view proposes the default file name. A cancelled dialog returns null, and a
				// null or empty name skips the export.
				String fileName = fd.open();
				if (fileName != null && fileName.length() > 0) {
					view.doExport(fileName);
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
