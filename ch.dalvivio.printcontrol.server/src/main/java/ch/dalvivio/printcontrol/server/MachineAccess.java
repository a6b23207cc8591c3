/*
 * Drives the transfer of application parameter sets between one machine and the data store
 * inherited from DataAccess. The constructor starts a worker thread that polls the rm and wm flags
 * every 100 ms. readFromMachine and writeToMachine only set those flags; the worker then runs a
 * full read or write of every application slot through the ComunicationObject given at
 * construction. Each transfer is a sequence of small request frames built by the private protocol
 * helpers, sent with setRequest and Prozess and checked with getAnser. Progress, completion,
 * errors and state changes reach the registered IMachineAccessListener objects, and abortTransfer
 * lets another thread stop a running transfer between requests.
 */
package ch.dalvivio.printcontrol.server;

import ch.dalvivio.printcontrol.data.Application;
import ch.dalvivio.printcontrol.data.Parameter;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class MachineAccess extends DataAccess implements Runnable {
	public static enum STATE {EXIT, NO_COMMUNICATION, INIT, STOP, RUN, ERROR, EMERGENCY_STOP};
	private final int MAX_TRY_TO_WRITE_APPLICATION_TO_NVRAM = 10; // How many times does the application try to write to the NV memory
	private ComunicationObject comObj;
	private STATE state;
	protected Set<IMachineAccessListener> machineListeners = new CopyOnWriteArraySet<IMachineAccessListener>();
	private volatile boolean rm, wm;   // read from machine, write to machine
	/**
	 * Set from other threads by abortTransfer and checked between requests. The worker clears it
	 * at the start of each new job, so an abort only affects the transfer that is running.
	 */
	private volatile boolean stopTransfer;
	private volatile boolean isTransferRunning = false;
	private boolean isConnect = true;
	/**
	 * Application slot 0 is only read or written while this is true.
	 */
	private boolean currentApplicationEn = false; // current application enable
	
	public MachineAccess(ComunicationObject co) {	
		comObj = co;
		new Thread(this, "MachineAccess: " + co.getAddres()).start();
	}
	
	/**
	 * Called by the polling thread of MachineControl. EXIT closes the listeners' views and
	 * NO_COMMUNICATION marks the link as down. Any other state arriving after a down link calls
	 * Connection so listeners reload the data view; a repeated normal state is only stored.
	 */
	public void setState(STATE s){
		state = s;
		if(state == STATE.EXIT)
			noConnection();
		else if(state == STATE.NO_COMMUNICATION)
			isConnect = false;
		else if(isConnect == false)
			Connection();
	}
	
	/**
	 * Used by the status polling in MachineControl, which sends each request through its own clone
	 * instead of the object this worker thread uses for transfers.
	 */
	public ComunicationObject getNewComunicationOpject(){
		return comObj.clone();
	}
	
	public STATE getState(){
		return state;
	}
	
	public boolean isTransferRunning(){
		return isTransferRunning;
	}
	public boolean isConnect(){
		return isConnect;
	}
	
	/**
	 * Only sets a flag; the worker thread polls it every 100 ms and clears it when the read
	 * starts, whether the read then succeeds or fails.
	 */
	public void readFromMachine(){
		rm = true;
	}
	
	/**
	 * Flag only, handled like readFromMachine. When both flags are set before the worker wakes,
	 * the read runs first and the write follows it.
	 */
	public void writeToMachine(){
		wm = true;
	}
	
	public boolean isEmpty(){
		return data.isEmpty();
	}
	
	//
	// Communication functionality functions
	//
	private boolean testApplication(ComunicationObject co, int id) throws InterruptedException{
		// Asks whether application id exists (function 1) and returns true when the answer echoes
		// the id. Byte 0 is 4, byte 1 the function and byte 2 the low byte of id; byte 3, the high
		// byte, is sent only for ids of 255 and above. For example, id 300 sends 4,1,44,1 while id
		// 12 sends just 4,1,12.
		boolean result = false;
		byte[] sbuf = new byte[4];

		// set the comunication
		sbuf[0] = 4; // Lenght
		sbuf[1] = 1; // Test FunctionId
		sbuf[2] = (byte) id;
		if(id >= 255){
			sbuf[3] = (byte) (id/256); // High value
			co.setRequest(sbuf, 4);
		}else
			co.setRequest(sbuf, 3);
		co.Prozess();
		byte[] rbuf = co.getAnser();
		if(rbuf != null){
			// An answer of four or more bytes must match both id bytes, so for an id below 256
			// byte 3 must be 0. A three-byte answer only needs the low byte to match, and a
			// shorter or missing answer counts as failure.
			if(rbuf.length >= 4){
				boolean ida = rbuf[2] == ((byte)id);
				boolean idh =  rbuf[3] == (id/256);
				if(ida & idh) result = true;
			}else if(rbuf.length >= 3){
				boolean ida = rbuf[2] == ((byte)id);
				if(ida) result = true;
			}
		}
		return result;
	}
	
	/**
	 * Same frame and answer check as testApplication, using function 2. It must succeed before the
	 * parameter walk of readApplicationFromMachine or blockreadApplicationFromMachine starts.
	 */
	private boolean readApplication(ComunicationObject co, int id) throws InterruptedException{
		boolean result = false;
		byte[] sbuf = new byte[4];

		// set the comunication
		sbuf[0] = 4; // Lenght
		sbuf[1] = 2; // Read FunctionId
		sbuf[2] = (byte) id;
		if(id >= 255){
			sbuf[3] = (byte) (id/256); // High value
			co.setRequest(sbuf, 4);
		}else
			co.setRequest(sbuf, 3);
		co.Prozess();
		byte[] rbuf = co.getAnser();
		if(rbuf != null){
			if(rbuf.length >= 4){
				boolean ida = rbuf[2] == ((byte)id);
				boolean idh =  rbuf[3] == (id/256);
				if(ida & idh) result = true;
			}else if(rbuf.length >= 3){
				boolean ida = rbuf[2] == ((byte)id);
				if(ida) result = true;
			}
		}
		return result;
	}
	
	/**
	 * Sends the function 3 frame after all parameters of an application, so the machine stores it
	 * in NV memory. The request is set once, and Prozess is repeated up to
	 * MAX_TRY_TO_WRITE_APPLICATION_TO_NVRAM times until an answer echoes the id.
	 */
	private boolean writeApplication(ComunicationObject co, int id) throws InterruptedException{
		boolean result = false;
		int trys = MAX_TRY_TO_WRITE_APPLICATION_TO_NVRAM;
		byte[] sbuf = new byte[4];

		// set the comunication
		sbuf[0] = 4; // Lenght
		sbuf[1] = 3; // Write FunctionId
		sbuf[2] = (byte) id;
		if(id >= 255){
			sbuf[3] = (byte) (id/256); // High value
			co.setRequest(sbuf, 4);
		}else
			co.setRequest(sbuf, 3);
		// request
		while((trys > 0) && !result){
			co.Prozess();
			byte[] rbuf = co.getAnser();
			if(rbuf != null){
				if(rbuf.length >= 4){
					boolean ida = rbuf[2] == ((byte)id);
					boolean idh =  rbuf[3] == (id/256);
					if(ida & idh) result = true;
				}else if(rbuf.length >= 3){
					boolean ida = rbuf[2] == ((byte)id);
					if(ida) result = true;
				}
			}
			trys--;
		}
		return result;
	}
	
	/**
	 * Removes application id with function 4, using the same frame, retry limit and echo check as
	 * writeApplication.
	 */
	private boolean delApplication(ComunicationObject co, int id) throws InterruptedException{
		boolean result = false;
		int trys = MAX_TRY_TO_WRITE_APPLICATION_TO_NVRAM;
		byte[] sbuf = new byte[4];

		// set the comunication
		sbuf[0] = 4; // Lenght
		sbuf[1] = 4; // Delete FunctionId
		sbuf[2] = (byte) id;
		if(id >= 255){
			sbuf[3] = (byte) (id/256); // High value
			co.setRequest(sbuf, 4);
		}else
			co.setRequest(sbuf, 3);
		// request
		while((trys > 0) && !result){
			co.Prozess();
			byte[] rbuf = co.getAnser();
			if(rbuf != null){
				if(rbuf.length >= 4){
					boolean ida = rbuf[2] == ((byte)id);
					boolean idh =  rbuf[3] == (id/256);
					if(ida & idh) result = true;
				}else if(rbuf.length >= 3){
					boolean ida = rbuf[2] == ((byte)id);
					if(ida) result = true;
				}
			}
			trys--;
		}
		return result;
	}
	
	/**
	 * Sends function 5 with a zero argument and succeeds only when answer byte 2 is 0. Both write
	 * paths call it before sending any parameter and give up if it fails.
	 */
	private boolean defaultApplication(ComunicationObject co) throws InterruptedException{
		boolean result = false;
		byte[] sbuf = new byte[3];

		// set the comunication
		sbuf[0] = 4; // Lenght
		sbuf[1] = 5; // Default FunctionId
		sbuf[2] = 0;
		co.setRequest(sbuf, 3);
		// request
		co.Prozess();
		byte[] rbuf = co.getAnser();
		if(rbuf != null){
			if(rbuf.length >= 3){
				boolean id = rbuf[2] == 0;
				if(id) result = true;
			}
		}
		return result;
	}
	
	/**
	 * Function 6 asks the machine to copy all applications to flash. Any answer of three or more
	 * bytes counts as success; its content is not checked.
	 */
	private boolean WriteAllToFlash(ComunicationObject co) throws InterruptedException{
		boolean result = false;
		byte[] sbuf = new byte[3];

		// set the comunication
		sbuf[0] = 4; // Lenght
		sbuf[1] = 6; // WriteAllApplicationToFlash FunctionId
		sbuf[2] = 0;
		co.setRequest(sbuf, 3);
		// request
		co.Prozess();
		byte[] rbuf = co.getAnser();
		if(rbuf != null){
			if(rbuf.length >= 3){
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Reads one application parameter by parameter with function 2, addressed by the three-level
	 * index id1, id2, id3. Returns null when the open request fails, when an answer is missing, or
	 * when the transfer was aborted.
	 */
	private Application readApplicationFromMachine(ComunicationObject co, int id) throws InterruptedException{
		Application result = null;
		byte[] buf;
		byte[] buffer = new byte[4];
		byte id1 = 0, id2 = 0, id3 = 0;
		boolean end1 = false, end2 = false, end3 = false;

		if(readApplication(co, id) == true){
			result = new Application();
			while(!(end1 && end2 && end3) && !stopTransfer){
				// set the com buffer
				buffer[0] = 2; // 2 = Read
				buffer[1] = id1;
				buffer[2] = id2;
				buffer[3] = id3;
				co.setRequest(buffer, 4);				
				co.Prozess();
				// convert the parameter
				buf = co.getAnser();
				if(buf != null){
					Parameter p = Utilities.convertByteArrayToParameter(buf);
					// A found parameter resets the miss flags, and the walk moves to the next id3.
					// Misses set end3, then end2, then end1. For example, after (0,0,5) is found
					// and (0,0,6) is empty, the walk goes to (0,1,0); if that is empty too it
					// jumps to (1,0,0), and a third miss in a row ends the loop.
					if(p != null){				
						result.addParameter(p);
						end1 = false; end2 = false; end3 = false;
					}else{
						if(!end3) end3 = true;
						else if(!end2) end2 = true;
						else end1 = true;
					}
					if(!end1)
						if(end2){ id1++; id2 = 0; id3 = 0;}
							else if(end3) { id2++; id3 = 0;}
								else id3++;
				}else{
					result = null; // without an answer the read data is not valid
					end1 = true; end2 = true; end3 = true;
				}
			}
		}
		// An abort also discards whatever was collected before it.
		if(stopTransfer) result = null;
		return result;
	}
	
	/**
	 * Block variant: each request (function 5, id1, id2) returns a group of parameters, which are
	 * parsed with rising id3 until convertBlockByteArrayToParameter returns null. Null results
	 * follow the same rules as readApplicationFromMachine.
	 */
	private Application blockreadApplicationFromMachine(ComunicationObject co, int id) throws InterruptedException{
		Application result = null;
		byte[] buf;
		byte[] buffer = new byte[4];
		byte id1 = 0, id2 = 0, id3;
		boolean end = false, end3;

		if(readApplication(co, id) == true){
			result = new Application();
			while(!end && !stopTransfer){
				// set the com buffer
				buffer[0] = 5; // 5 = blockread
				buffer[1] = id1;
				buffer[2] = id2;
				co.setRequest(buffer, 3);				
				co.Prozess();
				// convert the parameter
				buf = co.getAnser();
				if(buf != null){
					id3 = 0;
					do{
						end3 = true;
						Parameter p = Utilities.convertBlockByteArrayToParameter(buf, id3);
						if(p != null){
							end3 = false;
							result.addParameter(p);
							id3++;
						}
					}while(!end3);
					// A non-empty block moves to the next id2. An empty block after at least one
					// id2 moves to the next id1, and an empty block at id2 0 ends the read. For
					// example: (0,0) and (0,1) full, (0,2) empty, (1,0) full, (1,1) empty, (2,0)
					// empty, done.
					if(id3 > 0) id2++;					
					else if(id2 > 0) { id1++; id2 = 0;}
					else end = true;
				}else{
					result = null; // without an answer the read data is not valid
					end = true;
				}
			}
		}
		if(stopTransfer) result = null;
		return result;
	}

	/**
	 * Clears the data store, then fills slots 0 to getMaxNbrOfApplication inclusive. The first
	 * failed read or an abort stops the loop and leaves only the slots read so far. Success ends
	 * in Connection; failure ends in TransferError, with a message chosen by whether the user
	 * aborted.
	 */
	private boolean readAllApplicationFromMachine(ComunicationObject co) throws InterruptedException{
		boolean result = true;
		Application a = null;

		data.clear();
		for(int i = 0; i <= data.getMaxNbrOfApplication(); i++){			
			// Progress is i as a share of the slot count, so slot 25 of 100 reports 25 percent.
			// Calling transfer also sets isConnect.
			transfer(100*i/data.getMaxNbrOfApplication(), Messages.getString("MachineAccess.Applicatiom") + i, true);
			if(i == 0){
				if(currentApplicationEn == true){
					if(co.blockTransfer())
						a = blockreadApplicationFromMachine(co, 0);
					else 
						a = readApplicationFromMachine(co, 0);
					if(a != null)
						data.addApplication(0, a);
					else {result = false; break;}
				}
			}else{
				// Slots above 0 are read only when testApplication reports they exist. Absent
				// slots stay empty and do not fail the read.
				if(testApplication(co, i)){
					if(co.blockTransfer())
						a = blockreadApplicationFromMachine(co, i);
					else 
						a = readApplicationFromMachine(co, i);
					if(a != null)
						data.addApplication(i, a);
					else {result = false; break;}
				}
			}
			if(stopTransfer){result = false; break;}
		}
		if(!result){
			if(stopTransfer)
				TransferError(Messages.getString("MachineAccess.UserStopByReading"));
			else
				TransferError(Messages.getString("MachineAccess.ComErrorByReading"));
		}else{
			Connection();
		}
		return result;
	}
	
	/**
	 * Sends one request per parameter (function 3): the machine is first reset with
	 * defaultApplication, then each parameter is sent, and finally writeApplication stores the
	 * result. Returns false for a null or empty application, a failed reset, a missing answer or
	 * an abort.
	 */
	private boolean writeApplicationToMachine(ComunicationObject co, Application app, int id) throws InterruptedException{
		boolean result = false, error = false;
		byte[] buffer = null;
		Parameter p = null;
		
		//default application 
		if(defaultApplication(co)){
			if(app == null) return result;
			else {
				List<Parameter> pl =  app.getParameterList();
				if(pl != null && pl.size() > 0){
					for(Iterator<Parameter> iterator = pl.iterator(); iterator.hasNext() && !stopTransfer;) {
						//convert the parameter
						p = iterator.next();
						buffer = Utilities.convertParameterToByteArray((byte) 3, p); //3 - 'Wirte Parameter Function id'
						// Parameters that cannot be converted are skipped without failing the
						// write.
						if(buffer == null) continue;
						//transmit
						co.setRequest(buffer, buffer.length);						
						co.Prozess();
						//test the anser
						if(co.getAnser() == null){
							error = true;
							break;
						}
					}
					//Write application to NV Memory
					if(!stopTransfer && !error){
						// Storing happens only when every parameter got an answer, so a broken
						// transfer does not commit a partial application.
						if(writeApplication(co, id)) result = true;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Same sequence as writeApplicationToMachine, but parameters converted with function 6 are
	 * packed into blocks in a 1000-byte buffer. Consecutive parameters with equal bytes 1 and 2
	 * share a block; a new pair of values sends the previous block first.
	 */
	private boolean blockwriteApplicationToMachine(ComunicationObject co, Application app, int id) throws InterruptedException{
		boolean result = false, error = false;
		byte[] buffer = new byte[1000];
		byte[] tempbuffer  = null;
		Parameter p = null;
		
		//default application 
		if(defaultApplication(co)){
			if(app == null) return result;
			else {
				List<Parameter> pl =  app.getParameterList();
				if(pl != null && pl.size() > 0){
					int index = 0;
					for(Iterator<Parameter> iterator = pl.iterator(); iterator.hasNext() && !stopTransfer;) {
						//convert the parameter
						p = iterator.next();
						tempbuffer = Utilities.convertParameterToByteArray((byte) 6, p);
						if(tempbuffer == null) continue;
						// test the id
						if(index > 0){
							if((buffer[1] != tempbuffer[1]) || (buffer[2] != tempbuffer[2])){
								// finish the prev block
								buffer[index] = 0;
								index++;
								// transmit
								co.setRequest(buffer, index);	
								co.Prozess();
								// test the anser
								if(co.getAnser() == null){
									error = true;
									break;
								}
								index = 0;
							}
						}
						// A new block takes bytes 0 to 2 of its first parameter as its header.
						if(index == 0){
							buffer[0] = tempbuffer[0];
							buffer[1] = tempbuffer[1];
							buffer[2] = tempbuffer[2];
							index = 3;
						}
						// Byte 3 of each converted parameter is dropped and bytes 4 onward are
						// appended; when byte 4 is 3, a zero byte follows the data. Every block is
						// closed with one more zero byte before sending.
						int i = 4;
						byte DataType = tempbuffer[i];
						for(; i < tempbuffer.length; i++){
							buffer[index] = tempbuffer[i];
							index++;
						}
						if(DataType == 3){
							buffer[index] = 0;
							index++;
						}
					}
					// transmit the last part
					if(index > 0){
						// No change of bytes 1 and 2 follows the last block, so it is closed and
						// sent here.
						buffer[index] = 0;
						index++;
						co.setRequest(buffer, index);	
						co.Prozess();
						if(co.getAnser() == null){
							error = true;
						}
						index = 0;
					}
					//Write application to NV Memory
					if(!stopTransfer && !error){
						if(writeApplication(co, id)) result = true;
					}
				}
			}
		}
		return result;
	}
	
	

	/**
	 * Writes slots 0 to getMaxNbrOfApplication, skipping slot 0 unless currentApplicationEn is
	 * set. Slots above 0 without data are deleted on the machine, and the delete result is not
	 * checked. Only a complete run is followed by WriteAllToFlash and Connection; otherwise
	 * TransferError reports an abort or a communication error.
	 */
	private boolean writeAllApplicationToMachine(ComunicationObject co) throws InterruptedException{
		boolean result = true;
		Application a;

		for(int i = 0; i <= data.getMaxNbrOfApplication(); i++){
			if(((i == 0) && (currentApplicationEn == false))){} //do nothing if the current application is disebled
			else{
				transfer(100*i/data.getMaxNbrOfApplication(), Messages.getString("MachineAccess.Applicatiom") + i, false);
				a = data.getApplication(i);			
				if(a != null){
					if(co.blockTransfer()){
						if(!blockwriteApplicationToMachine(co, a, i)){result = false; break;}
					}else if(!writeApplicationToMachine(co, a, i)){result = false; break;}
				}else if(i > 0) delApplication(co, i); 
			}
			if(stopTransfer){result = false; break;}
		}
		if(!result){
			if(stopTransfer)
				TransferError(Messages.getString("MachineAccess.UserStopByWriting"));
			else
				TransferError(Messages.getString("MachineAccess.ComErrorByWritting"));
		}else{
			WriteAllToFlash(co);
			Connection();
		}
		return result;
	}

	
	
	//
	// Prozess functions
	//
	public void run() {
		// The worker sleeps 100 ms while no flag is set. When the port is closed, pending requests
		// are dropped rather than kept for later. isTransferRunning stays true for the whole job,
		// and MachineControl waits on it before stopping. An InterruptedException ends the thread.
		isTransferRunning = false;
		try {

			while(true){
				if(rm || wm){
					stopTransfer = false;
					if(comObj.isPortOpen()){
						isTransferRunning = true;
						if(rm){
							rm = false;
							readAllApplicationFromMachine(comObj);
						}
						if(wm){
							wm = false;
							writeAllApplicationToMachine(comObj);
						}
						isTransferRunning = false;
					}else{
						rm = false;
						wm = false;
					}
				}else Thread.sleep(100);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	
	//
	// Listener functions
	//
	public void addMachineChangeListener(IMachineAccessListener l){
		machineListeners.add(l);
	}
	public void removeMachineChangeListener(IMachineAccessListener l){
		machineListeners.remove(l);
	}
	/**
	 * Reports progress to each listener; direction is true for reading and false for writing. The
	 * listener set is a CopyOnWriteArraySet, so listeners may be added or removed while these
	 * loops iterate.
	 */
	private void transfer(int percent, String txt, boolean direction){
		isConnect = true;
		for(Iterator<IMachineAccessListener> iterator = machineListeners.iterator();iterator.hasNext();)
			iterator.next().transferView(percent, txt, direction);
	}
	private void noConnection(){
		isConnect = false;
		for(Iterator<IMachineAccessListener> iterator = machineListeners.iterator();iterator.hasNext();)
				iterator.next().closeView();
	}
	/**
	 * Marks the link as up, calls DataChanged and asks listeners to show the data view.
	 */
	private void Connection(){
		isConnect = true;
		DataChanged();
		for(Iterator<IMachineAccessListener> iterator = machineListeners.iterator();iterator.hasNext();)
				iterator.next().dataView();
	}
	
	/**
	 * Marks the link as up and calls DataChanged, so listeners show msg over the data kept so far.
	 */
	private void TransferError(String msg){
		isConnect = true;
		DataChanged();
		for(Iterator<IMachineAccessListener> iterator = machineListeners.iterator();iterator.hasNext();)
				iterator.next().transferErrorView(msg);
	}
	
	/**
	 * Only sets stopTransfer. The running transfer notices it between requests and ends with a
	 * user-stop error.
	 */
	public void abortTransfer(){
		stopTransfer = true;
	}
	
	/**
	 * Returns the machine address, or 0 when there is no communication object.
	 */
	public int getCommunicationNumber(){
		int result = 0;
		if(comObj != null) result = comObj.getAddres();
		return result;
	}
}
