/*
 * Workbench action that saves the active file view, either in place or through a save dialog. init
 * stores the window, and selectionChanged enables the action only while the active part is a
 * FileApplicationListView. run picks the dialog path only when the view reports the literal name
 * "undefind.xml"; every other name goes straight to doSave.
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

public class SaveFileAction implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window;
	/**
	 * The constructor.
	 */
	public SaveFileAction() {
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
		if (window != null) {
			if (window.getActivePage().getActivePart() instanceof FileApplicationListView) {
				FileApplicationListView view = (FileApplicationListView) window.getActivePage().getActivePart();
				// The comparison ignores case, so "UNDEFIND.XML" also opens the dialog.
				if (view.GetFileName().equalsIgnoreCase("undefind.xml")) { //$NON-NLS-1$
					FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.SAVE);
					fd.setText(Messages.getString("SaveFileAction.Save")); //$NON-NLS-1$
					// Same dialog setup as the save-as action: start in C:/, propose the current
					// name, show only *.xml files.
					fd.setFilterPath("C:/"); //$NON-NLS-1$
					fd.setFileName(view.GetFileName());
					String[] filterExt = { "*.xml"}; //$NON-NLS-1$
				    fd.setFilterExtensions(filterExt);
				    String fileName = fd.open();
				    // Cancelling returns null, and null or an empty path skips the save entirely,
				    // so nothing is written.
				    if(fileName != null){
				    	if (fileName.length() > 0){
				    		 view.doSaveAs(fileName);
				    	}
				    }
				} else {
					// Saving in place uses the name the view already holds, without asking the
					// user.
					view.doSave();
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
