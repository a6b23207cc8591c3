package ch.dalvivio.printcontrol;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * This workbench advisor creates the window advisor, and specifies
 * the perspective id for the initial window.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
	
	/*
	 * IDs of the Application Perspective with and without the debug views.
	 */
	private static final String DEBUG_PERSPECTIVE_ID = "ch.dalvivio.printcontrol.server.perspective.applicationtransferdebug"; //$NON-NLS-1$
	
	private static final String PERSPECTIVE_ID = "ch.dalvivio.printcontrol.server.perspective.applicationtransfer"; //$NON-NLS-1$
	
	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}
	
	/**
	 * Returns the id of the perspective to use for the initial workbench window.
	 * The return tells from the preference store wheather start with debugperspective or the printcontrolperspective.
	 */
	public String getInitialWindowPerspectiveId() {
		final IPreferencesService service = Platform.getPreferencesService();
		// Reads the flag that DebugPreferencePage stores in the "ch.dalvivio.printcontrol" node. When
		// the key is unset, the default is false. Passing null searches the default scope lookup order.
		final boolean debug = service.getBoolean("ch.dalvivio.printcontrol", "ch.dalvivio.printcontrol.debug", false, null); //$NON-NLS-1$ //$NON-NLS-2$
		String s = null;
		// A true value selects DEBUG_PERSPECTIVE_ID and a false value selects PERSPECTIVE_ID, so
		// the default start uses PERSPECTIVE_ID.
		if (debug){
			s = DEBUG_PERSPECTIVE_ID;
		}else{
			s = PERSPECTIVE_ID;
		}
		
		return s;
	}
}
