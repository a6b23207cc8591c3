/*
 * Presents a preference page for the server's connection settings: interface type, machine count
 * from 1 to 5, five IP address fields, and serial port and baud rate, each saved under its own key
 * in the plugin's preference store. createFieldEditors builds the editors, then reads the stored
 * interface and count to decide which fields start enabled. propertyChange tracks later combo
 * selections in the shared fields bEthernetEn and iNbrOfMachine and reapplies the same rule:
 * Ethernet enables the first N IP fields and disables the serial ones, and serial does the
 * reverse.
 */
package ch.dalvivio.printcontrol.server;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class GeneralPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage  {

	private ComboFieldEditor ComInterface; 
	private ComboFieldEditor NbrOfMachine;
	private StringFieldEditor Ip1;
	private StringFieldEditor Ip2;
	private StringFieldEditor Ip3;
	private StringFieldEditor Ip4;
	private StringFieldEditor Ip5;
	private ComboFieldEditor SerialPort;
	private ComboFieldEditor SerialBaudrate;
	/**
	 * Machine count that decides how many IP fields are enabled; set from the stored value in
	 * createFieldEditors and from the count combo in propertyChange, so a count chosen while in
	 * serial mode is kept for a later switch back to Ethernet.
	 */
	private int iNbrOfMachine;
	/**
	 * False only when the interface preference is exactly "SERIAL"; any other value, including
	 * the "Undef" default when nothing is stored, counts as Ethernet, as the interface combo then
	 * shows its first entry, Ethernet.
	 */
	private boolean bEthernetEn;
	
	public GeneralPreferencePage() {
		// GRID places all field editors on the same parent, so every setEnabled call here passes
		// getFieldEditorParent().
		super(GRID);
		// Field editors load their initial values from this store, the plugin activator's, and
		// save to it.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription(Messages.getString("GeneralPreferencePage.PrefText")); 
	}

	@Override
	protected void createFieldEditors() {
		// Each combo row is {shown label, stored value}; the stored values such as "SERIAL" and
		// "ETHERNET" are what the startup check and propertyChange compare against.
		ComInterface = new ComboFieldEditor("ch.dalvivio.printcontrol.server.interface",Messages.getString("GeneralPreferencePage.interfacetyptxt"),
				new String[][] { {" Ethernet         ","ETHERNET"}, {" Serial (RS232)   ","SERIAL"}}, getFieldEditorParent());
		addField(ComInterface);
		// The stored values "1" to "5" are parsed with Integer.parseInt both at startup and in
		// propertyChange.
		NbrOfMachine = new ComboFieldEditor("ch.dalvivio.printcontrol.server.NbrOfMachine",Messages.getString("GeneralPreferencePage.NbrOfMachine"),
				new String[][] { {" 1  ","1"}, {" 2  ","2"}, {" 3  ","3"},  {" 4  ","4"}, {" 5  ","5"}}, getFieldEditorParent());
		addField(NbrOfMachine);
		Ip1 = new StringFieldEditor("ch.dalvivio.printcontrol.server.ip.1", Messages.getString("GeneralPreferencePage.ip1"),getFieldEditorParent());
		addField(Ip1);
		Ip2 = new StringFieldEditor("ch.dalvivio.printcontrol.server.ip.2", Messages.getString("GeneralPreferencePage.ip2"),getFieldEditorParent());
		addField(Ip2);
		Ip3 = new StringFieldEditor("ch.dalvivio.printcontrol.server.ip.3", Messages.getString("GeneralPreferencePage.ip3"),getFieldEditorParent());
		addField(Ip3);
		Ip4 = new StringFieldEditor("ch.dalvivio.printcontrol.server.ip.4", Messages.getString("GeneralPreferencePage.ip4"),getFieldEditorParent());
		addField(Ip4);
		Ip5 = new StringFieldEditor("ch.dalvivio.printcontrol.server.ip.5", Messages.getString("GeneralPreferencePage.ip5"),getFieldEditorParent());
		addField(Ip5);
		SerialPort = new ComboFieldEditor("ch.dalvivio.printcontrol.server.serialport",Messages.getString("GeneralPreferencePage.SerialPort"),
				new String[][] { {" COM 1   ","COM1"}, {" COM 2   ","COM2"}, {" COM 3   ","COM3"}, {" COM 4   ","COM4"}, {" COM 5   ","COM5"},{" COM 6   ","COM6"}, 
						{" COM 7   ","COM7"}, {" COM 8   ","COM8"}, {" COM 9   ","COM9"},{" COM 10  ","COM10"}}, getFieldEditorParent());
		addField(SerialPort);
		SerialBaudrate = new ComboFieldEditor("ch.dalvivio.printcontrol.server.serialbaudrate",Messages.getString("GeneralPreferencePage.SerialBaud"),
				new String[][] { {" 9600   ","9600"}, {" 19200  ","19200"}, {" 38400  ","38400"},  {" 57600  ","57600"}, {" 115200 ","115200"}}, getFieldEditorParent());
		addField(SerialBaudrate);
		
		// Enable states come from the saved preferences, not from the editors, so they match what
		// was last stored when the page opens.
		IPreferencesService service = Platform.getPreferencesService();
		String ComType = service.getString("ch.dalvivio.printcontrol.server","ch.dalvivio.printcontrol.server.interface", "Undef", null);
		String sNbrOfMachine = service.getString("ch.dalvivio.printcontrol.server","ch.dalvivio.printcontrol.server.NbrOfMachine", "1", null);
		
		bEthernetEn = !ComType.equals("SERIAL");
		
		 // Stays 1 if the stored text is not a number, so at least the first IP field is usable.
		 iNbrOfMachine = 1;
		 try {
			 iNbrOfMachine = Integer.parseInt(sNbrOfMachine);
		 } catch (NumberFormatException nfe) {System.out.println("Number of machine not Ok");}
		 
		 // Enable or disable the ip address edit fields 
		 if (bEthernetEn)
		 {
			 // Resets IP2 to IP5 to disabled, then enables one more field per machine; for a count
			 // of 3 the chain enables IP2 and IP3 and stops, leaving IP4 and IP5 disabled; counts
			 // above 5 enable all five, and 0 or less leaves only IP1.
			 Ip1.setEnabled(true, getFieldEditorParent());
			 Ip2.setEnabled(false, getFieldEditorParent());
			 Ip3.setEnabled(false, getFieldEditorParent());
			 Ip4.setEnabled(false, getFieldEditorParent());
			 Ip5.setEnabled(false, getFieldEditorParent());
			 if (iNbrOfMachine > 1)
			 {
				 Ip2.setEnabled(true, getFieldEditorParent());
				 if (iNbrOfMachine > 2)
				 {
					 Ip3.setEnabled(true, getFieldEditorParent());
					 if (iNbrOfMachine > 3)
					 {
						 Ip4.setEnabled(true, getFieldEditorParent());
						 if (iNbrOfMachine > 4)
						 {
							 Ip5.setEnabled(true, getFieldEditorParent());
						 }
					 }
				 }
			 }
			 SerialPort.setEnabled(false, getFieldEditorParent());
			 SerialBaudrate.setEnabled(false, getFieldEditorParent());
		 }
		 else
		 {
			 // Serial mode: every IP field is disabled regardless of the machine count, and only
			 // the port and baud rate can be edited.
			 Ip1.setEnabled(false, getFieldEditorParent());
			 Ip2.setEnabled(false, getFieldEditorParent());
			 Ip3.setEnabled(false, getFieldEditorParent());
			 Ip4.setEnabled(false, getFieldEditorParent());
			 Ip5.setEnabled(false, getFieldEditorParent());
			 SerialPort.setEnabled(true, getFieldEditorParent());
			 SerialBaudrate.setEnabled(true, getFieldEditorParent());
		 }
		
	}

	/**
	 * Nothing is needed from the workbench; the store is set in the constructor.
	 */
	@Override
	public void init(IWorkbench workbench) {
		
	}
	
	/**
	 * Runs for changes reported by the page's field editors; the superclass call comes first so
	 * its own handling of the event is kept before the enable states are updated.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {	
	    super.propertyChange(event);
	    String selectedvalue = event.getNewValue().toString(); 
	    String oldselectedvalue = event.getOldValue().toString();
	
	    // Enable or disable the ip address edit fields
	    if (!(selectedvalue.equals(oldselectedvalue))) 
	    {
	    	// Only combo changes matter here; events from the IP text fields are skipped and leave
	    	// the enable states as they are.
	    	if (event.getSource() instanceof ComboFieldEditor)
			{
				String prefname = ((ComboFieldEditor)(event.getSource())).getPreferenceName();
				
				if (prefname.equals("ch.dalvivio.printcontrol.server.interface"))
				{
					// Unlike the startup check, which treats anything but "SERIAL" as Ethernet,
					// this requires the exact stored value "ETHERNET".
					bEthernetEn = selectedvalue.equals("ETHERNET");
					if (bEthernetEn)
					{
						 Ip1.setEnabled(true, getFieldEditorParent());
						 Ip2.setEnabled(false, getFieldEditorParent());
						 Ip3.setEnabled(false, getFieldEditorParent());
						 Ip4.setEnabled(false, getFieldEditorParent());
						 Ip5.setEnabled(false, getFieldEditorParent());
						 if (iNbrOfMachine > 1)
						 {
							 Ip2.setEnabled(true, getFieldEditorParent());
							 if (iNbrOfMachine > 2)
							 {
								 Ip3.setEnabled(true, getFieldEditorParent());
								 if (iNbrOfMachine > 3)
								 {
									 Ip4.setEnabled(true, getFieldEditorParent());
									 if (iNbrOfMachine > 4)
									 {
										 Ip5.setEnabled(true, getFieldEditorParent());
									 }
								 }
							 }
						 }
						 SerialPort.setEnabled(false, getFieldEditorParent());
						 SerialBaudrate.setEnabled(false, getFieldEditorParent());
					}
					else
					{
						 Ip1.setEnabled(false, getFieldEditorParent());
						 Ip2.setEnabled(false, getFieldEditorParent());
						 Ip3.setEnabled(false, getFieldEditorParent());
						 Ip4.setEnabled(false, getFieldEditorParent());
						 Ip5.setEnabled(false, getFieldEditorParent());
						 SerialPort.setEnabled(true, getFieldEditorParent());
						 SerialBaudrate.setEnabled(true, getFieldEditorParent());
					}
				}
				else if (prefname.equals("ch.dalvivio.printcontrol.server.NbrOfMachine"))
				{
					// If the value is not a number, the previous count stays in effect.
					try {
						iNbrOfMachine = Integer.parseInt(selectedvalue);
					 } catch (NumberFormatException nfe) {System.out.println("Number of machine not Ok");}
					// The count only changes which IP fields are enabled while in Ethernet mode;
					// in serial mode the same all-IP-disabled state is reapplied.
					if (bEthernetEn)
					{
						 Ip1.setEnabled(true, getFieldEditorParent());
						 Ip2.setEnabled(false, getFieldEditorParent());
						 Ip3.setEnabled(false, getFieldEditorParent());
						 Ip4.setEnabled(false, getFieldEditorParent());
						 Ip5.setEnabled(false, getFieldEditorParent());
						 if (iNbrOfMachine > 1)
						 {
							 Ip2.setEnabled(true, getFieldEditorParent());
							 if (iNbrOfMachine > 2)
							 {
								 Ip3.setEnabled(true, getFieldEditorParent());
								 if (iNbrOfMachine > 3)
								 {
									 Ip4.setEnabled(true, getFieldEditorParent());
									 if (iNbrOfMachine > 4)
									 {
										 Ip5.setEnabled(true, getFieldEditorParent());
									 }
								 }
							 }
						 }
						 SerialPort.setEnabled(false, getFieldEditorParent());
						 SerialBaudrate.setEnabled(false, getFieldEditorParent());
					}
					else
					{
						 Ip1.setEnabled(false, getFieldEditorParent());
						 Ip2.setEnabled(false, getFieldEditorParent());
						 Ip3.setEnabled(false, getFieldEditorParent());
						 Ip4.setEnabled(false, getFieldEditorParent());
						 Ip5.setEnabled(false, getFieldEditorParent());
						 SerialPort.setEnabled(true, getFieldEditorParent());
						 SerialBaudrate.setEnabled(true, getFieldEditorParent());
					}
					
				}
			}
	    }
	      
	 }

}
