/*
 * Eclipse view that shows the applications stored on one machine in a sorted table, chooses that
 * machine from the view's secondary id, and lets the user move applications in and out by drag and
 * drop as XML text. createPartControl looks up the MachineAccess, builds four pages in a PageBook
 * (no connection, application table, transfer progress, error), then registers a data listener and
 * the view itself as machine listener. The machine callbacks transferView, transferErrorView,
 * dataView and closeView hand widget work to the UI thread with asyncExec and switch pages,
 * tracking the shown page in activeComposite. The export, import and machine read/write methods go
 * through control without a null check, so they need createPartControl to have found a machine.
 */
package ch.dalvivio.printcontrol.server.views;

import ch.dalvivio.printcontrol.server.Activator;
import ch.dalvivio.printcontrol.server.ApplicationEntry;
import ch.dalvivio.printcontrol.server.IDataAccessListener;
import ch.dalvivio.printcontrol.server.IMachineAccessListener;
import ch.dalvivio.printcontrol.server.MachineAccess;
import ch.dalvivio.printcontrol.server.MachineControl;
import ch.dalvivio.printcontrol.server.Messages;
import ch.dalvivio.printcontrol.server.actions.DeleteApplicationAction;
import ch.dalvivio.printcontrol.server.actions.RenameApplicationAction;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.ViewPart;

/**
 * View Appliations of a Machine
 * 
 */
public class MachineApplicationListView extends ViewPart implements
		IMachineAccessListener {

	/**
	 * Parsed from the secondary id; stays -1 when there is no secondary id or it is not an
	 * integer, and then no MachineAccess is looked up.
	 */
	private int MachineID = -1;

	/**
	 * Set only for a non-negative machine id; dispose puts it back to null after removing the
	 * listeners.
	 */
	private MachineAccess control = null;
	/**
	 * Replaced by the path given to doExport or doImport; GetFileName returns the latest one.
	 */
	private String fileName = "undefind.xml";    //$NON-NLS-1$

	/**
	 * Kept so dispose can remove the exact listener instance that createPartControl added.
	 */
	private IDataAccessListener dataListener = null;

	private PageBook pagebook;
	private Composite compositeNoConnection;
	private Composite compositeConnection;
	private Composite compositeTransfer;
	private Composite compositeError;
	/**
	 * Page code: 1 = application table, 2 = no connection or error page, 3 = transfer page.
	 * dataView and transferView read it to decide whether to switch pages.
	 */
	private int activeComposite;

	/**
	 * Written by transferErrorView before posting the runnable that shows it on the UI thread.
	 */
	private String transferErrorValueText = "";   //$NON-NLS-1$
	private Label transferErrorTextLabel;
	private Label transferTextLabel;
	private Label transferImageLabel;
	/**
	 * Both images are created in createTransferPage and released in dispose.
	 */
	private Image transferToMachine;
	private Image transferFromMachine;

	private ProgressBar transferProgressBar;
	/**
	 * The latest transfer values, written by transferView and read later by its UI runnable. If
	 * several calls arrive before a runnable runs, each runnable shows the newest values.
	 */
	private int transferValuePercent = 0;
	private String transferValueText = "";       //$NON-NLS-1$
	/**
	 * true shows the from-machine image, false the to-machine image.
	 */
	private boolean transferValueDirection = false;

	private TableViewer applicationTableViewer = null;

	/**
	 * Column property names in the same order as the column indexes 0, 1 and 2 used by
	 * ViewLabelProvider.
	 */
	private final String APP_NR_COLUMN = "nr"; 				//$NON-NLS-1$
	private final String APP_NAME_COLUMN = "name"; 				//$NON-NLS-1$
	private final String APP_NBR_OF_PAR_COLUMN = "nbrOfParameter"; 		//$NON-NLS-1$
	private String[] columnNames = new String[] { APP_NR_COLUMN,
			APP_NAME_COLUMN, APP_NBR_OF_PAR_COLUMN };

	/**
	 * Orders rows by application number, ascending, not by name: numbers 3 and 7 give 3 - 7 = -4,
	 * so 3 comes first.
	 */
	class NameSorter extends ViewerSorter {
		public int compare(Viewer viewer, Object o1, Object o2) {
			return (((ApplicationEntry) o1).getNr() - ((ApplicationEntry) o2)
					.getNr());
		}
	}

	/**
	 * Ignores the viewer input and always asks control for its current array, so a plain refresh
	 * shows changed data.
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		public Object[] getElements(Object parent) {
			return control.getApplicationNameArray();
		}
	}

	/**
	 * Column 0 shows the number, 1 the name and 2 the parameter count; any other index gives an
	 * empty string. No column has an image.
	 */
	public class ViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			String result = ""; 		//$NON-NLS-1$
			ApplicationEntry entry = (ApplicationEntry) obj;
			switch (index) {
			case 0:
				result = entry.getNr() + ""; 		//$NON-NLS-1$
				break;
			case 1:
				result = entry.getName();
				break;
			case 2:
				result = entry.getNbrOfParameter() + ""; 		//$NON-NLS-1$
				break;
			}
			return result;
		}

		public Image getColumnImage(Object obj, int index) {
			return null;
		}
	}

	/**
	 * Remove the listeners from the machine access
	 */
	@Override
	public void dispose() {
		// Listeners exist only when a machine was found, so removal is tied to control being set.
		if (control != null) {
			if (dataListener != null) {
				control.removeDataChangeListener(dataListener);
				dataListener = null;
			}

			control.removeMachineChangeListener(this);
			control = null;
		}
		// Images made with createImage belong to this view and are not freed by the widgets that
		// show them.
		transferToMachine.dispose();
		transferFromMachine.dispose();
		super.dispose();
	}

	/**
	 * Get the file name
	 * @return the file name
	 */
	public String GetFileName() {
		return fileName;
	}
	
	/**
	 * export to XML file
	 * 
	 * @param fileName
	 */
	public void doExport(String fileName) {
		// store
		this.fileName = fileName;
		// The name is stored before writing, so GetFileName reports the last export target.
		control.writeToFile(this.fileName);
	}

	/**
	 * import from XML file
	 * 
	 * @param fileName
	 */
	public void doImport(String fileName) {
		// Refreshing after the read makes the table show the imported applications at once instead
		// of waiting for a data event.
		this.fileName = fileName;
		control.readFromFile(fileName);
		applicationTableViewer.refresh();
	}

	/**
	 * Read from Machine and override the data.
	 * @return 
	 * 0 = success
	 * 1 = transfer still run
	 * 2 = no connection
	 */
	public int ReadFromMachine() {
		// Checks run in order: a running transfer gives 1 even when the machine is also
		// disconnected, and only then is the connection tested (2). A result of 0 means the read
		// was started.
		int result = 0;
		if (!control.isTransferRunning()) {
			if (control.isConnect()) {
				control.readFromMachine();
			} else {
				result = 2;
			}
		} else {
			result = 1;
		}

		return result;
	}

	/**
	 * Write to Machine and override Machine data.
	 * @return 
	 * 0 = success
	 * 1 = transfer still run
	 * 2 = no connection
	 * 3 = no applications
	 */
	public int WriteToMachine() {
		// Same order as ReadFromMachine plus an emptiness check: running transfer 1, no connection
		// 2, nothing to send 3, otherwise the write is started and 0 returned.
		int result = 0;
		if (!control.isTransferRunning()) {
			if (control.isConnect()) {
				if (!control.isEmpty()) {
					control.writeToMachine();
				} else {
					result = 3;
				}
			} else {
				result = 2;
			}
		} else {
			result = 1;
		}

		return result;
	}

	/**
	 * Create the view page
	 */
	@Override
	public void createPartControl(Composite parent) {

		// Stays 0 without a machine, so the title then ends in 0.
		int nr = 0;

		if (getViewSite().getSecondaryId() != null) {
			try {
				MachineID = Integer.parseInt(getViewSite().getSecondaryId());
			} catch (NumberFormatException ex) {
				MachineID = -1;
			}

			// Only a non-negative id leads to a lookup; the machine's communication number becomes
			// the title suffix, e.g. number 4 gives the Machine text followed by 4.
			if (MachineID >= 0) {
				control = MachineControl.getMachineMainControl()
						.GetMachineAccess(MachineID);
				nr = control.getCommunicationNumber();
			}
		}

		// set title
		setPartName(Messages.getString("MachineApplicationListView.Machine")+nr);   //$NON-NLS-1$

		// create pages
		pagebook = new PageBook(parent, SWT.NONE);

		// All four pages are built whatever the connection state, so every later showPage call has
		// a target.
		compositeNoConnection = new Composite(pagebook, SWT.NONE);
		createNoConnectionPage(compositeNoConnection);

		compositeConnection = new Composite(pagebook, SWT.NONE);
		createConnectionPage(compositeConnection);

		compositeTransfer = new Composite(pagebook, SWT.NONE);
		createTransferPage(compositeTransfer);
		
		compositeError = new Composite(pagebook, SWT.NONE);
		createErrorPage(compositeError);

		// Listeners are registered only once the control exists; dispose removes them again.
		if ((MachineID >= 0) && (control != null)) {
			// add listener to update the data
			dataListener = new IDataAccessListener() {
				// DataChanged may be called from outside the UI thread, so the refresh is posted
				// to the display. It is skipped once the table is disposed, because the view may
				// close before the runnable runs.
				public void DataChanged() {
					Display d = PlatformUI.getWorkbench().getDisplay();
					if (!d.isDisposed()) {
						d.asyncExec(new Runnable() {
							public void run() {
								if ((applicationTableViewer != null)
										&& (!applicationTableViewer.getControl()
												.isDisposed())) {
									applicationTableViewer.refresh();
								}
							}
						});
					}
				}
			};
			control.addDataChangeListener(dataListener);
			control.addMachineChangeListener(this);

			// With a machine the table page is shown first (code 1); otherwise the no-connection
			// page (code 2).
			pagebook.showPage(compositeConnection);
			activeComposite = 1;
		} else {

			pagebook.showPage(compositeNoConnection);
			activeComposite = 2;
		}

		// set selection provider
		getSite().setSelectionProvider(applicationTableViewer);

	}

	
	/**
	 * Create the page without a connection
	 * @param composite
	 */
	private void createNoConnectionPage(Composite composite) {
		// Three-column grid with one centered label that takes the spare space, so the message
		// sits in the middle of the view.
		composite.setLayout(new GridLayout(3, false));
		
		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1,1));
		label.setText(Messages.getString("NoConnectionToMachine"));  //$NON-NLS-1$
	}
	
	/**
	 * Create the error page
	 * @param composite
	 */
	private void createErrorPage(Composite composite) {
		composite.setLayout(new GridLayout(3,false));
		
		Composite subcomposite = new Composite(composite, SWT.NONE);
		// Red box that groups the error title, message and Reset button.
		subcomposite.setBackground(new Color(PlatformUI.getWorkbench().getDisplay(), 255, 0 ,0));
		subcomposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1,1));
		subcomposite.setLayout(new GridLayout(1, false));
		
		Label label = new Label(subcomposite, SWT.VERTICAL);
		label.setAlignment(SWT.CENTER);
		label.setBackground(new Color(PlatformUI.getWorkbench().getDisplay(), 255, 0 ,0));
		label.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, true, 1,1));
		label.setText(Messages.getString("MachineApplicationListView.TransferError")); //$NON-NLS-1$
		
		transferErrorTextLabel = new Label(subcomposite, SWT.VERTICAL);
		transferErrorTextLabel.setAlignment(SWT.CENTER);
		transferErrorTextLabel.setBackground(new Color(PlatformUI.getWorkbench().getDisplay(), 255, 150 ,150));
		transferErrorTextLabel.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, true, 1,1));
		// The long run of spaces widens the label's computed size so that messages set later by
		// transferErrorView have room.
		transferErrorTextLabel.setText("                                                                                                  "); //$NON-NLS-1$
		
		Button resetButton = new Button(subcomposite, SWT.PUSH | SWT.CENTER);
		resetButton.setText(Messages.getString("MachineApplicationListView.Reset")); //$NON-NLS-1$
		resetButton.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, true, 1, 1));
		// Reset only switches back to the table page; it neither clears the message nor calls the
		// machine.
		resetButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				pagebook.showPage(compositeConnection);
				activeComposite = 1;
			}
		});
		
	}
	
	/**
	 * Create the view if a connection is availabe
	 * 
	 * @param parent
	 */
	private void createConnectionPage(Composite parent) {
		// create layout = 6 columns
		parent.setLayout(new GridLayout(6, false));

		// -----------------------------------------------
		// create application table
		Composite composite = new Composite(parent, SWT.NONE);
		// Fills all 6 columns and 5 rows of the page grid.
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, true, 6, 5));
		createApplicationTable(composite);

	}

	/**
	 * Create Application Table
	 * 
	 * @param parent
	 */
	private void createApplicationTable(Composite parent) {

		parent.setLayout(new GridLayout(1, false));

		// create table
		int style = SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.HIDE_SELECTION;
		// SINGLE selection means a drag carries exactly one row, which dragSetData reads as
		// selection[0].
		Table applicationTable = new Table(parent, style);
		GridData gridData = new GridData(GridData.FILL_BOTH
				| GridData.VERTICAL_ALIGN_FILL);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 1;
		applicationTable.setLayoutData(gridData);
		applicationTable.setLinesVisible(true);
		applicationTable.setHeaderVisible(true);

		// create columns
		TableColumn column = new TableColumn(applicationTable, SWT.CENTER, 0);
		column.setText(Messages.getString("FileApplicationListView.Id"));           //$NON-NLS-1$
		column.setToolTipText(Messages.getString("FileApplicationListView.ApplicationId"));       //$NON-NLS-1$
		column.setWidth(40);

		column = new TableColumn(applicationTable, SWT.LEFT, 1);
		column.setText(Messages.getString("FileApplicationListView.Name"));                //$NON-NLS-1$
		column.setToolTipText(Messages.getString("FileApplicationListView.ApplicationName"));    //$NON-NLS-1$
		column.setWidth(150);

		column = new TableColumn(applicationTable, SWT.CENTER, 2);
		column.setText(Messages.getString("FileApplicationListView.Count"));               //$NON-NLS-1$
		column.setToolTipText(Messages.getString("FileApplicationListView.NbrOfParameter"));  //$NON-NLS-1$
		column.setWidth(50);

		// create the table viewer
		applicationTableViewer = new TableViewer(applicationTable);

		// set properties
		applicationTableViewer.setColumnProperties(columnNames);

		applicationTableViewer.setContentProvider(new ViewContentProvider());
		applicationTableViewer.setLabelProvider(new ViewLabelProvider());
		applicationTableViewer.setSorter(new NameSorter());
		// The content provider reads the control field directly, so this input only serves to
		// start the viewer.
		applicationTableViewer.setInput(control);

		// -----------------------------------------
		// Drag Source
		// -----------------------------------------
		DragSource ds = new DragSource(applicationTableViewer.getTable(),
				DND.DROP_MOVE);
		ds.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		ds.addDragListener(new DragSourceAdapter() {
			public void dragSetData(DragSourceEvent event) {
				// Get the selected items
				String xml = "";     //$NON-NLS-1$
				// The application number is parsed back from the first column text of the first
				// selected row, e.g. a row showing "12" exports application 12.
				int id = Integer
						.valueOf(applicationTableViewer.getTable()
								.getSelection()[0].getText(0));

				if (control != null) {
					xml = control.getApplicationAsXML(id);
				}
				// Without a machine the drag carries an empty string.
				event.data = xml;
			}
		});

		// -----------------------------------------
		// Drop Target
		// -----------------------------------------
		DropTarget dt = new DropTarget(applicationTableViewer.getTable(),
				DND.DROP_MOVE);
		dt.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dt.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				// The drop replaces the application at the number of the row under the cursor.
				TableItem t = (TableItem) event.item;
				// no item below the drop position
				int id = (t != null) ? Integer.valueOf(t.getText(0)) : 0;

				String xml = (String) event.data;
				// A drop outside any row gives id 0 and is ignored. Null data is ignored too, but
				// the table is still refreshed.
				if ((control != null) && (xml != null) && (id > 0)) {
					// A valid application already at that number is overwritten only after the
					// user confirms; a number without one is written directly.
					if (control.isApplicationValied(id)) {
						if (MessageDialog
								.openConfirm(
										PlatformUI
												.getWorkbench()
												.getDisplay()
												.getActiveShell(),
										Messages.getString("Confirm"),     //$NON-NLS-1$
										Messages.getString("FileApplicationListView.ConfirmText"))) {     //$NON-NLS-1$
							control.setApplicationAsXML(id, xml);
						}
					} else {
						control.setApplicationAsXML(id, xml);
					}
				}

				applicationTableViewer.refresh();

			}
		});

		// ---------------------------------------------
		// Delete Action
		// ---------------------------------------------
		DeleteApplicationAction deleteAction = new DeleteApplicationAction(
				Messages.getString("FileApplicationListView.DeleteMenu"),       //$NON-NLS-1$
				control);

		// Both actions follow the table selection; the explicit selectionChanged call passes the
		// current selection so the actions start in step with it.
		applicationTableViewer.addSelectionChangedListener(deleteAction);
		deleteAction
				.selectionChanged((IStructuredSelection) (applicationTableViewer
						.getSelection()));

		// ---------------------------------------------
		// Rename Action
		// ---------------------------------------------
		RenameApplicationAction renameAction = new RenameApplicationAction(
				Messages.getString("FileApplicationListView.RenameMenu"),     //$NON-NLS-1$
				control);

		applicationTableViewer.addSelectionChangedListener(renameAction);
		renameAction
				.selectionChanged((IStructuredSelection) (applicationTableViewer
						.getSelection()));

		// ---------------------------------------------
		// Context Menue
		// ---------------------------------------------
		MenuManager contextMenuManager = new MenuManager();
		// Right-clicking a row offers delete and rename, both working on the selection they
		// receive.
		contextMenuManager.add(deleteAction);
		contextMenuManager.add(renameAction);

		Menu contextMenu = contextMenuManager
				.createContextMenu(applicationTableViewer.getTable());

		applicationTableViewer.getTable().setMenu(contextMenu);
	}
	
	/**
	 * Create the transfer view
	 * @param composite
	 */
	private void createTransferPage(Composite composite) {
		composite.setLayout(new GridLayout(3,false));
		Composite subcomposite = new Composite(composite, SWT.NONE);
		subcomposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1,1));
		subcomposite.setLayout(new GridLayout(1, false));
		
		transferImageLabel = new Label(subcomposite, SWT.CENTER);
		
		// These images are disposed with the view.
		transferToMachine = Activator.getImageDescriptor("/icons/TransferToMachine.gif").createImage();  //$NON-NLS-1$
		transferFromMachine = Activator.getImageDescriptor("/icons/TransferFromMachine.gif").createImage();  //$NON-NLS-1$
		
		// The to-machine image is only the initial one; transferView sets the image on entering
		// the transfer page.
		transferImageLabel.setImage(transferToMachine);
		transferImageLabel.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING ,true ,true, 1, 1));
		transferTextLabel = new Label(subcomposite, SWT.VERTICAL);
		transferTextLabel.setAlignment(SWT.CENTER);
		transferTextLabel.setBackground(new Color(PlatformUI.getWorkbench().getDisplay(), 127, 178 ,127));
		
		transferTextLabel.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING ,true ,true, 1, 1));
		
		transferProgressBar = new ProgressBar(subcomposite, SWT.SMOOTH);
		transferProgressBar.setMinimum(0);
		// Range 0 to 100, so transferView's percent is shown as is.
		transferProgressBar.setMaximum(100);
		transferProgressBar.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING ,true ,true, 1, 1));
		
		Button abortButton = new Button(subcomposite, SWT.PUSH | SWT.CENTER);
		abortButton.setText(Messages.getString("MachineApplicationListView.Abort")); //$NON-NLS-1$
		abortButton.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, true, 1, 1));
		abortButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (control != null) {
					// Abort only asks control to stop; the page stays until a later callback
					// switches it.
					control.abortTransfer();
				}
			}
		});
	}

	/**
	 * Set the focus
	 */
	public void setFocus() {
		// Focus goes to the page book, which passes it to the shown page.
		pagebook.setFocus();
	}

	/**
	 * View the Transfer
	 */
	public void transferView(int percent, String txt, boolean direction) {
		transferValueText = txt;
		transferValuePercent = percent;
		transferValueDirection = direction;
		
		Display d = PlatformUI.getWorkbench().getDisplay();
		if (!d.isDisposed()) {
			d.asyncExec(new Runnable() {
				public void run() {
					// The page and the direction image change only when the transfer page is not
					// yet shown. Example: two calls with 10 and 50 percent set the image on the
					// first call, then only update the text and bar.
					if (activeComposite != 3){
						if (!(pagebook.isDisposed())
						 && !(compositeTransfer.isDisposed())) {
							pagebook.showPage(compositeTransfer);
							compositeTransfer.setFocus();
							activeComposite = 3;
							if (transferValueDirection) {
								transferImageLabel.setImage(transferFromMachine);
							}
							else
							{
								transferImageLabel.setImage(transferToMachine);
							}
						}
					}
					// Text and bar are updated on every call, each guarded separately against
					// disposal because the view may close first.
					if (!(transferTextLabel.isDisposed())) {
						transferTextLabel.setText(transferValueText);
					}
					if (!(transferProgressBar.isDisposed())) {
						transferProgressBar.setSelection(transferValuePercent);
					}
				}
			});
		}
		
	}

	
	/**
	 * Hide this view
	 */
	public void closeView() {
		// Hiding is posted to the UI thread and skipped once the widgets are disposed.
		Display d = PlatformUI.getWorkbench().getDisplay();
		if (!d.isDisposed()) {
			d.asyncExec(new Runnable() {
				public void run() {
					if (!(pagebook.isDisposed())
					 && !(compositeNoConnection.isDisposed()))
					{
						getViewSite().getPage().hideView(MachineApplicationListView.this);
					}
				}
			});
		}
	}
	
	/**
	 * Show the view with data
	 */
	public void dataView() {
		Display d = PlatformUI.getWorkbench().getDisplay();
		if (!d.isDisposed()) {
			d.asyncExec(new Runnable() {
				public void run() {
					// Switches only from the transfer page (code 3) back to the table. Code 2 is
					// left alone, so an error or no-connection page stays until Reset.
					if (!(pagebook.isDisposed())  
					 && !(compositeConnection.isDisposed())  
					 && ((activeComposite != 1) && (activeComposite !=2))) 
					{
						pagebook.showPage(compositeConnection);
						activeComposite = 1;
					}
				}
			});
		}
	}
	
	/**
	 * Show the Error page
	 */
	public void transferErrorView(String msg) {
		// Code 2 is set here so that a following dataView does not replace the error message.
		transferErrorValueText = msg;
		
		Display d = PlatformUI.getWorkbench().getDisplay();
		if (!d.isDisposed()) {
			d.asyncExec(new Runnable() {
				public void run() {
					if (!(pagebook.isDisposed())
					 && !(compositeConnection.isDisposed())) 
					{
						pagebook.showPage(compositeError);
						transferErrorTextLabel.setText(transferErrorValueText);
						activeComposite = 2;
					}	
				}
			});
		}		
	}
}
