package ch.dalvivio.printcontrol.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Object to group a full set of Application objects representing a encoder 
 * database and provides function to find, get and remove applications
 * 
 * @see Application
 *
 */
public class Machine {

	/**
	 * Raw bytes that are only stored and returned; nothing here checks their range.
	 */
	private byte comVersion = 0;
	private byte familyType = 0;
	private byte subType = 0;
	/**
	 * Not enforced by addApplication; the limit is only held for callers.
	 */
	private int maxNbrOfApplication = 100;
	private Info info = new Info();
	private Global global = new Global();
	/**
	 * Keyed by database slot, so adding to an occupied id replaces the application held there.
	 */
	private Map<Integer, Application> applications = new HashMap<Integer, Application>();

	/**
	 * clears all the content
	 */
	public void clear() {
		// Only the contents are emptied; the version and type bytes and the maximum are kept.
		info.clear();
		global.clear();
		applications.clear();
	}

	/**
	 * Return true if no applications are stored
	 * @return true if empty
	 */
	public boolean isEmpty() {
		return applications.isEmpty();
	}

	/**
	 * @return the comVersion
	 */
	public byte getComVersion() {
		return comVersion;
	}

	/**
	 * @param comVersion the comVersion to set
	 */
	public void setComVersion(byte comVersion) {
		this.comVersion = comVersion;
	}

	/**
	 * @return the familyType
	 */
	public byte getFamilyType() {
		return familyType;
	}

	/**
	 * @param familyType the familyType to set
	 */
	public void setFamilyType(byte familyType) {
		this.familyType = familyType;
	}

	/**
	 * @return the subType
	 */
	public byte getSubType() {
		return subType;
	}

	/**
	 * @param subType the subType to set
	 */
	public void setSubType(byte subType) {
		this.subType = subType;
	}

	/**
	 * @return the maxNbrOfApplication
	 */
	public int getMaxNbrOfApplication() {
		return maxNbrOfApplication;
	}

	/**
	 * @param maxNbrOfApplication the maxNbrOfApplication to set
	 */
	public void setMaxNbrOfApplication(int maxNbrOfApplication) {
		this.maxNbrOfApplication = maxNbrOfApplication;
	}

	/**
	 * Adds an application to the application container
	 * 
	 * @param id Numerical identifier for this app (the place in the encoder database)
	 * @param app The application object to be added
	 */
	public void addApplication(int id, Application app) {
		// No range check against maxNbrOfApplication, and a null app is stored as given.
		this.applications.put(id, app);
	}

	/**
	 * retuns the application with the given id
	 * 
	 * @param id numerical identifier of the application (place in data base)
	 * @return the app
	 */
	public Application getApplication(int id) {
		return applications.get(id);
	}

	/**
	 * return the info parameter container
	 * 
	 * @return the infos
	 */
	public Info getInfo() {
		return info;
	}

	/**
	 * return the global parameter container
	 * 
	 * @return the global parameter of this machine
	 */
	public Global getGlobal() {
		return global;
	}

	/**
	 * @param id the application id to delete
	 * @return true if the app was removed
	 */
	public boolean removeApplication(int id) {
		boolean result = false;
		// Map.remove returns null both for an absent id and for an id mapped to null.
		if ((applications.remove(id)) != null)
			result = true;
		return result;
	}
	
	/**
	 * Renames only an existing application that holds parameters, and returns false otherwise. An
	 * empty name still returns true but changes nothing.
	 */
	public boolean renameApplication(int id, String name) {
		boolean result = false;
		Application a = applications.get(id);
		if((a != null) && !a.isEmpty()) {
			a.setName(name);
			result = true;	
		}
		return result;
		
	}
}
