package ch.dalvivio.serialinterface;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

/*
 * Manager Class to access the Serial Interface.
 * Listeners can register. Remember to remove the listener if your object get 
 * purged. (Do that in the dispose method of your class) Otherwis the listener
 * will keep your class and you will get memory leak.
 * 
 *  * SerialManager singelton Class 
 * 
 *
 */

public class SerialManager implements SerialPortEventListener {
	/**
	 * Upper bound for one received frame and for one encoded outgoing frame; both the receive
	 * buffer and the send buffer use it.
	 */
	private final int MAX_BUFFER_SIZE = 100;
	private SerialPort mySerialPort = null;
	private InputStream in; 
	private OutputStream out;
	private boolean portOpen;
	private Set<ISerialListener> Listeners;					///< List of the listeners that registered themself for Data receive event
	public SerialDebugBufferList DebugBuffer;				///< Contains the data that was received / send
	private Framing serialFraming;							///< Framing					
	/**
	 * Framing writes decoded bytes here; a delivered Frame wraps this same array, so listeners see
	 * it reset once receive returns.
	 */
	private byte[] receiveBuffer = new byte[MAX_BUFFER_SIZE];	///< Buffer for the  received data
	
	private SerialUtilities.ERROR errorState;
	private static SerialManager instance = null;
	
	
	
	/**
	 * Lazily creates the single instance; there is no synchronization, so first use from two
	 * threads could build two managers.
	 */
	public static SerialManager getSerialManager(){
	      if(instance == null) {
			Framing serialFraming = new Framing();							///< Framing					
	        // The two framing bytes and checksum setting are fixed here and apply to every port
	        // opened later.
	        serialFraming.SetCharStuf((byte)0x15, (byte)0x1B);		///< Set Framing Parameters
	        serialFraming.SetChecksum(1);
	        instance = new SerialManager(serialFraming);
	      }
	      return instance;
	   }
	
	// Do not allow construction from outside this class. 
	private SerialManager(Framing serialFraming){
		Listeners = new CopyOnWriteArraySet<ISerialListener>();
		DebugBuffer = new SerialDebugBufferList();
		portOpen = false;
		this.serialFraming = serialFraming;
	}

	/*
	 * Open the Serial Port and make Settings
	 */
	public boolean openPort(String whichPort, int whichSpeed)  {
		// Reset at the start so getError reports only this call; a failed stream or listener step
		// sets INIT yet still leaves portOpen true.
		errorState = SerialUtilities.ERROR.NONE;
		if(portOpen) closePort();
		// Discards any partial frame left from an earlier connection.
		serialFraming.InitReceive(receiveBuffer, MAX_BUFFER_SIZE);
		
		// Only names reported by getPorts are tried, compared ignoring case.
		if(checkPort(whichPort)){ // Does the Port exist at all
			try{
				CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(whichPort);
				 // get the port as a serial port with a two second
		        // timeout.
				mySerialPort= (SerialPort)portId.open("Serial Port" + whichPort, 2000);				
				
				try {
					mySerialPort.setSerialPortParams(whichSpeed, SerialPort.DATABITS_8,
							SerialPort.STOPBITS_2,SerialPort.PARITY_NONE );
				} catch (UnsupportedCommOperationException e) {
					System.out.println("Comm parameter error: Probably an unsupported Speed");
					errorState = SerialUtilities.ERROR.INIT;
				}
				// open the streams
		        try {
					in = mySerialPort.getInputStream();
					out =  mySerialPort.getOutputStream();
				} catch (IOException e) {
					System.out.println("couldn't establish streams for serial I/O");
					errorState = SerialUtilities.ERROR.INIT;
				}
		
				// Here we register this object as listener for input events on the
				// serial interface
				try {
					mySerialPort.addEventListener(this);
					mySerialPort.notifyOnDataAvailable(true);
				} catch (TooManyListenersException e) {
					System.out.println("couldn't add serial I/O listener");
					errorState = SerialUtilities.ERROR.INIT;
				}
				// Reached even when a nested step set INIT, so a true result does not mean the
				// port is fully usable; check getError.
				portOpen = true;
			}catch(Exception e){
				System.out.println("Port in Use");
				errorState = SerialUtilities.ERROR.IN_USE;
			}
		}else{
			System.out.println("Did not find this Port");
			errorState = SerialUtilities.ERROR.NO_SUCH_PORT;
		}
		return portOpen; 
	}
	
	/**
	 * Drops partially assembled receive data; bytes already delivered are unaffected.
	 */
	public void flush(){
		serialFraming.InitReceive(receiveBuffer, MAX_BUFFER_SIZE);
	}	
	
	/**
	 * Opens the port stored in the plugin preferences, falling back to COM1 at 115200 baud.
	 */
	public boolean openPort() {
		
	 	IPreferencesService prefs = Platform.getPreferencesService();
	    String port = prefs.getString("ch.dalvivio.serialinterface",
	      "ch.dalvivio.serialinterface.port",
	      "COM1",
	      null);

	    String baudrate = prefs.getString("ch.dalvivio.serialinterface",
	      "ch.dalvivio.serialinterface.baudrate",
	      "115200",
	      null);
	    System.out.print("Connect : ");
	    System.out.print(port+" ");
	    System.out.println(baudrate);
	    try{
	    	int baud = Integer.parseInt(baudrate);
			// The result is ignored; portOpen below carries the same value, and stays as before
			// when parsing fails.
			this.openPort(port, baud);
		} catch (NumberFormatException e) {
			System.out.println("Baudrate not Ok");
		}
	    return portOpen;
	}	
	
	
	/**
	 * Throws NullPointerException if no port was ever opened; streams are cleared before closing
	 * so send fails afterwards.
	 */
	public boolean closePort(){
		in = null;
		out = null;
		mySerialPort.close();	
		portOpen = false;
		return !portOpen;
		}
	
	// Show the error type of the last openPort call
	public SerialUtilities.ERROR getError(){
		return errorState;
	}	

	// Get a list of Ports
	public List<String> getPorts(){
		List<String> portsAvailable = new ArrayList<String>();
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		int NumberOfPorts = 0;
		String textToShow = "No.\tSerial port\tOwner";
		System.out.println(textToShow);
		while (portList.hasMoreElements()) {
			 portId = portList.nextElement();
			 if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				portsAvailable.add(portId.getName());
				System.out.println(NumberOfPorts+ 
									"\t"+
									 portId.getName()+
									 "\t"+
									 portId.getCurrentOwner());
				NumberOfPorts++;
				}
			}
		return portsAvailable;
	}	
	
	
	/**
	 * Returns at most 10 serial port names; further ports are silently omitted.
	 */
	public String[] getPortlist(){
		int NumberOfPorts = 0;
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		String[] ports = new String[10];
		// Non-short-circuit & still stops at 10 because both sides are evaluated and combined.
		while (portList.hasMoreElements() & NumberOfPorts<10) { // up to 10
			 portId = portList.nextElement();
			 if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				ports[NumberOfPorts] = portId.getName();
				NumberOfPorts++;
				}
			}
		String[] result = new String[NumberOfPorts];
		for (int i = 0; i<NumberOfPorts; i++){
			result[i] = ports[i];
		}
		return result;
	}
	
	
	public boolean checkPort(String whichPort){
		boolean found = false;
		List<String> l = this.getPorts();
		Iterator<String> i = l.iterator();
		while(i.hasNext()){
			String strValue = i.next();
			if(strValue.equalsIgnoreCase(whichPort)) {found = true;break;}
		}		
		return found;
	}	

	/**
	 * Called on the serial library's thread, not the UI thread, so listeners must hand UI work off
	 * themselves.
	 */
	public void serialEvent(SerialPortEvent event) {

		int size = 0;
		if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
			try {
				// Reads only what is buffered now; a frame split across events is completed by the
				// framing state on later calls.
				size = in.available();
				if(size>0){
					byte[] inByte = new byte[size];
					size = in.read(inByte, 0, size);
					// A positive result is the length of a complete frame decoded into
					// receiveBuffer; other values mean the frame is not finished yet. One byte
					// per call, so a frame that follows in the same read is decoded too.
					for(int i = 0; i < size; i++){
						int res = serialFraming.FromReceive(new byte[]{inByte[i]}, 1);
						if(res >0){
							receive(new Frame(receiveBuffer, res));
							// Rearms decoding immediately after listeners return, so they must copy
							// the frame data if they keep it.
							serialFraming.InitReceive(receiveBuffer, MAX_BUFFER_SIZE);						
						}
					}
					// Logs the raw bytes as received, before unstuffing.
					DebugBuffer.DataIn(inByte, size);
				}
			} catch (IOException e) {
				System.out.println(e);
			}
		}
	}
	
	/**
	 * Calls listeners synchronously on the serial thread.
	 */
	private void receive(Frame frame){
	  	for (Iterator<ISerialListener> iterator = Listeners.iterator(); 
					iterator.hasNext();) {
	  		iterator.next().receive(frame);
	  	}	
	}
	

	public void send(Frame frame){
		// Encoded output is capped at MAX_BUFFER_SIZE, which stuffing and checksum make shorter
		// than the usable payload.
		byte[] outputBytes = new byte[MAX_BUFFER_SIZE];
		serialFraming.InitTransmit(frame.GetFrameBuffer(), frame.GetFrameSize());
		int lenth = serialFraming.ToTransmit(outputBytes, MAX_BUFFER_SIZE);
		try {
			// Throws NullPointerException if the port was closed or never opened.
			out.write(outputBytes, 0, lenth);
			DebugBuffer.DataOut(outputBytes, lenth);			
		} catch (IOException e) {
			System.out.println("error: couldn't send string");
		}
	}

	public boolean isPortOpen() {
		return portOpen;
	}
	
	public void removeListener(ISerialListener Listener){
		Listeners.remove(Listener);
	}
	
	public void addListener(ISerialListener Listener){
		Listeners.add(Listener);
	}
	
	/**
	 * Maps '0'-'9' and uppercase 'A'-'F' to 0-15; any other byte yields 0.
	 */
	public static byte convertHexCharToByte(byte v) {
		byte result = 0;

		if ((v >= 0x30) && (v <= 0x39))	result = (byte)(v - 0x30);
		else  if ((v >= 0x41) && (v <= 0x46))	result = (byte)(v - 0x41 + 10);
		return result;
	}	

	/**
	 * Non-hex characters are skipped and an odd trailing digit is dropped, e.g. "1 a-f3" becomes
	 * {0x1A, 0xF3} while "ABC" becomes {0xAB}.
	 */
	public static byte[] convertHexStringToByteArray(String hexString){
		// Uppercasing first lets lowercase digits pass the 'A'-'F' test below.
		byte[] buf1 = hexString.toUpperCase().getBytes();
		byte[] buf2 = new byte[buf1.length];
		int i = 0;
		int y = 0;

		for(i = 0; i< buf1.length; i++)	{
			if(((buf1[i] >= 0x30) && (buf1[i] <= 0x39)) ||
				((buf1[i] >= 0x41) && (buf1[i] <= 0x46))){
					buf2[y] = buf1[i];
					y++;
			}
		}
		byte[] result = new byte[y/2];
		for(i = 0; i< y/2; i++){
			// High digit times 16 plus low digit; 0xF * 0x10 + 0x3 = 243, cast to byte as -13.
			result[i] = (byte) (convertHexCharToByte(buf2[i*2])	* 0x10	+ 
							    	convertHexCharToByte(buf2[i*2+1]));
		}
		return result;
	}		
}
