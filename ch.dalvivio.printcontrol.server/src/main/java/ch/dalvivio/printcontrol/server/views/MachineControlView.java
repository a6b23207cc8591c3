/*
 * Shows the state of the shared MachineControl in a PageBook with three pages: a no-connection
 * message, a row of one MachineWidgets per machine slot, and a search page with a status label and
 * a progress bar. The view registers as a listener in its constructor and removes itself in
 * dispose. Callbacks store their values in fields and post a Runnable to the UI thread with
 * asyncExec. That Runnable reads the fields when it runs, so the widgets show the most recent
 * values.
 */
package ch.dalvivio.printcontrol.server.views;

import ch.dalvivio.printcontrol.server.IMachineControlListener;
import ch.dalvivio.printcontrol.server.MachineControl;
import ch.dalvivio.printcontrol.server.Messages;
import ch.dalvivio.printcontrol.server.widgets.MachineWidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.ViewPart;

public class MachineControlView extends ViewPart implements IMachineControlListener
{
	private PageBook pagebook;
	private Composite compositeNoConnection;
	private Composite compositeConnection;
	private Composite compositeSearch;
	
	/**
	 * The last state passed to changeState; it is read inside the posted Runnable rather than
	 * captured at call time.
	 */
	private MachineControl.STATE state;
	
	private MachineControl machineControl;
	
	/**
	 * One widget per machine that MachineControl can find, created in createConnectionPage and
	 * refreshed in changeState.
	 */
	private MachineWidgets[] machineWidgets = new MachineWidgets[MachineControl.MAX_MACHINES];

	/**
	 * Latest values from searchProgress, copied into the widgets on the UI thread; the percent is
	 * shown against the bar's 0 to 100 range.
	 */
	private int searchPercent;
	private String searchText;
	private Label searchLabel;
	private ProgressBar searchProgressBar;
	private boolean searchError;
	
	public MachineControlView()
	{
		machineControl = MachineControl.getMachineMainControl();
		machineControl.addChangeListener(this);
	}
	
	@Override
	public void dispose()
	{
		if(machineControl != null)
		{
			machineControl.removeChangeListener(this);
		}
		super.dispose();
	}

	@Override
	public void createPartControl(Composite parent)
	{
		// All three pages are built up front, and the no-connection page stays visible until
		// changeState switches it.
		pagebook = new PageBook(parent, SWT.NONE);
		compositeNoConnection = new Composite(pagebook, SWT.NONE);
		createNoConnectionPage(compositeNoConnection);
		compositeConnection = new Composite(pagebook, SWT.NONE);
		createConnectionPage(compositeConnection);
		compositeSearch = new Composite(pagebook, SWT.NONE);
		createSearchPage(compositeSearch);
		
		pagebook.showPage(compositeNoConnection);
	}

	@Override
	public void setFocus()
	{
		pagebook.setFocus();
	}

	private void createSearchPage(Composite parent)
	{
		parent.setLayout(new GridLayout(3,false));
		
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(1, false));
		c.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));

		searchLabel = new Label(c, SWT.VERTICAL);
		searchLabel.setAlignment(SWT.CENTER);
		// A muted green background, which changeState restores at the start of each search and
		// searchProgress turns red on error.
		searchLabel.setBackground(new Color(PlatformUI.getWorkbench().getDisplay(), 127,178,127));
		searchLabel.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, true, 1, 1));
		// A long run of spaces gives the label a wide preferred size before real search text
		// arrives.
		searchLabel.setText("                                                                                            ");
		
		searchProgressBar = new ProgressBar(c, SWT.SMOOTH);
		searchProgressBar.setMinimum(0);
		searchProgressBar.setMaximum(100);
		searchProgressBar.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, true, 1, 1));
	}
	
	private void createConnectionPage(Composite parent)
	{
		RowLayout layout = new RowLayout();
		layout.wrap = false;
		layout.pack = true;
		layout.justify = false;
		layout.type = SWT.HORIZONTAL;
		layout.marginLeft = 4;
		layout.marginRight = 4;
		layout.marginTop = 4;
		layout.marginBottom = 4;
		layout.spacing = 4;
		parent.setLayout(layout);

		// Fills every slot of machineWidgets, passing each widget its index i and the workbench
		// window.
		for(int i=0;i<MachineControl.MAX_MACHINES;i++)
		{
			machineWidgets[i] = new MachineWidgets(parent, i, getViewSite().getWorkbenchWindow());
		}
	}
	
	private void createNoConnectionPage(Composite parent)
	{
		parent.setLayout(new GridLayout(3,false));
		
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(SWT.CENTER,SWT.CENTER,true,true,1,1));
		label.setText(Messages.getString("NoConnectionToMachine"));
	}

	@Override
	public void changeState(MachineControl.STATE newState)
	{
		state = newState;
		
		Display d = PlatformUI.getWorkbench().getDisplay(); 
		// Skips posting when the display is already disposed, such as during workbench shutdown.
		if (!d.isDisposed())
		{
			d.asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					// Falls back to the no-connection page for any state other than RUN or SEARCH.
					// A disposed no-connection page means the view is gone, so nothing is done.
					Composite composite = compositeNoConnection;
					if (!composite.isDisposed())
					{
						if(state == MachineControl.STATE.RUN)
						{
							composite = compositeConnection;
							// Machine widgets are refreshed only in RUN, and any widget already
							// disposed is skipped.
							for(int i=0;i<MachineControl.MAX_MACHINES;i++)
							{
								if(!machineWidgets[i].isDisposed())
								{
									machineWidgets[i].refresh();
								}
							}
						}
						else if(state == MachineControl.STATE.SEARCH)
						{
							composite = compositeSearch;
							// Entering SEARCH resets the label colour and the error flag left over
							// from an earlier failed search.
							searchLabel.setBackground(new Color(PlatformUI.getWorkbench().getDisplay(), 127,178,127));
							searchError = false;
						}

						if (!pagebook.isDisposed())
						{
							if(!composite.isDisposed()) 
							{
								pagebook.showPage(composite);
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void searchProgress(int percent, String text, boolean error)
	{
		searchPercent = percent;
		searchText = text;
		searchError = error;
		
		Display d = PlatformUI.getWorkbench().getDisplay(); 
		if (!d.isDisposed())
		{
			d.asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					// The label and bar are checked separately because the view may be disposed
					// before the Runnable runs. After an error the label keeps its red background
					// until the next SEARCH state.
					if(!searchLabel.isDisposed())
					{
						searchLabel.setText(searchText);
						if(searchError)
						{
							searchLabel.setBackground(new Color(PlatformUI.getWorkbench().getDisplay(), 255,0,0));
						}
					}
					
					if(!searchProgressBar.isDisposed())
					{
						searchProgressBar.setSelection(searchPercent);
					}
				}
			});
		}
	}
}
