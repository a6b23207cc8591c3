/*
 * Keeps up to five TCP connections, one per id 1 to 5, each with its own reader thread started at
 * construction. openPort connects, send encodes a frame through Framing and writes it, and run
 * decodes incoming bytes one at a time, passing each complete frame to the registered listeners.
 * The volatile portOpen flag is shared by caller threads and the reader thread: the reader only
 * reads while it is true and otherwise polls every 2 ms.
 */
package ch.dalvivio.printcontrol.server.ethernet;

import ch.dalvivio.printcontrol.server.ethernet.EthernetUtilities.ERROR;
import ch.dalvivio.serialinterface.Frame;
import ch.dalvivio.serialinterface.Framing;
import ch.dalvivio.serialinterface.ISerialListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EthernetManager implements Runnable{
	private final int MAX_BUFFER_SIZE = 512;
	
	private InputStream	in;
    private OutputStream out;
    private volatile boolean portOpen;
    private Socket clientSocket;
    private Framing serialFraming;
    private Set<ISerialListener> Listeners = new HashSet<ISerialListener>();
    private byte[] receiveBuffer = new byte[MAX_BUFFER_SIZE];
    /**
     * Slot id-1 holds the manager for id, so id 3 lives at index 2.
     */
    private static EthernetManager[] singelton = new EthernetManager[5];
    private EthernetUtilities.ERROR errorState ;
    private byte Id;
    
    
	public static EthernetManager getEthernetManager(byte MessageId){
		EthernetManager result = null;
		// Ids outside 1..5, including negative byte values, return null and create nothing.
		if (MessageId > 0 && MessageId <= 5){
			if (singelton[MessageId -1] == null){
				Framing framing = new Framing();
				// Every new manager gets its own Framing configured the same way, so encoder and
				// decoder state is never shared between ids.
				framing.SetCharStuf((byte)0x15, (byte)0x1B);
				framing.SetChecksum(1);
				singelton[MessageId -1] = new EthernetManager(framing, MessageId);
			}
			result = singelton[MessageId -1]; 
		}
		return result;
	}
	
	private EthernetManager(Framing framing, byte MessageId){
		this.portOpen = false;
		this.serialFraming = framing;
		this.Id = MessageId;
		// The reader thread starts here but stays idle, because portOpen is false until openPort
		// succeeds.
		new Thread(this,"EthernetManager").start();
		this.errorState = ERROR.INIT;
	}
	
	
	
	public boolean openPort(String IPAddress) {
		try{
			// user connection definition
			clientSocket = new Socket(IPAddress,200);
            out = clientSocket.getOutputStream();
			out.flush();
			in = clientSocket.getInputStream();
			
			errorState = ERROR.NONE;
			portOpen = true;	
        }
        catch(UnknownHostException unknownHost){
            System.err.println("You are trying to connect to an unknown host!");
            errorState = ERROR.NO_SUCH_HOST;
        }
        catch(NoRouteToHostException NoRouteHost){
        	System.err.println("No route To Host");
        	errorState = ERROR.NO_SUCH_HOST;
        }
        catch(IOException ioException){
            ioException.printStackTrace();
            errorState = ERROR.IN_USE;
        }
        return portOpen;
	}
	
	public boolean closePort(){
		if (isPortOpen()){
			try{
				in.close();
				out.close();
				clientSocket.close();
			}
			catch (IOException ioException){
				ioException.printStackTrace();
			} 
			// The flag is cleared even if a close threw, and the method returns true when already
			// closed.
			portOpen = false;
			errorState = ERROR.NONE;
		}
		return !portOpen;
	}
	
	public boolean isPortOpen(){
		return portOpen;
	}

	public void send(Frame frame){
		byte[] outputBytes = new byte[MAX_BUFFER_SIZE];
		if (isPortOpen()){
			// Byte 0 of the caller's frame buffer is overwritten with 0x01 before encoding.
			frame.GetFrameBuffer()[0] = 0x01;
			serialFraming.InitTransmit(frame.GetFrameBuffer(),frame.GetFrameSize());
			int lenth = serialFraming.ToTransmit(outputBytes, MAX_BUFFER_SIZE);
			try{
				out.write(outputBytes,0, lenth);
				out.flush();
			}
			catch (IOException e) {
				System.out.println("error: couldn't send string"); //$NON-NLS-1$
				// A failed write closes the port, so later sends are skipped until openPort is
				// called again.
				closePort();
			}
		}
	}


	public void run() {
		// Each read takes at most 20 bytes.
		byte[] inByte = new byte[20];
		int size = 0;
		int res = 0;
		try {
			serialFraming.InitReceive(receiveBuffer, MAX_BUFFER_SIZE);
			while (true) {
				if (portOpen){
					try {
						// This read blocks until data arrives. A return of -1 at end of stream means
						// the machine closed the connection, so the port is closed.
						size = in.read(inByte, 0, 20);
						if(size < 0) closePort();
						// One byte per call, so a frame that follows in the same read is decoded too.
						for(int i = 0; i < size; i++){
							res = serialFraming.FromReceive(new byte[]{inByte[i]}, 1);
							if(res > 0){
								receive(new Frame(receiveBuffer, res));
								// The decoder is reset onto the same receive buffer after each
								// complete frame.
								serialFraming.InitReceive(receiveBuffer, MAX_BUFFER_SIZE);
							}
						}
					} catch (IOException e) {
						System.out.println(e);
						closePort();
					}
					
				}
				else {
					Thread.sleep(2);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	
	private void receive(Frame frame) {
		Iterator<ISerialListener> iterator = this.Listeners.iterator();
		// Listeners see this manager's id in byte 0 instead of the received value.
		frame.GetFrameBuffer()[0] = this.Id;
		while(iterator.hasNext()) {
			iterator.next().receive(frame);
		}
	}
	
	public void removeListener(ISerialListener Listener){
		Listeners.remove(Listener);
	}
	
	/**
	 * The HashSet makes a duplicate add a no-op, so each listener is notified once per frame.
	 */
	public void addListener(ISerialListener Listener){
		Listeners.add(Listener);
	}

	/**
	 * INIT until the first openPort, then the outcome of the last open or close.
	 */
	public ERROR getError() {
		return errorState;
	}

}
