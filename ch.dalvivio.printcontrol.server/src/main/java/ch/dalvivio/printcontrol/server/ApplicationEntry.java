package ch.dalvivio.printcontrol.server;

/**
 * ApplicationEntry ist ein kleines Objekt welches fuer die internen
 * Strukturen benoetigt wird.
 *
 */
public class ApplicationEntry{

	/**
	 * Task number, 1-based when built by DataAccess.getApplicationNameArray.
	 */
	int nr;
	
	String name;

	/**
	 * Stays 0 when the task has no parameter list or an empty one; a name is only set when this is
	 * above 0.
	 */
	int NbrOfParameter;
	
	/**
	 * initialisiere das Objekt
	 */
	public  ApplicationEntry(){
		// Defaults give an entry with empty name, number 0 and no parameters; DataAccess uses the
		// same shape for numbers with no stored task.
		name = "";
		nr = 0;
		NbrOfParameter = 0;
	}
	
	/**
	 * Konstruktor 
	 * @param nr Rechennummer
	 * @param name Name der Rechenaufgabe
	 * @param NbrOfParameter Anzahl der Parameter die diese Rechenaufgabe benoetigt
	 */
	public ApplicationEntry(int nr,String name,int NbrOfParameter){
		this.name = name;
		this.nr = nr;
		this.NbrOfParameter = NbrOfParameter;
	}
	/**
	 * Suche die Rechennummer
	 * @return Rechennummer
	 */
	public int getNr(){
		return nr;
	}
	/**
	 * Suche den Namen der Rechenaufgabe
	 * @return Name der Rechenaufgabe
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * Suche die Anzahl der noetigten Parameter
	 * @return Anzahl der noetigten Parameter
	 */
	public int getNbrOfParameter(){
		return NbrOfParameter;
	}
	
	/**
	 * Setze die Rechennummer
	 * @param nr Rechennummer
	 */
	public void setNr(int nr){
		this.nr = nr; 
	}
	/**
	 * Setze den Namen der Rechenaufgabe 
	 * @param name	Name der Rechenaufgabe
	 */
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * Setze die noetige Anzahl Parameter
	 * @param NbrOfParameter Anzahl der Parameter fuer die Rechenaufgabe
	 */
	public void setNbrOfParameter(int NbrOfParameter){
		this.NbrOfParameter = NbrOfParameter;
	}	
}
