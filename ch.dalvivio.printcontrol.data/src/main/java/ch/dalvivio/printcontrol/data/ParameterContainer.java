package ch.dalvivio.printcontrol.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that is intended to be a container for parameters 
 * (current content: Parameter objects).
 * 
 * Extend this class in order to create inherited classes with different types. 
 * For example Info for machine infos or Application for handling different applications.
 * 
 * @see Parameter
 * @see Application
 * 
 */
public class ParameterContainer {
	/**
	 * Subclasses search this list by key directly; duplicate keys are allowed and not merged.
	 */
	protected List<Parameter> parameterlist;
	
	/**
	 * Constructor
	 */
	public ParameterContainer(){
		parameterlist = new ArrayList<Parameter>();
	}
	
	/**
	 * Clears the stored list of parameters.
	 */
	public void clear() {
		parameterlist.clear();
	}
	
	/**
	 * Adds a new parameter to the container.
	 * @param para the parameter to add
	 */
	public void addParameter(Parameter para) {
		parameterlist.add(para);
	}
	
	/**
	 * Returns a ArrayList of Paramaters stored in this Container.
	 * 
	 * @return The ArrayList of the parameters.
	 */	
	public List<Parameter> getParameterList() {
		// Returns the live list, so callers' changes alter the container.
		return parameterlist;
	}
}
