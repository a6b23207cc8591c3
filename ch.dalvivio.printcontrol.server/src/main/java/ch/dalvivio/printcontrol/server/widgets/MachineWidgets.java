/*
 * Shows one machine as a small clickable tile: a vertical column of a type label, an image and a
 * state label on a tinted composite. The constructor builds the tile with default text and image.
 * Each refresh() call looks the machine up by id in the shared MachineControl and updates the
 * state text, type text and image, or hides the tile when the lookup returns null. Pressing a
 * mouse button anywhere on the tile opens a view instance keyed by the machine id.
 */
package ch.dalvivio.printcontrol.server.widgets;

import ch.dalvivio.printcontrol.server.Activator;
import ch.dalvivio.printcontrol.server.MachineAccess;
import ch.dalvivio.printcontrol.server.MachineAccess.STATE;
import ch.dalvivio.printcontrol.server.MachineControl;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class MachineWidgets {

	private int MachineId;
	private Composite mainComposite;
	private Label  typeLabel;
	private Label  imageLabel;
	private Label stateLable;
	private IWorkbenchWindow window = null;

	private MachineControl machineControl;
	
	/**
	 * One listener is added to the composite and to all three labels, because SWT sends mouse
	 * events to the control under the pointer and not to its parent. Only mouseDown does anything.
	 */
	private MouseListener mouselistener = new MouseListener()
	{
		@Override
		public void mouseDown(MouseEvent e)
		{
			// When no window was passed in, clicks on the tile are ignored.
			if (window!=null)
			{
				try 
				{
					// The machine id becomes the secondary id, so each machine gets its own
					// instance of the view.
					window.getActivePage().showView("ch.dalvivio.printcontrol.server.view.applicationlistview",""+MachineId , IWorkbenchPage.VIEW_ACTIVATE);
				}
				catch (PartInitException ex)
				{
					// A failure to open the view is shown as an error dialog on the window's shell
					// instead of being thrown out of the event handler.
					MessageDialog.openError(window.getShell(), "Error", "Error opening view:" + ex.getMessage());	
				}
			}
		}

		@Override
		public void mouseUp(MouseEvent e) 
		{
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) 
		{
		}
		
	};
	
	public MachineWidgets(Composite parent, int id, IWorkbenchWindow w)
	{
		//get access to the controler behind the views
		MachineId = id;
		window = w;
		// The controller is fetched once through its static accessor, and refresh() goes through
		// it for every lookup.
		machineControl = MachineControl.getMachineMainControl();
	
		mainComposite = new Composite(parent,SWT.NO_REDRAW_RESIZE);
		// The RowData sets the tile's preferred size to 63 by 102 pixels for a RowLayout in the
		// parent.
		mainComposite.setLayoutData(new RowData(63, 102));
		
		//set layout
		RowLayout layout = new RowLayout();
		layout.wrap = false;
		layout.pack = true;
		layout.justify = false;
		// The vertical type with fill set stacks the labels top to bottom and stretches each one
		// to the tile's width.
		layout.type = SWT.VERTICAL;
		layout.fill = true;
		layout.marginLeft = 4;
		layout.marginRight = 4;
		layout.marginTop = 2;
		layout.marginBottom = 2;
		layout.spacing = 2;
		mainComposite.setLayout(layout);
		mainComposite.setBackground(new Color(PlatformUI.getWorkbench().getDisplay(),127,178,127));
		mainComposite.addMouseListener(mouselistener);
		
		//add some labels
		typeLabel = new Label(mainComposite,SWT.CENTER);
		typeLabel.setAlignment(SWT.CENTER);
		typeLabel.setBackground(new Color(PlatformUI.getWorkbench().getDisplay(),127,178,127));
		typeLabel.setText("ML350");
		typeLabel.addMouseListener(mouselistener);
		
		imageLabel = new Label(mainComposite,SWT.CENTER);
		imageLabel.setAlignment(SWT.CENTER);
		// This first image is a placeholder, because setType swaps in a new one and disposes this
		// one.
		imageLabel.setImage(Activator.getImageDescriptor("/icons/ml350-small.gif").createImage());
		imageLabel.addMouseListener(mouselistener);
		
		stateLable = new Label(mainComposite,SWT.CENTER);
		stateLable.setAlignment(SWT.CENTER);
		stateLable.setBackground(new Color(PlatformUI.getWorkbench().getDisplay(),200,200,200));
		stateLable.setText("STOP");
		stateLable.addMouseListener(mouselistener);
	}
		
	
	public boolean isDisposed()
	{
		return mainComposite.isDisposed();
	}
	
	/**
	 * Each known STATE gets a short label, and any other value shows UNDEF.
	 */
	private void setState(STATE state)
	{
		if (state==STATE.STOP) stateLable.setText("STOP");
		else if (state==STATE.RUN) stateLable.setText("RUN");
		else if (state==STATE.INIT) stateLable.setText("INIT");
		else if (state==STATE.ERROR) stateLable.setText("ERROR");
		else if (state==STATE.EMERGENCY_STOP) stateLable.setText("E-STOP");
		else if (state==STATE.NO_COMMUNICATION) stateLable.setText("NO-COM");
		else stateLable.setText("UNDEF");
	}
	
	private void setType( byte family, byte subtype)
	{
		// createImage builds a new Image on every call, so the previous one is kept here and
		// disposed once it has been replaced, which frees its OS resources.
		Image old = imageLabel.getImage();
		if (family == 1)
		{
			imageLabel.setImage(Activator.getImageDescriptor("/icons/ml350-small.gif").createImage());
			if (subtype == 1) typeLabel.setText("ML250");
			else if (subtype == 2) typeLabel.setText("ML350");
			else if (subtype == 3) typeLabel.setText("ML500");
			else typeLabel.setText("MLxxx");
		}
		else if (family == 2)
		{
			imageLabel.setImage(Activator.getImageDescriptor("/icons/Portal-small.gif").createImage());
			if (subtype == 1) typeLabel.setText("Portal");
			else typeLabel.setText("Portal");
		}
		else if (family == 3)
		{
			imageLabel.setImage(Activator.getImageDescriptor("/icons/Modul.gif").createImage());
			if (subtype == 1) typeLabel.setText("Mod100");
			else if (subtype == 2) typeLabel.setText("Mod110");
			else if (subtype == 3) typeLabel.setText("Mod130");
			else if (subtype == 4) typeLabel.setText("Mod200");
			else typeLabel.setText("MLxxx");
		}
		else if (family == 4)
		{
			imageLabel.setImage(Activator.getImageDescriptor("/icons/Modulanlagen.gif").createImage());
			if (subtype == 1) typeLabel.setText("Modul5");
			else if (subtype == 2) typeLabel.setText("Modul10");
			else typeLabel.setText("Undef");
		}
		else typeLabel.setText("UNDEF");
		// For example, family 2 installs a new Portal image, so old differs from it and is
		// disposed. For an unknown family the image is never changed, old is still the current
		// image, and it is kept.
		if (old != imageLabel.getImage()) old.dispose();
	}
	
	public void refresh()
	{
		// A missing machine only hides the tile, so a later refresh shows it again if the id
		// resolves.
		MachineAccess control = machineControl.GetMachineAccess(MachineId);
		
		//If control is null it means that the machine doesn't exist anymore
		if (control != null)
		{
			mainComposite.setVisible(true);
			
			setState(control.getState());
			
			// This runs on every refresh, so a known family gets a freshly created image each time
			// and the previous one is disposed.
			setType(control.getFamilyType(),control.getSubType());
		}
		else
		{
			mainComposite.setVisible(false);
		}
	}
}
