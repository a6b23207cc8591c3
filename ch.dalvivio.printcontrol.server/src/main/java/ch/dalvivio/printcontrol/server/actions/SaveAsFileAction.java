/*
 * Workbench action that asks for a target path in a save dialog and hands it to the active file
 * view for saving. init stores the window that run and selectionChanged use to find the active
 * part. The action is enabled only while that part is a FileApplicationListView.
 */
package ch.dalvivio.printcontrol.server.actions;

import ch.dalvivio.printcontrol.server.Messages;
import ch.dalvivio.printcontrol.server.views.FileApplicationListView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class SaveAsFileAction implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window;
	/**
	 * The constructor.
	 */
	public SaveAsFileAction() {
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
			// Any other active part makes run a no-op, so the cast below is only reached for a
			// file view.
			if (window.getActivePage().getActivePart() instanceof FileApplicationListView){
				FileApplicationListView view = (FileApplicationListView) window.getActivePage().getActivePart();
				FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.SAVE);
				fd.setText(Messages.getString("SaveAsFileAction_SaveAs")); //$NON-NLS-1$
				// The dialog starts in C:/, proposes the view's current file name and shows only
				// *.xml files.
				fd.setFilterPath("C:/"); //$NON-NLS-1$
				fd.setFileName(view.GetFileName());
				String[] filterExt = { "*.xml"}; //$NON-NLS-1$
			    fd.setFilterExtensions(filterExt);
			    String fileName = fd.open();
			    // open returns null when the dialog is cancelled, and an empty path is also
			    // ignored, so doSaveAs only ever receives a non-empty path.
			    if(fileName != null){
			    	if (fileName.length() > 0){
			    		 view.doSaveAs(fileName);
			    	}
			    }
			}
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (window.getActivePage().getActivePart() instanceof FileApplicationListView){
			action.setEnabled(true);
		}else{
			action.setEnabled(false);
		}
		
	}
}
