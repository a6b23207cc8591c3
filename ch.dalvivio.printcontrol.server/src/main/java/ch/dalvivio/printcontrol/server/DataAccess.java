package ch.dalvivio.printcontrol.server;

import ch.dalvivio.printcontrol.data.Application;
import ch.dalvivio.printcontrol.data.Machine;
import ch.dalvivio.printcontrol.data.Parameter;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Diese Klasse verwaltet das Datenmodel. Das Model
 * besteht aus den Typen Machine.
 *
 */
public class DataAccess {

	/**
	 * Objekt vom Typ Machine
	 */
	protected Machine data;

	/**
	 * Liste aller Klassen die ueber eine
	 * Datenveraenderung informiert werden
	 * wollen.
	 */
	protected Set<IDataAccessListener> dataListeners;

	/**
	 * Konstrutor.
	 * Setze alle Objekte neu
	 */
	public DataAccess() {
		data = new Machine();
		dataListeners = new CopyOnWriteArraySet<IDataAccessListener>();
		// Listeners are kept in a set, so adding the same listener twice notifies it once; views
		// may add or remove one while the set is notified.
		dataListeners.clear();
	}

	/**
	 * Loesche das uebergebe Objekt vom Typ IDataAcessListner aus der 
	 * Liste aller DataAccess Listner.
	 * @param viewer das Objekt welches geloescht werden soll
	 */
	public void removeDataChangeListener(IDataAccessListener viewer) {
		dataListeners.remove(viewer);
	}

	/**
	 * Fuege das uebergeben Objekt vom Typ IDataAccessListner der Liste aller
	 * DataAccessListner hinzu.
	 * @param viewer das Objekt welches hinzugefuegt werden soll.
	 */
	public void addDataChangeListener(IDataAccessListener viewer) {
		dataListeners.add(viewer);
	}

	/**
	 * Rufe bei allen Objekten die eine Schnittstelle vom Typ IDataAccessListner besitzen
	 * die DataChanged Funktion auf.
	 */
	protected void DataChanged() {
		// Listeners are called on the caller's thread.
		for (IDataAccessListener dl : dataListeners)
			dl.DataChanged();
	}
	
	/**
	 * Frage die Kommunikationsversion des bestehenden Geraets.
	 * @return Kommunikationsversion
	 */
	public byte getComVersion() {
		return data.getComVersion();
	}

	/**
	 * Uebergib die Kommunikationsversion des Geraets
	 * @param comVersion	Kommunikationsversion des Geraets
	 */
	public void setComVersion(byte comVersion) {
		data.setComVersion(comVersion);
	}

	/**
	 * Erfrage die FamilienID vom Geraet.
	 * @return FamilienID
	 */
	public byte getFamilyType() {
		return data.getFamilyType();
	}

	/**
	 * Uebergib die FamilienID vom Geraet.
	 * @param familyType Familien ID 
	 */
	public void setFamilyType(byte familyType) {
		data.setFamilyType(familyType);

	}

	/**
	 * Frage die SubTypeID vom Geraet 
	 * @return SubTypeID vom Geraet
	 */
	public byte getSubType() {
		return data.getSubType();
	}

	/**
	 * Uebergib die SubTypeID vom Geraet
	 * @param subType SubTypeID vom Geraet
	 */
	public void setSubType(byte subType) {
		data.setSubType(subType);

	}

	/**
	 * Frage die maximale Anzahl an Rechenaufgaben
	 * @return maximale Anzahl an Rechenaufgaben
	 */
	public int getMaxNbrOfApplication() {
		return data.getMaxNbrOfApplication();
	}

	/**
	 * Uebergib die maximale Anzahl an Rechenaufgaben
	 * @param maxNbrOfApplication maximale Anzahl an Rechenaufgaben
	 */
	public void setMaxNbrOfApplication(int maxNbrOfApplication) {
		data.setMaxNbrOfApplication(maxNbrOfApplication);
	}

	/**
	 * Frage ob eine bestimmte Rechenaufgabe besteht.
	 * @param id Nummer der Rechenaufgabe.
	 * @return true		, wenn Rechenaufgabe besteht
	 * 		   false	, wenn Recheaufgabe nicht besteht
	 */
	public boolean isApplicationValied(int id) {
		if (data.getApplication(id) != null)
			return true;
		else
			return false;
	}

	/**
	 * Suche eine bestimmte Rechenaufgabe. Konvertiere diese in einen als XML
	 * darstellbaren String.
	 * @param id	Nummer der Rechenaufgabe.
	 * @return Die als XML dargestellte Rechenaufgabe.
	 */
	public String getApplicationAsXML(int id) {
		String result = "";
		Application a = null;

		a = data.getApplication(id);
		// An unknown id yields the XML of an empty Application instead of null or an exception.
		if (a == null)
			a = new Application();
		result = ch.dalvivio.printcontrol.data.Utilities.convertApplicationToXML(a);
		return result;
	}

	/**
	 * 
	 * Mit dieser speziellen Funktion ist es moeglich eine Rechenaufgabe auf dem 
	 * Server zu aktualisieren.
	 * @param id Nummer der Rechenaufgabe.
	 * @param xml Ein als XML formatierter String
	 */
	public void setApplicationAsXML(int id, String xml) {
		Application a = null;

		a = ch.dalvivio.printcontrol.data.Utilities.convertApplicationFromXML(xml);

		// Parse failures and empty tasks are ignored silently and listeners are not notified.
		if (a != null && !a.isEmpty()) {
			data.addApplication(id, a);
			DataChanged();
		}
	}

	/**
	 * Dient dazu eine Liste alles Namen der Rechenaufgabe bereit zu stellen.
	 * @return Liste der Rechenaufgabennamen.
	 */

	public Object[] getApplicationNameArray() {
		Application a = null;
		List<Parameter> pl = null;

		int maxNbrOfApplication = data.getMaxNbrOfApplication();
		// Falls back to 100 slots when the machine reports no maximum.
		if (maxNbrOfApplication < 1) maxNbrOfApplication = 100;
		ApplicationEntry[] result = new ApplicationEntry[maxNbrOfApplication];
		for (int i = 1; i <= maxNbrOfApplication; i++) {
			// Every slot gets an entry, so the array always has maxNbrOfApplication elements;
			// unused numbers keep an empty name and 0 parameters.
			result[i - 1] = new ApplicationEntry(i, "", 0);
			a = data.getApplication(i);
			if (a != null) {
				result[i - 1].setNr(i);
				pl = a.getParameterList();
				// A stored task without parameters is listed like an unused slot, with no name.
				if (pl != null && pl.size() > 0) {
					result[i - 1].setNbrOfParameter(pl.size());
					result[i - 1].setName(a.getName());
				}
			}
		}
		return result;
	}

	/**
	 * Es ist moeglich die Rechenaufgaben in einer Datei abzuspeichern.
	 * @param name	Der Dateiname fuer die Datei.
	 */
	public void writeToFile(String name) {
		ch.dalvivio.printcontrol.data.Utilities.saveMachineToXMLFile(name, data);
	}

	/**
	 * Es ist moeglich eine Rechenaufgabe aus einer Datei direkt auf den
	 * Server zu laden.
	 * @param name	Der Dateiname der Datei.
	 */
	public void readFromFile(String name) {
		Machine m = ch.dalvivio.printcontrol.data.Utilities.getMachineFromXMLFile(name);
		if (m != null) {
			// The whole model is replaced only if the file could be read; on failure the current
			// data stays.
			data = m;
			DataChanged();
		}
	}

	/**
	 * Diese Funktion dient dazu eine Rechenaufgabe zu loeschen.
	 * @param id	Id der Rechenaufgabe die geloescht werden soll.
	 */
	public void removeApplication(int id) {
		// Listeners are notified only when the model reports an actual removal or rename.
		if (data.removeApplication(id))
			DataChanged();
	}

	/**
	 * Diese Funktion dient dazu einen gueltigen Namen fuer eine Rechenaufgabe
	 * zu bestimmen. Ausserdem kann man damit nur den Namen von Rechenaufgaben
	 * beeinflussen die auch bestehen.
	 * @param id	ID der Rechenaufgabe.
	 * @param name	Der Name um die Rechenaufgabe zu speichern.
	 */
	public void renameApplication(int id, String name) {
		if (data.renameApplication(id, name))
			DataChanged();
	}

}
