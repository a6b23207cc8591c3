/*
 * Supplies the debug table's cells: an in/out icon in the first column, then the time string and
 * the hex data of each buffer.
 */
package ch.dalvivio.serialinterface.views;

import ch.dalvivio.serialinterface.Activator;
import ch.dalvivio.serialinterface.SerialDebugBuffer;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SerialInterfaceViewLabelProvider extends LabelProvider implements ITableLabelProvider {
	private static final String DATA_IN = "data_in";
	private static final String DATA_OUT = "data_out";
		
	/**
	 * Static, so the two images are loaded once and shared by every provider instance.
	 */
	static private ImageRegistry imageRegistry = new ImageRegistry();

	static//  load all images and keep them in an image registry
	{
		String iconPath = "icons/";
		imageRegistry.put(DATA_IN, Activator.getImageDescriptor(iconPath + DATA_IN + ".gif"));
		imageRegistry.put(DATA_OUT, Activator.getImageDescriptor(iconPath + DATA_OUT + ".gif"));
	}
	
	public String getColumnText(Object obj, int index) {
		String result = "";
		SerialDebugBuffer buffer = (SerialDebugBuffer)obj;
		// Column 0 gets an empty string because it shows only the image.
		switch(index) {
			case 1:
				result = buffer.GetTimeStr();
				break;
			case 2:
				result = buffer.GetHexString();
				break;
			default:
				break;
		}
		return result;
	}
	public Image getColumnImage(Object obj, int index) {
		// Only column 0 gets an image, chosen by the buffer's direction.
		return ((index==0)?getImage(((SerialDebugBuffer)obj).isInMessage()):null);
	}
	public Image getImage(boolean isInMessage) {
		String key = isInMessage ? DATA_IN : DATA_OUT;
		return imageRegistry.get(key);
	}
}
