package ch.dalvivio.printcontrol.data;

/**
 * Parameter container to store the infos parameters. Can be read with the List 
 * object method getParameterList(); 
 * 
 * @see ParameterContainer
 *
 */
public class Info extends ParameterContainer {
	
}
