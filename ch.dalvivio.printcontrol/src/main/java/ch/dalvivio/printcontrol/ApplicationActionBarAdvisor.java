package ch.dalvivio.printcontrol;

import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of the actions added to a workbench
 * window. Each window will be populated with new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	protected void makeActions(final IWorkbenchWindow window) {
		// Creates the actions and registers them.
		// Registering is needed to ensure that key bindings work.
		// Registering also provides automatic disposal of the actions when
		// the window is closed.

		register(ActionFactory.PRINT.create(window));
		
		register(ActionFactory.QUIT.create(window));
		
		register(ActionFactory.ABOUT.create(window));
		
		register(ActionFactory.RESET_PERSPECTIVE.create(window));
		
		register(ActionFactory.HELP_CONTENTS.create(window));
		register(ActionFactory.PREFERENCES.create(window));
	}

	/**
	 * Menus appear in the bar in the order they are added here: File, Machine, Windows.
	 */
	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager fileMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.File"), IWorkbenchActionConstants.M_FILE);
		menuBar.add(fileMenu);
		// The named separators are group markers that other contributions can target. Renaming or
		// removing one breaks any contribution that inserts at that group.
		fileMenu.add(new Separator(IWorkbenchActionConstants.FILE_START));
		fileMenu.add(new Separator(IWorkbenchActionConstants.FILE_END));
		fileMenu.add(new Separator(IWorkbenchActionConstants.IMPORT_EXT));
		// getAction finds only actions registered in makeActions. Quit, Preferences and About must
		// stay registered there, or these lookups have nothing to return.
		fileMenu.add(getAction(ActionFactory.QUIT.getId()));
		
		// The "machine" id and its "machineStart" group are the targets that other contributions
		// use to fill this menu. Nothing is added to it here.
		MenuManager machineMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Machine"), "machine");
		menuBar.add(machineMenu);
		machineMenu.add(new Separator("machineStart"));
		
		MenuManager windowMenu = new MenuManager(Messages.getString("ApplicationActionBarAdvisor.Windows"), "window");
		menuBar.add(windowMenu);
		windowMenu.add(getAction(ActionFactory.PREFERENCES.getId()));
		windowMenu.add(new Separator("infoStart"));
		windowMenu.add(getAction(ActionFactory.ABOUT.getId()));
	}

	protected void fillCoolBar(ICoolBarManager coolBar) {
		IToolBarManager fileToolBar = new ToolBarManager();
		// The "file" id identifies this toolbar to contributions, and the "fileStart"/"fileEnd"
		// groups below mark where items can be inserted.
		coolBar.add(new ToolBarContributionItem(fileToolBar, "file"));
		fileToolBar.add(new Separator("fileStart"));
		fileToolBar.add(new Separator("fileEnd"));
		
		IToolBarManager machineToolBar = new ToolBarManager();
		// This toolbar starts empty and only shows items contributed under the "machine" id.
		coolBar.add(new ToolBarContributionItem(machineToolBar, "machine"));
	}
}
