/*
 * Builds a fixed perspective with the editor area hidden: a standalone control view without a
 * title on top, then a "data" folder for application-list views whose right half is split off as a
 * "file" folder for file-application-list views.
 */
package ch.dalvivio.printcontrol.server.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ApplicationTransfer implements IPerspectiveFactory
{
	public void createInitialLayout(IPageLayout layout)
	{
		layout.setFixed(true);

	    layout.addStandaloneView("ch.dalvivio.printcontrol.server.views.control", false, IPageLayout.TOP, 0.2f, IPageLayout.ID_EDITOR_AREA);
	    IFolderLayout dataFolder = layout.createFolder("data", IPageLayout.TOP, 0.6f, IPageLayout.ID_EDITOR_AREA);
	    dataFolder.addPlaceholder("ch.dalvivio.printcontrol.server.view.applicationlistview:*");
	    IFolderLayout fileFolder = layout.createFolder("file", IPageLayout.RIGHT, 0.5f, "data");
	    fileFolder.addPlaceholder("ch.dalvivio.printcontrol.server.view.fileapplicationlistview:*");

	    layout.setEditorAreaVisible(false);
	}
}
