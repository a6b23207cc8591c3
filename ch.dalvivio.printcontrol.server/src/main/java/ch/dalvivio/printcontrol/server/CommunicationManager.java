package ch.dalvivio.printcontrol.server;

import ch.dalvivio.printcontrol.server.ethernet.EthernetManager;
import ch.dalvivio.printcontrol.server.ethernet.EthernetUtilities;
import ch.dalvivio.serialinterface.Frame;
import ch.dalvivio.serialinterface.ISerialListener;
import ch.dalvivio.serialinterface.SerialManager;
import ch.dalvivio.serialinterface.SerialUtilities;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;

/**
 * Diese Klasse ueberwacht den physischen Port und leitet die Anfragen und
 * Antworten weiter. Auch hier wurde das Singelton design Pattern benutzt.
 * Die Klasse ist ein Thread und mit den Channels verbunden. Ausserdem nutzt
 * die Klasse die Funktionen vom SerialManager und/oder EthernetManager um mit
 * Geräten kommunizieren zu können. Geräte werde ich die Druckmaschinen benennen.
 *
 */

public class CommunicationManager implements Runnable{

	/**
	 * Konstante fuer die maximale Anzahl versuche
	 */
	private final int MAX_TRY = 3;
	
	/**
	 * Singelton der Klasse
	 */
	private static CommunicationManager singelton; 
	
	/**
	 * Instanz auf den SerialManager
	 */
	private SerialManager serial;
	
	/**
	 * Instanzen auf eine zb. Anzahl Ethernetports
	 */
	private EthernetManager ethernet[] = new EthernetManager[MAX_MACHINES];
	
	
	/**
	 * Einer der Channels die benutzt werden um Anfragen an das Geraet zu senden
	 * und auf eine Antwort zu warten.
	 */
	private Mailbox<ComunicationObject> mailbox = new Mailbox<ComunicationObject>();
	/**
	 * An diese Variable wird der Frame fuer die Antwort zugewiesen
	 */
	private volatile Frame ReceiveFrame;
	
	/**
	 * Diese Variable zeigt an, ob die Ethernet-Schnittstelle statt der
	 * seriellen Schnittstelle benutzt wird
	 */
	private boolean EnEthernet = true;
	
	/**
	 * Obergrenze fuer die Anzahl verbundener Geräte
	 */
	public static final int MAX_MACHINES = 5;
	
	/**
	 * Maximale Anzahl verbundener Geräte
	 */
	public int maxMachines = 1;
	/**
	 * Zeigt an, dass eine neue Antwort empfangen wurde
	 */
	private volatile boolean newReceiveFrame;
	
	
	/**
	 * Ermittle den Manager
	 * @return Singelton 
	 */
	public static CommunicationManager getManager(){
		// Not synchronized: two threads calling this at once before the first instance exists
		// could each build a manager and start two worker threads.
		if (singelton == null)
			singelton = new CommunicationManager();
		return singelton;
	}
	
	/**
	 * Konstrtuktor
	 */
	private CommunicationManager(){
		
		// Die Instanz auf den SerialManager
		serial = SerialManager.getSerialManager();
		/*
		 * und einem listener fuer den empfang gekoppelt. 
		 * Jede empfangene Nachricht wird durch FrameIn verarbeitet.
		 */
		serial.addListener(new ISerialListener() {
			public void receive(Frame frame) {
				FrameIn(frame);
			}
		});
	
		// Managers are fetched for addresses 1..MAX_MACHINES regardless of maxMachines, so
		// ethernet[i-1] is non-null for every slot and closePort can touch all five.
		for(int i = 1;i <= MAX_MACHINES;i++){
			/*
			 * Hole eine Instanz auf den Ehternetmanager und suche sich
			 * den passenden manager
			 */
			ethernet[i-1] = EthernetManager.getEthernetManager((byte)i);
			/*
			 * und einem listener fuer den empfang gekoppelt. 
			 * Jede empfangene Nachricht wird durch FrameIn verarbeitet.
			 */
			ethernet[i-1].addListener(new ISerialListener() {
				public void receive(Frame frame) {
					FrameIn(frame);
				}
			});
		}
		newReceiveFrame = false;
		
		// The worker thread starts inside the constructor, so run() may begin before getManager
		// has stored the instance.
		new Thread(this,"CommunicationManager").start();
	}
	
	/**
	 * Wenn eine neue Nachricht empfangen wird, wird diese hier in
	 * verarbeitet
	 * @param frame 			empfangene Nachricht
	 */
	private void FrameIn(Frame frame){
		// Only the first reply after the flag was cleared is kept; later frames are dropped until
		// run() clears newReceiveFrame for the next request.
		if (!newReceiveFrame){
			ReceiveFrame = frame;
			newReceiveFrame = true;
		}
	}
	
	/**
	 * Clamps maxMachines into 1..MAX_MACHINES as a side effect; e.g. a configured 8 becomes 5 and
	 * 0 becomes 1.
	 */
	public int getMaxMachine(){
		if (maxMachines > MAX_MACHINES) maxMachines = MAX_MACHINES;
		else if (maxMachines < 1) maxMachines = 1;
		return maxMachines;
	}
	
	/**
	 * Funktion fuer einen einfachen status check.
	 * @return true  wenn der port offen ist
	 * 		   false wenn der port geschlossen ist
	 */
	public boolean isPortOpen(){
		boolean result = false;
		if (EnEthernet){
			for(int i = 1;i <= MAX_MACHINES;i++)
				if (ethernet[i-1].isPortOpen()) result = true;
		}else{
			result = serial.isPortOpen();
		}
		return result;
	}
	
	/**
	 * Oeffne den physischen Port und starte die Kommunikation. Einen Port 
	 * kann immer nur von einer Instanz gleichzeitig benutzt werden.
	 * @return true			wenn der Port geoeffnet werden konnte
	 * 		   false		wenn der Port nicht geoeffnet werden konnte
	 */
	public boolean openPort(){
		boolean result = false;
		String port;
		String baudrate;
		
		IPreferencesService service = Platform.getPreferencesService();
		String sMaxMachines = service.getString("ch.dalvivio.printcontrol.server",
												"ch.dalvivio.printcontrol.server.NbrOfMachine",
												"Undef",
												null);
		
		// On an unparsable value such as the default "Undef", maxMachines keeps its previous value
		// (1 at start).
		try{
			maxMachines = Integer.parseInt(sMaxMachines);
		}catch(NumberFormatException e){
			System.out.println("MaxMachines not Ok");
		}
		/*
		 * erhole die Kommunikationsschitstelle
		 */
		String ComType = service.getString("ch.dalvivio.printcontrol.server",
						"ch.dalvivio.printcontrol.server.interface",
						"Undef",
						null);
		
		
		// Any interface value other than exactly "ETHERNET", including a missing setting, selects
		// the serial port.
		if (ComType.equals("ETHERNET")){
			EnEthernet = true;
		}else{
			EnEthernet = false;
		}
		
		if (!EnEthernet){
			port = service.getString("ch.dalvivio.printcontrol.server","ch.dalvivio.printcontrol.server.serialport","COM1",null);
			baudrate = service.getString("ch.dalvivio.printcontrol.server","ch.dalvivio.printcontrol.server.serialbaudrate","57600",null);
			System.out.print("Connect : ");
			System.out.print(port + " ");
			System.out.println(baudrate);
			try{
				int baud = Integer.parseInt(baudrate);
				result = serial.openPort(port, baud);
			}catch(NumberFormatException e){
				System.out.println("Baudrate not Ok");
			}
		}else{
			String IPAddress;
			IPAddress = service.getString("ch.dalvivio.printcontrol.server","ch.dalvivio.printcontrol.server.ip.1","undef",null);
			// Ports are opened in address order; result is true only if every configured port opened.
			result = ethernet[0].openPort(IPAddress);
			// maxMachines is not clamped here; any value above 4 opens all five ports.
			if(maxMachines > 1){
				IPAddress = service.getString("ch.dalvivio.printcontrol.server","ch.dalvivio.printcontrol.server.ip.2","undef",null);
				result &= ethernet[1].openPort(IPAddress);
				if(maxMachines > 2){
					IPAddress = service.getString("ch.dalvivio.printcontrol.server","ch.dalvivio.printcontrol.server.ip.3","undef",null);
					result &= ethernet[2].openPort(IPAddress);
					if(maxMachines > 3){
						IPAddress = service.getString("ch.dalvivio.printcontrol.server","ch.dalvivio.printcontrol.server.ip.4","undef",null);
						result &= ethernet[3].openPort(IPAddress);
						if(maxMachines > 4){
							IPAddress = service.getString("ch.dalvivio.printcontrol.server","ch.dalvivio.printcontrol.server.ip.5","undef",null);
							result &= ethernet[4].openPort(IPAddress);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Schliesse den physischen Port. Der Port kann wieder geoeffnet werden.
	 * @return true			wenn der Port erfolgreich geschlossen ist
	 * 		   false		wenn der Port nicht geschlossen werden konnte
	 */
	public boolean closePort(){
		boolean result;
		if (!EnEthernet) result = serial.closePort();
		else {
			// All five ports are closed even if fewer were opened; only the last close result is
			// returned.
			result = ethernet[0].closePort();
			result = ethernet[1].closePort();
			result = ethernet[2].closePort();
			result = ethernet[3].closePort();
			result = ethernet[4].closePort();
		}
		return result;
	}
	
	/**
	 * Zeigt ob die Uebertragung ueber die Ethernet-Schnittstelle laeuft.
	 * @return true 		wenn die Ethernet-Schnittstelle benutzt wird
	 * 		   false		wenn die serielle Schnittstelle benutzt wird
	 */
	public boolean blockTransfer(){
		return EnEthernet;
	}
	
	/**
	 * Informiere ueber spezielle Fehler.
	 * @return	gib den aktuelen Fehler zurueck.
	 */
	public Utilities.CommunicationERROR getError(){
		Utilities.CommunicationERROR result = Utilities.CommunicationERROR.NONE;
		if (!EnEthernet){
			if (serial.getError() == SerialUtilities.ERROR.IN_USE) result = Utilities.CommunicationERROR.IN_USE;
			else if (serial.getError() == SerialUtilities.ERROR.INIT) result = Utilities.CommunicationERROR.INIT;
			else if (serial.getError() == SerialUtilities.ERROR.NO_SUCH_PORT) result = Utilities.CommunicationERROR.NO_SUCH_PORT;
		}else{
			// In Ethernet mode only the error of the first port (address 1) is reported.
			if (ethernet[0].getError() == EthernetUtilities.ERROR.IN_USE) result = Utilities.CommunicationERROR.IN_USE;
			else if(ethernet[0].getError() == EthernetUtilities.ERROR.INIT) result = Utilities.CommunicationERROR.INIT;
			else if (ethernet[0].getError() == EthernetUtilities.ERROR.NO_SUCH_HOST) result = Utilities.CommunicationERROR.NO_SUCH_HOST;
		}
		return result;
	}
	
	/**
	 * Uebergib ein Kommunikationsojekt. Es wird verwendet um 
	 * eine Rechenaufgabe zu starten und auch um die Antwort zu erhalten.
	 * @param co			Kommunikationsobjekt
	 * @throws InterruptedException
	 */
	public void Process(ComunicationObject co) throws InterruptedException{
		mailbox.put(co);
	}

	/**
	 * Aktive Funktion des Threads. Nimmt die uebergebenen Kommunikationsobjekte
	 * aus der Mailbox und versucht bis zu 3 mal die Anfrage zu senden.
	 */
	public void run() {
		try {
			while(true){
				// Warte bis ein neuer Auftrag in der Mailbox liegt.
				ComunicationObject co;
				co = mailbox.get();
			
				// Loesche den Antwortpuffer
				newReceiveFrame = false;
				int tryCounter = MAX_TRY;
				
				while(!newReceiveFrame && tryCounter > 0){
					if (!EnEthernet){
						serial.flush();
						// Sende Frame und lege es in den Sendepuffer
						serial.send(co.getRequestFrame());
					}else{
						// Addresses outside 1..5 send nothing, so the request times out after
						// MAX_TRY waits and gets a null answer.
						if (co.getAddres() == 1 ){
							if (ethernet[0] != null) 
								ethernet[0].send(co.getRequestFrame());
						}else if(co.getAddres() == 2){
							if (ethernet[1] != null)
								ethernet[1].send(co.getRequestFrame());
						}else if(co.getAddres() == 3){
							if (ethernet[2] != null)
								ethernet[2].send(co.getRequestFrame());
						}else if(co.getAddres() == 4){
							if (ethernet[3] != null)
								ethernet[3].send(co.getRequestFrame());
						}else if(co.getAddres() == 5){
							if (ethernet[4] != null)
								ethernet[4].send(co.getRequestFrame());
						}
					}
					int timerCounter;
					// Warte auf die Antwort oder solange bis der Timer abgelaufen ist
					if (!EnEthernet) timerCounter = 300;
					else timerCounter = 150;
					while((timerCounter > 0) && !newReceiveFrame){
						Thread.sleep(2);
						timerCounter -= 2; 
					}
					// Pruefe ob ein neuer Antwortframe empfangen wurde
					if (newReceiveFrame) co.setAnserFrame(ReceiveFrame);
					else{
						tryCounter--;
						// setAnserFrame is called exactly once per request, either with the reply
						// or with null, which releases the waiting caller.
						if (tryCounter < 1) co.setAnserFrame(null);
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
	}

}
