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
	 * ID of the Application Perspective.
	 */
	private static final String PERSPECTIVE_ID_1 = "ch.dalvivio.printcontrol.server.perspective.applicationtransferdebug"; //$NON-NLS-1$
	
	private static final String PERSPECTIVE_ID_2 = "ch.dalvivio.printcontrol.server.perspective.applicationtransfer"; //$NON-NLS-1$
	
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
		// A true value selects the debug perspective PERSPECTIVE_ID_1 and a false value selects
		// PERSPECTIVE_ID_2, so the default start uses PERSPECTIVE_ID_2.
		if (debug){
			s = PERSPECTIVE_ID_1;
		}else{
			s = PERSPECTIVE_ID_2;
		}
		
		return s;
	}
}
