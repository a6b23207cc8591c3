package ch.dalvivio.printcontrol.data;

import java.util.Iterator;

/**
 * An application object, used to store parameters for a specific application.
 * 
 * @see Parameter
 * @see ParameterContainer
 *
 */
public class Application extends ParameterContainer {

	/**
	 * Returns true if no parameters are stored in the application
	 * @return true if the app is empty
	 */
	public boolean isEmpty() {
		boolean result = true;
		// Only the parameter count matters, so an application holding only an empty name still
		// counts as not empty.
		if(parameterlist.size() > 0)
			result = false; 
		return result;
	}

	/**
	 * Returns the name of the application. Joins the name fields (parameters) 000000 and 000001.
	 * 
	 * @return the application name
	 */
	public String getName() {
		// Missing name fields yield empty parts, so an application without 000000 returns "".
		String result = "";
		String result1 = "";
		String result2 = "";
		Parameter p = null;

		// First part of the name
		Iterator<Parameter> iterator1 = parameterlist.iterator();

		while (iterator1.hasNext()) {
			p = iterator1.next();
			// Only the first parameter with this key is used; later duplicates are ignored.
			if (p.getKey().equals("000000")) {
				result1 = p.getStringValue();
				break;
			}
		}

		Iterator<Parameter> iterator2 = parameterlist.iterator();

		while (iterator2.hasNext()) {
			p = iterator2.next();
			if (p.getKey().equals("000001")) {
				result2 = p.getStringValue();
				break;
			}
		}

		// Example: "ABCDEFGHIJ" in 000000 and "KLM" in 000001 give "ABCDEFGHIJKLM".
		if (result2.length() > 0)
			result = result1 + result2;
		else
			result = result1;

		return result;
	}

	/**
	 * Writes the parameters to store the name of the application.
	 * Saves upto 20 chars, in the fields 000000 and 000001.
	 * 
	 * @param name The name of the applicaiton
	 */
	public void setName(String name) {

		// An empty name leaves the stored name untouched, and a null name throws
		// NullPointerException.
		if (name.length() > 0) {

			String temp = name;

			// 20 Char Limit
			if (temp.length() > 20)
				temp = temp.substring(0, 20);

			// Searching for the specific parameter in component.
			Parameter p = null;

			// Tells whether the name may be split over two fields; without 000001 the whole name
			// goes to 000000.
			boolean TwoParameter = false;
			Iterator<Parameter> iterator1 = parameterlist.iterator();

			while (iterator1.hasNext()) {
				p = iterator1.next();
				if (p.getKey().equals("000001")) {
					TwoParameter = true;
					break;
				}
			}
			
			if (TwoParameter) {

				Iterator<Parameter> iterator2 = parameterlist.iterator();
				int size = temp.length();

				// Example: a 15 char name puts chars 0 to 9 in 000000 and chars 10 to 14 in
				// 000001.
				if (size > 10)
				{
					while (iterator2.hasNext()) {
						p = iterator2.next();
						if (p.getKey().equals("000000")) {
							// If 000000 is missing, only the second half is written.
							p.setValue(temp.substring(0, 10));
							break;
						}
					}
					
					// Search and write the second part of the name
					Iterator<Parameter> iterator3 = parameterlist.iterator();

					while (iterator3.hasNext()) {
						p = iterator3.next();
						if (p.getKey().equals("000001")) {
							p.setValue(temp.substring(10, size));
							break;
						}
					}					
				}
				else
				{
					// the name fits into 000000 alone
					while (iterator2.hasNext()) {
						p = iterator2.next();
						if (p.getKey().equals("000000")) {
							// setValue also resets the parameter type to STRING.
							p.setValue(temp);
							break;
						}
					}

					// Clear the second part so no rest of a longer name remains
					Iterator<Parameter> iterator3 = parameterlist.iterator();

					while (iterator3.hasNext()) {
						p = iterator3.next();
						if (p.getKey().equals("000001")) {
							p.setValue("");
							break;
						}
					}
				}						
			} 
			else
			{
				// Only 000000 exists, write the whole name there
				Iterator<Parameter> iterator3 = parameterlist.iterator();

				// Here up to 20 chars go into the single field 000000.
				while (iterator3.hasNext()) {
					p = iterator3.next();
					if (p.getKey().equals("000000")) {
						p.setValue(temp);
						break;
					}
				}
			}
		}

	}
}
