package ch.dalvivio.serialinterface;

import ch.dalvivio.serialinterface.SerialUtilities.ERROR;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TooManyListenersException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

/**
 * Singleton owning one serial port; registers itself as the RXTX event listener and hands each
 * complete decoded frame to every registered ISerialListener.
 */
public class SerialManager implements SerialPortEventListener 
{
	
	private final int MAX_BUFFER_SIZE = 100;
	
	private SerialPort mySerialPort = null;
	private InputStream in;
	private OutputStream out;
	private boolean portOpen;
	private Set<ISerialListener> Listeners = new HashSet<ISerialListener>() ;
    public SerialDebugBufferList DebugBuffer = new SerialDebugBufferList();
	
	private Framing serialFraming;
	private byte	receiveBuffer[] = new byte[100];
	private SerialUtilities.ERROR errorState;
	
	public static SerialManager getSerialManager()
	{
		// Not synchronized; two threads calling this first at the same moment can each build an
		// instance.
		if (singelton == null)
		{
		Framing framing = new Framing();
		framing.SetCharStuf((byte)0x15,(byte)0x1B);
		framing.SetChecksum(1);
		singelton = new SerialManager(framing);
		}

		return singelton;
	}
	
	private SerialManager(Framing framing)
	{
		portOpen = false;
		serialFraming = framing;
	}
	
	public boolean openPort(String whichPort, int whichSpeed)
	{
		errorState = ERROR.NONE;
		
		// Starts every open attempt with an empty receive buffer so bytes from an earlier session
		// cannot prefix the first frame.
		serialFraming.InitReceive(receiveBuffer, MAX_BUFFER_SIZE);
		
		if (checkPort(whichPort)) {
			try{
				CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(whichPort);
				mySerialPort = (SerialPort) portId.open("Serial Port" + whichPort, 2000);
			
			
			try{
			mySerialPort.setSerialPortParams(whichSpeed, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE);
			}
			catch (UnsupportedCommOperationException e)
			{
				System.out.println("Comm parameter error: Probably an unsupported Speed");
				errorState = ERROR.INIT;
			}
			
			try
			{
			in = mySerialPort.getInputStream();
			out = mySerialPort.getOutputStream();
			}
			catch (IOException e)
			{
				System.out.println("couldn't establish streams for serial I/O");
				errorState = ERROR.INIT;
			}
			
			try
			{
				mySerialPort.addEventListener(this);
				mySerialPort.notifyOnDataAvailable(true);

			}
			catch(TooManyListenersException e)
			{
				System.out.println("couldn't add serial I/O listener");
				errorState = ERROR.INIT;
			}
			
			// portOpen becomes true even if the parameter, stream or listener step set errorState
			// to INIT, so check getError() as well as the return value.
			portOpen = true;
			return portOpen;
			}
			catch (Exception e)
			{
				System.out.println("Port in Use");
				errorState = ERROR.IN_USE;
				return portOpen;
			}
		}
		else
		{
			System.out.println("Did not find this Port");
			errorState = ERROR.NO_SUCH_PORT;
			return portOpen;
		}

	}
	
	//clears the receive buffer and discards the pending data
	public void flush()
	{
		serialFraming.InitReceive(receiveBuffer, MAX_BUFFER_SIZE);
	}
	
	// take the settings from Preferences!     //TODO: find a way to catch addition of settings
	public boolean openPort()
	{
		  IPreferencesService serialSettings = Platform.getPreferencesService();
	      String port = serialSettings.getString("ch.dalvivio.serialinterface", "ch.dalvivio.serialinterface.port", "COM1", null);
	      String baudrate = serialSettings.getString("ch.dalvivio.serialinterface", "ch.dalvivio.serialinterface.baudrate", "115200", null);
	    		  
		System.out.print("Connect : ");
		System.out.print(port + " ");
		System.out.println(baudrate);
		
		try
		{
		int baud = Integer.parseInt(baudrate);
		// Reports through portOpen, which openPort(String,int) may have left unchanged; an
		// unparsable baudrate leaves the port state as it was.
		openPort(port,baud);
		}
		catch (NumberFormatException ex)
			{
				System.out.println("Baudrate not Ok");
			}
		
		return portOpen;
	}	
	
	public boolean closePort()
	{
		in = null;
		out = null;
		// Throws NullPointerException if no port was ever opened.
		mySerialPort.close();
		portOpen = false;
		return !portOpen;
	}

	public  ERROR getError()
	{
		return errorState;
	}

	public List<String> getPorts() //TODO: clean up the old port-getting-shit
	{
		List<String> portsAvailable = new ArrayList<String>();
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		int numberOfPorts = 0;

		System.out.println("No.\tSerial port\tOwner");
	    while (portList.hasMoreElements()) {
	        portId = (CommPortIdentifier) portList.nextElement();
	        if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
	            portsAvailable.add(portId.getName());
	            System.out.println(numberOfPorts + "\t" + portId.getName() + "\t" + portId.getCurrentOwner());
	            numberOfPorts++;
	        }
	    }
	    return portsAvailable;
	}
	
	public String[] getPortlist()    //bad design TODO: make nice
	{
		int numberOfPorts = 0;
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		String[] ports = new String[10];
		
	    // Stops after 10 serial ports; any further ports are silently left out.
	    while (portList.hasMoreElements() & (numberOfPorts<10)) {
	        portId = (CommPortIdentifier) portList.nextElement();
	        if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
		        ports[numberOfPorts] = portId.getName();
	            numberOfPorts++;
	        }
	    }
	     
	String[] result = new String[numberOfPorts]; 
		
	    for (int i=0; i<numberOfPorts; i++)
	    	{
	    		result[i] = ports[i]; 
	    	}
		return result;
	}
	
	public boolean checkPort(String portId)
	{
		boolean result = false;
		List<String> l = getPorts();
		Iterator<String> i = l.iterator(); 

			while(i.hasNext())
			{		
				// Match ignores case, so "com1" finds "COM1".
				if(i.next().equalsIgnoreCase(portId))
				{
					result = true;
					break;
				}
			}
		return result;
	}
	
	@Override
	public void serialEvent(SerialPortEvent event) 
	{
		int size = 0;
		switch (event.getEventType()) 
		{
			case SerialPortEvent.DATA_AVAILABLE:
				try 
				{
					size = in.available();
					if (size > 0 ) {
						
						byte inByte[] = new byte[size];
						
						// read may return fewer bytes than available(); size is reassigned so
						// framing and the debug buffer see only bytes actually read.
						size = in.read(inByte, 0, size);
						
						// A positive result is taken as the length of a complete frame now sitting
						// in receiveBuffer; zero or less means the frame is still incomplete.
						int res = serialFraming.FromReceive(inByte,size);
					
						if (res>0) 
						{
							receive(new Frame(receiveBuffer, res));
							// Reset only after listeners return, since the Frame is built on
							// receiveBuffer and the next InitReceive reuses it.
							serialFraming.InitReceive(receiveBuffer, MAX_BUFFER_SIZE);
						}

						DebugBuffer.DataIn(inByte, size);
						
					}
				} 
				catch (IOException e) 
				{
					System.out.println(e);
				}
				break;
		}
	}

	private void receive(Frame frame)
	{
		
		Iterator<ISerialListener> i = Listeners.iterator();
		while (i.hasNext())
		{
			i.next().receive(frame);
		}
		
	}
	
	public void send(Frame frame)
	{
		
		byte[] outputBytes = new byte[MAX_BUFFER_SIZE];
		
		serialFraming.InitTransmit(frame.GetFrameBuffer(), frame.GetFrameSize());
		
		// Encoded output is capped at MAX_BUFFER_SIZE bytes; with character stuffing a frame
		// grows, so payloads near that size may not fit.
		int lenth = serialFraming.ToTransmit(outputBytes, MAX_BUFFER_SIZE);

		try {
			// out is null before openPort or after closePort, which makes this throw
			// NullPointerException rather than IOException.
			out.write(outputBytes,0,lenth);
			
			DebugBuffer.DataOut(outputBytes, lenth);
			
		} catch (IOException e) 
		{
			System.out.println("error: couldn't send string");
		}
	}
		
	public boolean isPortOpen()
	{
		return portOpen;
	}
	
		public void removeListener(ISerialListener Listener)
	{
		Listeners.remove(Listener);
	}
	
		public void addListener(ISerialListener Listener)
	{
		Listeners.add(Listener);
	}

	public static byte convertHexCharToByte(byte v)
	{
		byte result = 0x00;
		
		// Expects an uppercase ASCII hex digit; anything else, including lowercase, yields 0.
		if ((v >= 0x30) && (v <= 0x39))
		{
			result = (byte)(v - 0x30);
		}
		else
		if ((v >= 0x41) && (v <= 0x46))
		{
			result = (byte)(v - 0x41 + 10);
		}
		return result;
	}

	public static byte[] convertHexStringToByteArray(String hexString)
	{
		
		byte[] buf1 = hexString.toUpperCase().getBytes();
		byte[] buf2 = new byte[buf1.length];
		
		int i = 0;
		int y = 0;
		for(i=0;i<buf1.length;i++)
		{
			// Non-hex characters such as spaces or colons are dropped, so "0A 1b" becomes {0x0A,
			// 0x1B}.
			if (((buf1[i] >= 0x30) && (buf1[i] <= 0x39)) || ((buf1[i] >= 0x41) && (buf1[i] <= 0x46)))
			{
				buf2[y]=buf1[i];
			y++;
			}
		}
		
		// An odd digit count drops the last digit: "ABC" gives {0xAB}.
		byte[] result = new byte[y/2];
		
		for(i=0;i<(y/2);i++)
		{
			result[i] = (byte)(convertHexCharToByte(buf2[i*2])*0x10 + convertHexCharToByte((buf2[i*2+1])) );
		}
		return result;
	}
	
	private static SerialManager singelton = null;
}
