package ch.dalvivio.printcontrol.data;

/**
 * Parameter container to store the global parameters. Can be read with the List 
 * object method getParameterList(); 
 * 
 * @see ParameterContainer
 * 
 */
public class Global extends ParameterContainer {
	
}
