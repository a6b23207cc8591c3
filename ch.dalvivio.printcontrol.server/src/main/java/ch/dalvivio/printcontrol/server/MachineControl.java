/*
 * Finds the machines on the shared port and keeps their states current. A singleton starts one
 * background thread that waits for StartWork, opens the port through CommunicationManager, probes
 * each address with function 1 and creates one MachineAccess per machine that answers. It then
 * polls the found machines in turn, one every 2 seconds, until StopWork or StartWork ends the
 * poll. At that point it aborts running transfers, sends EXIT to every machine and closes the
 * port. Search progress and state changes go to the IMachineControlListener objects.
 */
package ch.dalvivio.printcontrol.server;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class MachineControl implements Runnable {

	//
	// Class variable
	//
	public final static int MAX_MACHINES = 10;
	public static enum STATE {STOP, SEARCH, RUN, STOPPING};

	private static MachineControl singelton = null;

	//
	// Instance variable
	//
	private boolean scanRunning = false;
	private boolean stateUpdateRunning = false;
	private CommunicationManager m;
	/**
	 * Copy-on-write, so other threads can iterate the list while the scan thread rebuilds it. It
	 * is cleared at the start of every scan.
	 */
	private List<MachineAccess> machines = new CopyOnWriteArrayList<MachineAccess>();
	private STATE state;
	private Set<IMachineControlListener> Listeners = new CopyOnWriteArraySet<IMachineControlListener>();
	private int MaxMachine = 1;


	/**
	 *  Singelton accessor
	 * @return the machine main control object 
	 */
	public static MachineControl getMachineMainControl(){
		// Creates the instance and its thread on the first call.
		if(singelton == null)
			singelton = new MachineControl();
		return singelton;
	}

	//
	// Constructor
	//
	private MachineControl(){
		m = CommunicationManager.getManager();
		machines.clear();
		state = STATE.STOP;
		
		
		new Thread(this, "MachineControl").start();
	}


	//
	// communication functions
	//
	public void run() {

		int NbrOfMachines = 0;
		int id = 0, sleepTime;
		byte[] request = new byte[1],
		answer;
		ComunicationObject co;
		MachineAccess ma;

		// set the function id
		request[0] = 1;

		try {

			while(true){
				sleepTime = 2000;
				// StartWork sets scanRunning and it is cleared after the probe, so each StartWork
				// causes one search.
				if(scanRunning){
					changeState(STATE.SEARCH);
					searchProgress(0, Messages.getString("MachineControl.TryToOpenThePort"), false);

					machines.clear();
					m.openPort();
					// Waits until the port opens or CommunicationManager reports an error, then
					// 500 ms more before the first probe.
					while(m.isPortOpen() == false && (m.getError() == Utilities.CommunicationERROR.NONE))
						Thread.sleep(100);
					Thread.sleep(500);

					if(m.isPortOpen() == true){
						MaxMachine = m.getMaxMachine();
						// The address count from the manager is capped at MAX_MACHINES; addresses
						// 1 to MaxMachine are probed in turn.
						if(MaxMachine > MAX_MACHINES)
							MaxMachine = MAX_MACHINES;
						// Test all machine addresses
						co = new ComunicationObject((byte)1);
						co.setRequest(request, request.length);
						for(int i = 1; i <= MaxMachine; i++){
							searchProgress(i*100/MaxMachine, Messages.getString("MachineControl.SearchMaschineId") + i, false);
							co.setAddres((byte)i);
							co.Prozess();
							//test the answer
							answer = co.getAnser();
							// A machine counts as found only when it answers with at least five
							// bytes from the probed address. Its MachineAccess gets its own clone
							// of the probe object, set to that address.
							if((answer != null) && (answer.length >= 5) && (co.getAnserAddres() == i)){
								//add the open communication to the machine list
								ma = new MachineAccess(co.clone());
								ma.setComVersion(answer[2]);
								ma.setFamilyType(answer[3]);
								ma.setSubType(answer[4]);
								if(answer.length >= 7){
									// Bytes 5 and 6 give the application count high byte first, so
									// 1 and 44 give 256 | 44 = 300. Shorter answers default to
									// 100.
									ma.setMaxNbrOfApplication(answer[5]*256|(answer[6]&0xff));
								}else
									ma.setMaxNbrOfApplication(100);
								machines.add(ma);
							}					
						}
						scanRunning = false;

						NbrOfMachines = machines.size();
						if(NbrOfMachines > 0){
							changeState(STATE.RUN);
							id = 0;
							stateUpdateRunning = true;
							// Round-robin status poll of one machine per 2-second step, so with
							// three machines each is polled every 6 seconds. A missing answer sets
							// NO_COMMUNICATION; otherwise byte 1 gives the state.
							while(stateUpdateRunning && m.isPortOpen()){							
								//compose request
								ma = machines.get(id);
								co = ma.getNewComunicationOpject();
								co.setRequest(request, request.length);
								co.Prozess();							
								answer = co.getAnser();
								if(answer != null){
									if(answer.length >= 5){
										ma.setState(Utilities.convertByteToState(answer[1]));
									}
								}else{
									ma.setState(MachineAccess.STATE.NO_COMMUNICATION);
								}

								// next machine id
								id++;
								if(id >= NbrOfMachines)	id = 0;		

								//Timeout
								changeState(STATE.RUN);
								Thread.sleep(sleepTime);
							}
							// Before the port closes, running transfers are aborted and the loop
							// waits in 100 ms steps until none is running. EXIT then closes each
							// machine's views.
							changeState(STATE.STOPPING);	
							while(isTransferRunning()){
								for(Iterator<MachineAccess> iterator = machines.iterator();iterator.hasNext();){
									ma = iterator.next();
									if(ma.isTransferRunning()) 
										ma.abortTransfer();
								}
								Thread.sleep(100);
							}
							for(Iterator<MachineAccess> iterator = machines.iterator();iterator.hasNext();)
									iterator.next().setState(MachineAccess.STATE.EXIT);
						}
						m.closePort();
					}else{
						// On a failed open, the error is shown as the end of the search for 3
						// seconds before the state returns to STOP.
						scanRunning = false;
						if(m.getError() == Utilities.CommunicationERROR.IN_USE)
							searchProgress(100, Messages.getString("MachineControl.PortIsUsed"), true);	
						else if( m.getError() == Utilities.CommunicationERROR.INIT)
							searchProgress(100, Messages.getString("MachineControl.PortInitFaild"), true);	
						else if( m.getError() == Utilities.CommunicationERROR.NO_SUCH_PORT)
							searchProgress(100, Messages.getString("MachineControl.DidNotFindPort"), true);
						else if( m.getError() == Utilities.CommunicationERROR.NO_SUCH_HOST)
							searchProgress(100, Messages.getString("MachineControl.DidNotFindHost"), true);
						else
							searchProgress(100, Messages.getString("MachineControl.CanNotOpenPort"), true);

						Thread.sleep(3000); // show Error in srearch view for 3 seconds
					}
					changeState(STATE.STOP);	
					
				}else{
					Thread.sleep(100);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	
	//
	// getters and setters
	//
	public void StartWork(){
		// Also clears stateUpdateRunning, so a running poll ends, the port is closed and the next
		// pass scans again.
		scanRunning = true;
		stateUpdateRunning = false;
	}
	
	public boolean StopWork(boolean force){
		boolean result = false;
		
		// Refuses while any machine is transferring unless force is true. When it succeeds, the
		// worker thread stops the poll and aborts any transfers itself.
		if((isTransferRunning() == false) || (force == true)){
			scanRunning = false;
			stateUpdateRunning = false;
			result = true;
		}
		return result;
	}
	
	public boolean isWoking(){
		boolean result = false;
		if(stateUpdateRunning || scanRunning) result = true;
		return result;
	}
	
	public boolean isTransferRunning(){
		boolean result = false;
		for(Iterator<MachineAccess> iterator = machines.iterator();iterator.hasNext();){
			if(iterator.next().isTransferRunning()) result = true;
		}
		return result;
	}
	public MachineAccess GetMachineAccess(int i){
		MachineAccess ma = null;
		// Returns null during a scan and for an index past the list; GetMachineAccessSize likewise
		// reports 0 while scanning.
		if((scanRunning == false) && (machines.size() > i))
			ma = machines.get(i);
		return ma;
	}
	public int GetMachineAccessSize(){
		int result = 0;
		if(scanRunning == false)
			result = machines.size();
		return result;
	}
	//
	// Listeners
	//
	private void changeState(STATE s){
		state = s;
		for(Iterator<IMachineControlListener> iterator = Listeners.iterator();iterator.hasNext();)
			iterator.next().changeState(state);
	}
	private void searchProgress(int percent, String text, boolean error){
		for(Iterator<IMachineControlListener> iterator = Listeners.iterator();iterator.hasNext();)
			iterator.next().searchProgress(percent, text, error);
	}
		
	public void removeChangeListener(IMachineControlListener viewer){
		Listeners.remove(viewer);
	}
	public void addChangeListener(IMachineControlListener viewer){
		Listeners.add(viewer);
	}
}
