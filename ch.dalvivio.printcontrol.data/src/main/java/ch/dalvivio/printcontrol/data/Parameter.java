/*
 * Holds one keyed setting whose value is stored as text, together with a type tag. The typed
 * constructors and setValue overloads turn booleans and ints into strings and set the tag. The
 * getters parse the text back, so each reader must match how the value was written.
 */
package ch.dalvivio.printcontrol.data;

/**
 * A single parameter, stored as a key and a string value together with its type.
 * 
 * @see ParameterContainer
 * 
 */
public class Parameter {

	public enum ParaType {
		STRING, BOOLEAN, INTEGER
	};

	private String key;
	private String value;
	private ParaType type;

	public Parameter() {
		key = "";
		value = "";
		type = ParaType.STRING;
	}

	public Parameter(String i, String v, ParaType t) {
		key = i;
		value = v;
		type = t;
	}

	public Parameter(String i, String v) {
		key = i;
		value = v;
		type = ParaType.STRING;
	}

	public Parameter(String i, boolean v) {
		key = i;
		value = new Boolean(v).toString();
		type = ParaType.BOOLEAN;
	}

	public Parameter(String i, int v) {
		key = i;
		value = Integer.toString(v);
		type = ParaType.INTEGER;
	}

	/**
	 * Also resets the type to STRING, even when it was INTEGER or BOOLEAN.
	 */
	public void setValue(String v) {
		value = v;
		type = ParaType.STRING;
	}

	public void setValue(boolean v) {
		value = new Boolean(v).toString();
		type = ParaType.BOOLEAN;
	}

	public void setValue(int v) {
		value = Integer.toString(v);
		type = ParaType.INTEGER;
	}

	public void setKey(String v) {
		key = v;
	}

	public String getKey() {
		return key;
	}

	public String getString() {
		return value;
	}

	public String getStringValue() {
		return value;
	}

	/**
	 * Throws NumberFormatException when the text is not a whole number, for example "abc".
	 */
	public int getIntegerValue() {
		return Integer.parseInt(value);
	}

	/**
	 * Any text other than "true", case ignored, gives false.
	 */
	public boolean getBooleanValue() {
		return Boolean.valueOf(value);
	}

	public ParaType getType() {
		return type;
	}

}
