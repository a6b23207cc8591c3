/*
 * Window action that lets the user pick an XML file and shows it in a new file application list
 * view. run opens a file dialog, creates the view under a fresh secondary id, and then passes the
 * chosen path to the view through setInput. selectionChanged only sets the standard file icon.
 */
package ch.dalvivio.printcontrol.server.actions;

import ch.dalvivio.printcontrol.server.Messages;
import ch.dalvivio.printcontrol.server.views.FileApplicationListView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class OpenFileAction implements IWorkbenchWindowActionDelegate{
	private IWorkbenchWindow window;
	private static final String VIEW_ID = "ch.dalvivio.printcontrol.server.view.fileapplicationlistview";
	/**
	 * Secondary id for the next opened view, so each file gets its own view instance. If showView
	 * throws, the increment is skipped and the id is tried again next time.
	 */
	private static int instance = 0;

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	@Override
	public void run(IAction action) {
		if(window!=null){
			FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.OPEN);
			
			fd.setText(Messages.getString("OpenFileAction.Open"));
			fd.setFilterPath("C:/");
			
			String[] filterExt = { "*.xml" };
			fd.setFilterExtensions(filterExt);
			String fileName = fd.open();
			// A cancelled dialog returns null. A null or empty path opens no view.
			if (fileName != null && fileName.length() > 0) {

				FileApplicationListView view;
				try {
					view = (FileApplicationListView) window.getActivePage().showView(
							VIEW_ID, ""+instance, IWorkbenchPage.VIEW_ACTIVATE);
					instance++;
					// The path can only be handed over after showView has created the view.
					view.setInput(fileName);
				} catch (PartInitException e) {
					MessageDialog.openError(window.getShell(), "Error","Error opening view:" + e.getMessage());
				}
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE));
	}
}
