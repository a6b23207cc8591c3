/*
 * Builds a fixed workbench perspective with the editor area hidden. A standalone control view
 * without a title sits on top. Below it is a "data" folder whose right half is split off as a
 * "file" folder, both holding list-view placeholders. A bottom folder holds the serial debug view
 * and the log view.
 */
package ch.dalvivio.printcontrol.server.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ApplicationTranferDebug implements IPerspectiveFactory
{
	public void createInitialLayout(IPageLayout layout)
	{
		layout.setFixed(true);

	    layout.addStandaloneView("ch.dalvivio.printcontrol.server.views.control", false, IPageLayout.TOP, 0.2f, IPageLayout.ID_EDITOR_AREA);
	    IFolderLayout dataFolder = layout.createFolder("data", IPageLayout.TOP, 0.6f, IPageLayout.ID_EDITOR_AREA);
	    // The ":*" suffix lets any number of instances with a secondary id open in this folder.
	    dataFolder.addPlaceholder("ch.dalvivio.printcontrol.server.view.applicationlistview:*");
	    IFolderLayout fileFolder = layout.createFolder("file", IPageLayout.RIGHT, 0.5f, "data");
	    fileFolder.addPlaceholder("ch.dalvivio.printcontrol.server.view.fileapplicationlistview:*");
	    
	    IFolderLayout debugFolder = layout.createFolder("debug", IPageLayout.BOTTOM, 0.5f, IPageLayout.ID_EDITOR_AREA);
	    debugFolder.addView("ch.dalvivio.serialinterface.views.SerialDebugView");
	    debugFolder.addView("org.eclipse.pde.runtime.LogView");

	    layout.setEditorAreaVisible(false);
	}
}
