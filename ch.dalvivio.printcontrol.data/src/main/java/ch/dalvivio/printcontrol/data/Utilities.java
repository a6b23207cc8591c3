package ch.dalvivio.printcontrol.data;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Utilities class that provides methods to save/ open data structures from/to diff locations
 *
 */
public class Utilities {
	
	/**
	 * Shared static state of convertMachineFromXML, which is synchronized so one call uses it at a
	 * time.
	 */
	private static Object obj = null;
	private static XStream xstream = null;
	
	/**
	 * Restricts the types that the given XStream instance may create to the data classes.
	 * 
	 * @param xs the XStream instance to configure
	 */
	private static void allowDataTypes(XStream xs) {
		// Denies every type first, so that only the types listed below can be created while
		// reading.
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		// Every class reachable from a Machine or Application must be listed here, or reading its
		// XML fails.
		xs.allowTypes(new Class[] { Machine.class, Application.class, Info.class, Global.class,
				ParameterContainer.class, Parameter.class, Parameter.ParaType.class,
				String.class, ArrayList.class, HashMap.class });
	}
	
	/**
	 * Save string containing xml data to specific file.
	 * 
	 * @param fileName Name (and path) of the file to store
	 * @param saveString The string content to save to the file
	 * @return true if save was successful
	 */
	public static boolean saveStringToFile(String fileName, String saveString) {
		
		BufferedWriter bw = null;
		boolean saved = false;
		
		try {
			// FileWriter uses the platform default charset and replaces an existing file.
			bw = new BufferedWriter(new FileWriter(fileName));
			try {
				bw.write(saveString);
				saved = true;
			} finally {
				// A failed close is caught below as well, and the method still returns false then.
				bw.close();
			}
		} catch (IOException ex) {
			// IO errors are only printed; the caller sees false.
			ex.printStackTrace();
		}
		return saved;
	}
	
	/**
	 * Get a the content of a file, currently a xml file.
	 * 
	 * @param fileName Name (and path) of the file to read
	 * @return The xml based in form of a String
	 */
	public static String getStringFromFile(String fileName){
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		
		try {
			// FileReader uses the platform default charset, which must match the one used when
			// saving.
			br = new BufferedReader(new FileReader(fileName));
			try {
				String s;
				while ((s = br.readLine()) != null) {
					sb.append(s);
					// Every line, including the last one, ends with "\n" whatever the file's
					// original line endings are.
					sb.append("\n");
				}
			} finally {
				br.close();
			}
		} catch (IOException ex) {
			// A missing or unreadable file gives an empty string or partial content, not an
			// exception.
			ex.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Generates a XML string from a machine object.
	 * 
	 * @param ml The machine type you want to generate a string from
	 * @return The xml contend as String
	 */
	public static String convertMachineToXML(Machine ml){
		// These aliases must match the ones in convertMachineFromXML, or saved files cannot be
		// read back.
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("Machine", Machine.class);
		xstream.alias("Application", Application.class);
		xstream.alias("Parameter", Parameter.class);
		return xstream.toXML(ml);
	}
	
	/**
	 * Returns a machine object from a xml string, theoretical it would not be necessairy to read the content from 
	 * a file first.
	 * 
	 * @param XMLString The xml data to be interpreated as a machine object
	 * @return The object based on the new data, or null if it could not be read
	 */
	public static synchronized Machine convertMachineFromXML(String XMLString){
		Machine ml = null;
		
		// A new instance per call ensures the aliases and permissions match this method.
		xstream = new XStream(new DomDriver());
		allowDataTypes(xstream);
		
		// Resolve the data classes with the plugin's class loader
		xstream.setClassLoader(Activator.class.getClassLoader());		
		
		xstream.alias("Machine", Machine.class);
		xstream.alias("Application", Application.class);
		xstream.alias("Parameter", Parameter.class);
		
		obj = null;
		try{
			// Throwable also catches the security exceptions thrown for types not allowed.
			obj = xstream.fromXML(XMLString);
		} catch (Throwable t){  // Errors while reading are only logged
			t.printStackTrace();
		}
		
		// Other object types and failed reads give null.
		if(obj instanceof Machine)
			ml = (Machine)obj;
				
		return ml;
	}
	
	
	/**
	 * Generates a XML string from an application object.
	 * 
	 * @param a The application to convert
	 * @return The xml content as String
	 */
	public static String convertApplicationToXML(Application a){
		XStream xstream = new XStream(new DomDriver());
		xstream.alias("Application", Application.class);
		xstream.alias("Parameter", Parameter.class);
		return xstream.toXML(a);
	}
	
	/**
	 * Returns an application object from a xml string.
	 * 
	 * @param XMLString The xml data to be interpreted as an application object
	 * @return The application, or null if the data is no application
	 */
	public static Application convertApplicationFromXML(String XMLString){
		Application a = null;
		
		XStream xstream = new XStream(new DomDriver());
		allowDataTypes(xstream);

		// Resolve the data classes with the plugin's class loader
		xstream.setClassLoader(Activator.class.getClassLoader());		
		
		xstream.alias("Application", Application.class);
		xstream.alias("Parameter", Parameter.class);	
		// Unlike the machine reader, errors here are thrown to the caller.
		Object obj = xstream.fromXML(XMLString);
		if(obj instanceof Application)
			a = (Application)obj;
		return a;
	}
	
	/**
	 * @param fileName Name (and path) of the file to store
	 * @param ml The machine to save
	 * @return true if save was successful
	 */
	public static boolean saveMachineToXMLFile(String fileName, Machine ml){
		// Writing fails as false, while conversion errors are thrown.
		return saveStringToFile(fileName, convertMachineToXML(ml));
	}
	
	/**
	 * @param fileName Name (and path) of the file to read
	 * @return The machine read from the file, or null if it could not be read
	 */
	public static Machine getMachineFromXMLFile(String fileName){
		// A read error turns into empty input, so null is returned.
		return convertMachineFromXML(getStringFromFile(fileName));
	}
	
}
