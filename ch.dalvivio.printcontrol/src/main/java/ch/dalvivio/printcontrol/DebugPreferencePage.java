/*
 * Shows one checkbox whose boolean is stored under the key that ApplicationWorkbenchAdvisor reads
 * when choosing the debug or normal start perspective.
 */
package ch.dalvivio.printcontrol;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Diese Klasse ist für die PreferenceSeite verantwortlich.
 */
public class DebugPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Constructor
	 */
	public DebugPreferencePage() {
		// Field editors load from and save to this store, so it must be set before
		// createFieldEditors runs.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("On this site you can enable diable the debugging views."); //$NON-NLS-1$
	}

	/**
	 * Anpassungen vornehmen
	 */
	protected void createFieldEditors() {
		// This key must match ApplicationWorkbenchAdvisor's lookup key, or the checkbox stops
		// affecting the start perspective.
		addField(new BooleanFieldEditor("ch.dalvivio.printcontrol.debug", "Open the debug view by application startup", getFieldEditorParent())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Not used.
	 */
	public void init(IWorkbench workbench) {
		//Tut nichts
	}
}
