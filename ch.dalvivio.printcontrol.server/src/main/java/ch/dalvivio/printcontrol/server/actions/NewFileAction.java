/*
 * Window action that opens a further file application list view, without loading a file, each time
 * it runs.
 */
package ch.dalvivio.printcontrol.server.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

public class NewFileAction implements IWorkbenchWindowActionDelegate{
	private IWorkbenchWindow window;
	private static final String VIEW_ID = "ch.dalvivio.printcontrol.server.view.fileapplicationlistview";
	/**
	 * Secondary id for the next view. A new secondary id makes showView create a new view instead
	 * of reactivating an existing one. The counter only goes up after showView succeeds. It starts
	 * at 1000, while OpenFileAction keeps its own counter starting at 0.
	 */
	private static int instance = 1000;
	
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
			try {
				window.getActivePage().showView(VIEW_ID, ""+instance, IWorkbenchPage.VIEW_ACTIVATE);
				instance++;
			} catch (PartInitException e) {
				MessageDialog.openError(window.getShell(), "Error","Error opening view:" + e.getMessage());
			}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
