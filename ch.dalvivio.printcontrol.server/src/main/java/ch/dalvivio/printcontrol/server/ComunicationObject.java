package ch.dalvivio.printcontrol.server;

import ch.dalvivio.serialinterface.Frame;

import java.util.concurrent.Semaphore;

/**
 * Dies ist die Schnittstelle zum CommunicationManager. Einfach eine
 * Instanz auf den CommunicationManager holen und schon kann gesendet
 * werden.
 */
public class ComunicationObject {

	/**
	 * Request and reply each hold one address byte plus up to 511 payload bytes.
	 */
	private static final int BUFFERSIZE = 512;
	/**
	 * Bin ueber eine Instanz an den CommunicationManager gebunden.
	 */
	private CommunicationManager m;
	
	private byte[] requestBuffer = new byte[BUFFERSIZE];
	
	private int requestSize;
	
	private byte[] anserBuffer = new byte[BUFFERSIZE];
	
	private int anserSize;
	
	private Semaphore semaphore = new Semaphore(0);
	
	/**
	 * Erzeuge ein neues Objekt 
	 * @param addres	Die Adresse des Gerätes (1..n) fuer die Rechen
	 * 					aufgabe
	 */
	public ComunicationObject(byte addres){
		m = CommunicationManager.getManager();
		// Byte 0 of the request always carries the device address; payload starts at index 1.
		requestBuffer[0] = addres;
		
	}
	
	@Override
	public ComunicationObject clone(){
		// Copies only the address; request and reply data are not carried over.
		return new ComunicationObject(requestBuffer[0]);
	}
	
	/**
	 * Fuege dem Rechenobjekt die Daten zu
	 * @param buf		Rechenaufgabe zum senden
	 * @param size		Groesse der Rechenaufgabe
	 */
	public void setRequest(byte[] buf,int size){
		int y = 0;
		// Payload is cut to 511 bytes so that it plus the address byte fits; e.g. size 600 sends
		// 511 bytes, requestSize 512.
		if (size < BUFFERSIZE) y = size;
		else  y = BUFFERSIZE -1;
		
		for(int i = 0; i < y ; i++)
			requestBuffer[i+1] = buf[i];
		requestSize = y + 1; 
	}
	
	/**
	 * Erstelle ein Frameobjekt aus dem byte[] die angehaengt wurden.
	 * @return 	ein gueltiges frameobjekt fuer den Versand
	 */
	public Frame getRequestFrame(){
		return new Frame(requestBuffer,requestSize);
	}
	
	/**
	 * Uebergib dem Kommunikationsmanager den empfangenen Frame.
	 * Es wird noch eine kurze Pruefung gemacht ob die DAten
	 * ueberhaupt weiter verarbeitet werden koennen.
	 * @param f 	Eingehender Frame, entweder eine Antwort
	 * 				oder null, wenn ein Timeout zustande kam
	 */
	public void setAnserFrame(Frame f){
		anserSize = 0;
		// Frames of one byte or less, or longer than the buffer, are treated like a timeout and
		// leave anserSize 0.
		if (f != null && f.GetFrameSize() > 1 && f.GetFrameSize() <= BUFFERSIZE){
			for(int i = 0; i < f.GetFrameSize(); i++)
				anserBuffer[i] = f.GetFrameBuffer()[i];
			anserSize = f.GetFrameSize();
		}
		// Released in every case so Prozess never blocks forever once the manager handles the
		// request.
		semaphore.release();
	}
	
	/**
	 * Liefere den empfangenen OK frame zurück.
	 * @return	Antwort vom Gerät das dieses Kommunikationsobjekt repierentiert
	 * 			null wenn etwas nicht ok war
	 */
	public byte[] getAnser(){
		byte []result = null;
		if (anserSize > 1 && anserSize <= BUFFERSIZE){
			// Strips the leading address byte; e.g. a 5-byte reply gives 4 bytes. Returns null on
			// timeout or an invalid frame.
			result = new byte[anserSize -1];
			for (int i = 0 ; i < anserSize-1 ; i++)
				result[i] = anserBuffer[i+1];
		}
		return result;
	}
	
	/**
	 * Suche die Addresse wo der Frame gesendet werden soll. 
	 * @return	Addresse des Geräts
	 */
	public byte getAddres(){
		return requestBuffer[0];
	}
	/**
	 * Suche die Addresse wo der Inhalt empfangen wurde. 
	 * @return	Addresse des Geräts
	 */
	public byte getAnserAddres(){
		return anserBuffer[0];
	}
	/**
	 * Setzte des Addresse die noetig ist damit das frame Verarbeitet
	 * wird.
	 * @param addres	Addresse fuer das Gerät
	 */
	public void setAddres(byte addres){
		requestBuffer[0] = addres;
	}
	/**
	 * Informationen ob der Port offen ist. Nur wenn der Port
	 * geoeffnet wurde kann der Frame verschickt werden
	 * @return	true	wenn der Port geoeffnet werden konnte
	 * 			false	wenn der Port nicht geoeffnet werden konnte
	 */
	public boolean isPortOpen(){
		return m.isPortOpen();
	}
	/**
	 * Frage beim CommunicationManager nach, ob die Uebertragung
	 * ueber die Ethernet-Schnittstelle laeuft.
	 * @return		true	wenn die Ethernet-Schnittstelle benutzt wird
	 * 				false	wenn die serielle Schnittstelle benutzt wird
	 */
	public boolean blockTransfer(){
		return m.blockTransfer();
	}

	/**
	 * Dies ist die Hauptfunktion des ComunicationObjectes.
	 * Das Objekt uebergibt sich dem CommunicationManager und wartet,
	 * bis die Rechenaufgabe an das Geraet verschickt wurde. Wenn kein
	 * Timeout zustande kommt, bekommt das Objekt einen Frame zurück.
	 * Dieser Frame wird mit setAnserFrame(...) bearbeitet.
	 * @throws InterruptedException	Wenn das Warten unterbrochen wird.
	 */
	public void Prozess() throws InterruptedException{
		if (m != null){
			m.Process(this);
			// Blocks until the manager thread sets an answer; one release per call, so an object
			// should not be queued twice at once.
			semaphore.acquire();
		}
	}
}
