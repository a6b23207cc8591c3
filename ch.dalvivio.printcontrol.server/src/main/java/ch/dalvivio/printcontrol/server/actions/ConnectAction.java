/*
 * Workbench action that starts or stops work on the shared MachineControl and keeps its icon and
 * label in step with that state. init gets the control and registers a listener. State callbacks
 * may arrive on any thread, so the listener posts the label change to the display thread. dispose
 * removes the listener again. selectionChanged stores the IAction that the listener later updates,
 * and run toggles the work directly.
 */
package ch.dalvivio.printcontrol.server.actions;

import ch.dalvivio.printcontrol.server.Activator;
import ch.dalvivio.printcontrol.server.IMachineControlListener;
import ch.dalvivio.printcontrol.server.MachineControl;
import ch.dalvivio.printcontrol.server.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class ConnectAction implements IWorkbenchWindowActionDelegate{
	
	private MachineControl control = null;
	private IWorkbenchWindow window;
	private IMachineControlListener listener = null;
	/**
	 * Stays null until selectionChanged first runs, so state changes before then update no label.
	 */
	private IAction action = null;
	
	
	public ConnectAction() {
		super();
	}
	
	@Override
	public void dispose() {
		if((listener!=null)&&(control!=null)){
			control.removeChangeListener(listener);
		}
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
		
		control = MachineControl.getMachineMainControl();
		listener=new IMachineControlListener() {

			@Override
			public void changeState(MachineControl.STATE newState) {
				final Display display = PlatformUI.getWorkbench().getDisplay();
				  if (!display.isDisposed()){  // Wenn der GUI Thread noch laeuft.
					  display.asyncExec(new Runnable() {   // Mach das was folgt im GUI-Thread!
						
						@Override
						public void run() {
							if(action!=null){
								// When not working, the action offers to connect, because a click
								// would start work. When working, it offers to disconnect.
								if(!control.isWoking()){
									action.setImageDescriptor(Activator.getImageDescriptor("/icons/unconnect.gif"));
									action.setText(Messages.getString("ConnectAction.Connect"));
								}else{
									action.setImageDescriptor(Activator.getImageDescriptor("/icons/connect.gif"));
									action.setText(Messages.getString("ConnectAction.Disconnect"));
								}
							}
						}
					});
				}
			}

			@Override
			public void searchProgress(int percent, String text, boolean error) {
			}
		};
		control.addChangeListener(listener);
	}
	
	@Override
	public void run(IAction action) {
		if(control!=null){
			if(control.isWoking()){
				// When StopWork(false) returns false, work goes on and the label keeps showing
				// disconnect. An error dialog then reports that a transfer is running.
				if(control.StopWork(false)){
					action.setImageDescriptor(Activator.getImageDescriptor("/icons/unconnect.gif"));
					action.setText(Messages.getString("ConnectAction.Connect"));
				}else{
					MessageDialog.openError(window.getShell(), Messages.getString("Error"), Messages.getString("ConnectAction.TransferRunning"));
				}
			}else{
				// The label switches at once instead of waiting for the listener. The listener
				// sets the same values when the state change arrives.
				control.StartWork();
				action.setImageDescriptor(Activator.getImageDescriptor("/icons/connect.gif"));
				action.setText(Messages.getString("ConnectAction.Disconnect"));
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		this.action = action;
		if(!control.isWoking()){
			action.setImageDescriptor(Activator.getImageDescriptor("/icons/unconnect.gif"));
			action.setText(Messages.getString("ConnectAction.Connect"));
		}else{
			action.setImageDescriptor(Activator.getImageDescriptor("/icons/connect.gif"));
			action.setText(Messages.getString("ConnectAction.Disconnect"));
		}
	}

}
