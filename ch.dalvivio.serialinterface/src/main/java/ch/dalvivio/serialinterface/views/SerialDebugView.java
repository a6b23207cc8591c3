/*
 * Shows the serial traffic recorded by the shared SerialManager in a table and lets the user send
 * hex-typed bytes. The constructor fetches the singleton manager and registers a frame listener,
 * and createPartControl builds the send group above the table. The table reads the manager's
 * DebugBuffer each time it refreshes. A change listener on that buffer triggers the refresh. Both
 * listeners are held in fields so dispose can unregister the same instances.
 */
package ch.dalvivio.serialinterface.views;

import ch.dalvivio.serialinterface.Frame;
import ch.dalvivio.serialinterface.IDebugBufferChange;
import ch.dalvivio.serialinterface.ISerialListener;
import ch.dalvivio.serialinterface.SerialDebugBuffer;
import ch.dalvivio.serialinterface.SerialManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class SerialDebugView extends ViewPart {
	private TableViewer viewer;
	private SerialManager serial;
	private Table table;
	private Text sendText;
	private ISerialListener serialListener;
	private IDebugBufferChange bufferListener;
	

	private final String IN_OUT_COLUMN = "in_out";
	private final String TIME_COLUMN = "time";
	private final String DATA_COLUMN = "data";
	/**
	 * Passed to setColumnProperties in the same order as the three table columns created in
	 * createTable.
	 */
	private String[] columnNames = new String[] {
	         IN_OUT_COLUMN,
	         TIME_COLUMN,
	         DATA_COLUMN
	     };	
	/*
	 * The content provider class is responsible for
	 * providing objects to the view. It can wrap
	 * existing objects in adapters or simply return
	 * objects as-is. These objects may be sensitive
	 * to the current input of the view, or ignore
	 * it and always show the same content 
	 * (like Task List, for example).
	 */
	
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {

		}
		public void dispose() {
		}
		/**
		 * Ignores the viewer input and rebuilds the array from the manager's buffer list on every
		 * refresh, so new entries appear without calling setInput again.
		 */
		public Object[] getElements(Object parent) {
			return serial.DebugBuffer.getBuffers().toArray();
		}
	}

	class NameSorter extends ViewerSorter {
	   public int compare(Viewer viewer, Object o1, Object o2) {
		   SerialDebugBuffer buffer1 = (SerialDebugBuffer) o1;
		   SerialDebugBuffer buffer2 = (SerialDebugBuffer) o2;
		   
		      // The arguments are swapped so later times sort first: if buffer1 is older,
		      // compareTo returns a negative value, the result here is positive, and buffer2 is
		      // placed ahead.
		      return buffer2.GetTime().compareTo(buffer1.GetTime());
	   }
	} 
	
	/**
	 * The constructor.
	 */
	public SerialDebugView() {
		serial = SerialManager.getSerialManager();
		// Prints each byte of a received frame as a signed decimal followed by a space. The
		// listener is invoked from SerialManager.serialEvent, not on the UI thread.
		serialListener = new ISerialListener(){
			public void receive(Frame frame) {
				for(int i=0;i< frame.GetFrameSize();i++){
					System.out.print(frame.GetFrameBuffer()[i]+" ");
				}
				System.out.println("");		
			}};
		// Registered at construction, before any widgets exist, so frames received while the view
		// is open are printed even if the part is never drawn.
		serial.addListener(serialListener);
	}

	/**
	 * Removes the listeners when the view is closed; the manager would otherwise keep the view.
	 */
	public void dispose(){
    	 // Passes the same listener instances that were registered, since the manager's listener
    	 // sets remove by object identity or equality.
    	 serial.removeListener(serialListener);
    	 serial.DebugBuffer.removeChangeListener(bufferListener);
    	 super.dispose();
     }
	
		
	
	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		GridData gridData;
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL |
				 GridData.GRAB_HORIZONTAL |
				 GridData.VERTICAL_ALIGN_FILL |
				 GridData.GRAB_VERTICAL);
		parent.setLayoutData(gridData);	
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 4;
		parent.setLayout(layout);
		
		// The grid has a single column, so the call order places the send group above the table.
		createRS232DataSend(parent);
		createTable(parent);
		
	}
	
	/**
	 * Uses the viewer's shell, so this works only after createTable has set viewer.
	 */
	private void showMessage(String message) {
		MessageDialog.openInformation(
			viewer.getControl().getShell(),
			"Serial Interface",
			message);
	}
	
	
	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}
	
	private void createRS232DataSend(Composite parent){
		GridData gridData;
		Group group = new Group(parent, SWT.NULL);
		group.setText("RS232 Data send");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL |
				 GridData.GRAB_HORIZONTAL |
				 GridData.VERTICAL_ALIGN_BEGINNING);
		group.setLayoutData(gridData);
	
		
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 4;
		group.setLayout(layout);
		
		Label label = new Label(group, SWT.NONE);
		label.setText("Input:");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gridData.widthHint = 80;
		label.setLayoutData(gridData);		

		sendText = new Text(group, SWT.BORDER);
		gridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		gridData.widthHint = 150;
		sendText.setLayoutData(gridData);	
		// Conversion keeps only hex digits. For "Hallo", uppercasing gives "HALLO", only 'A'
		// survives, and one digit yields zero bytes.
		sendText.setText("Hallo");
		
		Button sendButton = new Button(group, SWT.CENTER | SWT.PUSH);
		sendButton.setText("Send");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gridData.widthHint = 80;
		sendButton.setLayoutData(gridData);			
				
		sendButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				System.out.println("Send");
				System.out.println(sendText.getText());
				// The open check avoids calling send while the manager's output stream is null, as
				// it is before any port is opened.
				if(serial.isPortOpen()){
					// Non-hex characters are dropped and digits are paired, so "0a 1B" becomes the
					// bytes 0x0A and 0x1B. An odd trailing digit is discarded.
					byte[] buf = SerialManager.convertHexStringToByteArray(sendText.getText());
					serial.send(new Frame(buf, buf.length));
				}
				else{
					showMessage("Serial Port not connected");
					System.out.println("Port Not Open");
				}
			}
		});
	}
	
	private void createTable(Composite parent){
		GridData gridData;

		int style = SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL |
					SWT.FULL_SELECTION | SWT.HIDE_SELECTION;
	    table = new Table(parent, style);
	    
	    gridData =new GridData(GridData.HORIZONTAL_ALIGN_FILL |
					  	   GridData.GRAB_HORIZONTAL |
					  	   GridData.VERTICAL_ALIGN_FILL |
					  	   GridData.GRAB_VERTICAL);
	    gridData.grabExcessVerticalSpace = true;
	    gridData.horizontalSpan = 1;
	    table.setLayoutData(gridData);	    
	    
	    table.setLinesVisible(true);
	    table.setHeaderVisible(true);

	    TableColumn column;
	    column = new TableColumn(table, SWT.CENTER, 0);
	    column.setText("in/out");
	    column.setWidth(45);
	    column = new TableColumn(table, SWT.LEFT, 1);
	    column.setText("Time");
	    column.setWidth(80);
	    
	    column = new TableColumn(table, SWT.LEFT, 2);
	    column.setText("Data");
	    column.setWidth(500);
	    
	    viewer = new TableViewer(table);
	    viewer.setColumnProperties(columnNames);
	    viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new SerialInterfaceViewLabelProvider());
		// Sort by time, newest first
		viewer.setSorter(new NameSorter());
		// The input object is not used by ViewContentProvider, but setting it starts the first
		// fetch of elements.
		viewer.setInput(serial.DebugBuffer);

		bufferListener = new IDebugBufferChange() {
			
			public void changed() {
				Display d = PlatformUI.getWorkbench().getDisplay();
				if (!d.isDisposed()) {
					// The refresh is posted with asyncExec because SWT widgets may only be
					// accessed on the UI thread. The disposed checks skip the work once the
					// display or the table has gone.
					d.asyncExec(new Runnable() {
						public void run() {
							if (!table.isDisposed()) {
								viewer.refresh();
							}
						}
					});
				}				
			}
		};
		serial.DebugBuffer.addChangeListener(bufferListener);
	}
}
