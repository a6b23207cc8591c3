/*
 * Shows the applications held in the view's own DataAccess as a three-column table sorted by
 * number, and loads or saves that data from a named file. setInput reads a file into the data and
 * renames the part, while doSave and doSaveAs write it back. A listener registered in the
 * constructor refreshes the table whenever the data reports a change. Dragging a row sends that
 * application's XML as text, and dropping text on a row writes it under that row's number. Delete
 * and rename actions in the context menu work on the same data and follow the table selection.
 */
package ch.dalvivio.printcontrol.server.views;

import ch.dalvivio.printcontrol.server.ApplicationEntry;
import ch.dalvivio.printcontrol.server.DataAccess;
import ch.dalvivio.printcontrol.server.IDataAccessListener;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class FileApplicationListView extends ViewPart
{
	/**
	 * Each view instance creates its own DataAccess; the table, drag-and-drop and menu actions all
	 * read and change this one object.
	 */
	private DataAccess data;
	
	private Composite compositeConnection;

	/**
	 * Starts as the localized undefined-file name and is replaced by the path given to setInput or
	 * doSaveAs; it serves as both the part name and the save target.
	 */
	private String fileName;
	
	private IDataAccessListener dataListener;
	
	/**
	 * Stays null until createPartControl runs, which is why the data listener checks it before
	 * refreshing.
	 */
	private TableViewer applicationTableViewer = null;

	/**
	 * Orders rows by getNr ascending, so numbers 5, 2, 9 show as 2, 5, 9; the name is never
	 * compared.
	 */
	class NameSorter extends ViewerSorter
	{
	    public int compare(Viewer viewer, Object o1, Object o2)
	    {
	    	return ((ApplicationEntry)o1).getNr() - ((ApplicationEntry)o2).getNr();
	    }
	}

	class ViewContentProvider implements IStructuredContentProvider
	{
		public void inputChanged(Viewer v, Object oldInput, Object newInput) { }
		
		public void dispose() { }
		
		/**
		 * Ignores the viewer input and asks the data for its current array each time, so every
		 * refresh picks up changes.
		 */
		public Object[] getElements(Object parent)
		{
			return data.getApplicationNameArray();
		}
	}
	
	public class ViewLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		/**
		 * Column 0 shows the number, 1 the name and 2 the parameter count; any other index yields
		 * an empty string.
		 */
		public String getColumnText(Object obj, int index)
		{
			String result = "";
			ApplicationEntry entry = (ApplicationEntry)obj;
			switch(index)
			{
			case 0: result = "" + entry.getNr(); break;
			case 1: result =  entry.getName(); break;
			case 2: result = "" + entry.getNbrOfParameter(); break;
			}

			return result;
		}
		
		public Image getColumnImage(Object obj, int index)
		{
			return null;
	    }
	}

	private final String APP_NR_COLUMN = "nr";
	private final String APP_NAME_COLUMN = "name";
	private final String APP_NBR_OF_PAR_COLUMN = "nbrOfParameter";
	/**
	 * Property names in the same order as the three table columns created in
	 * createApplicationTable.
	 */
	private String[] columnNames = new String[]{APP_NR_COLUMN,APP_NAME_COLUMN,APP_NBR_OF_PAR_COLUMN};

	public FileApplicationListView()
	{
		fileName = Messages.getString("FileApplicationListView.UndefinedDateiName");
		
		data = new DataAccess();
		
		// Registered before any widget exists, so a change fired by setInput before
		// createPartControl is absorbed by the null check.
		dataListener = new IDataAccessListener()
		{
			@Override
			public void DataChanged()
			{
				if(applicationTableViewer != null)
				{
					applicationTableViewer.refresh();
				}
			}
		};
		
		data.addDataChangeListener(dataListener);
	}
	
	/**
	 * Detaches the listener from the data only when the garbage collector finalizes this view.
	 */
	@Override
	protected void finalize()
	{
		if(data != null && dataListener != null)
		{
			data.removeDataChangeListener(dataListener);
		}

		data = null;
		dataListener = null;
	}

	/**
	 * A null or empty name returns false and changes nothing. Otherwise the file is read into
	 * data, the part is renamed and true is returned.
	 */
	public boolean setInput(String fileName)
	{
		boolean result = false;
		
		if(fileName != null && fileName.length() > 0)
		{
			this.fileName = fileName;

			data.readFromFile(this.fileName);
			
			result = true;
			
			setPartName(fileName);
		}
		
		return result;
	}

	public String GetFileName()
	{
		return fileName;
	}

	public void doSave()
	{
		data.writeToFile(fileName);
	}

	/**
	 * Updates the stored name before calling doSave so that the write goes to the new file.
	 */
	public void doSaveAs(String fileName)
	{
		setPartName(fileName);
		this.fileName = fileName;
		doSave();
	}

	public void createPartControl(Composite parent)
	{
		setPartName(fileName);

		compositeConnection = new Composite(parent,SWT.NONE);
		createConnectionPage(compositeConnection);

		// Must follow createConnectionPage, which creates the viewer; before that call the field
		// is null.
		getSite().setSelectionProvider(applicationTableViewer);
	}

	private void createConnectionPage(Composite parent)
	{
		// A six-column grid whose single child spans all six columns and five rows and fills both
		// directions.
		parent.setLayout(new GridLayout(6,false));
		
		Composite composite = new Composite(parent,SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL,GridData.FILL,true,true,6,5));
		createApplicationTable(composite);
	}

	private void createApplicationTable(Composite parent)
	{
		parent.setLayout(new GridLayout(1,false));

		int style = SWT.SINGLE | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;
		Table applicationTable = new Table(parent, style);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 1;
		applicationTable.setLayoutData(gridData);
		applicationTable.setLinesVisible(true);
		applicationTable.setHeaderVisible(true);
		TableColumn column;
		
		column = new TableColumn (applicationTable, SWT.CENTER, 0);
		column.setText (Messages.getString("FileApplicationListView.Id"));
		column.setToolTipText(Messages.getString("FileApplicationListView.ApplicationId"));
		column.setWidth(40);

		column = new TableColumn (applicationTable, SWT.LEFT, 1);
		column.setText (Messages.getString("FileApplicationListView.Name"));
		column.setToolTipText(Messages.getString("FileApplicationListView.ApplicationName"));
		column.setWidth(150);

		column = new TableColumn (applicationTable, SWT.CENTER, 2);
		column.setText (Messages.getString("FileApplicationListView.Count"));
		column.setToolTipText(Messages.getString("FileApplicationListView.NbrOfParameter"));
		column.setWidth(50);

		// The content and label providers must be set before setInput, because setInput triggers
		// the first fetch of elements.
		applicationTableViewer = new TableViewer(applicationTable);
		applicationTableViewer.setColumnProperties(columnNames);
		applicationTableViewer.setContentProvider(new ViewContentProvider());
		applicationTableViewer.setLabelProvider(new ViewLabelProvider());
		applicationTableViewer.setSorter(new NameSorter());
		applicationTableViewer.setInput(data);

		DragSource ds = new DragSource(applicationTableViewer.getTable(), DND.DROP_MOVE);
		ds.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		ds.addDragListener(new DragSourceAdapter()
		{
			public void dragSetData(DragSourceEvent event)
			{
				String xml = "";

				// Reads the number back from column 0 of the single selected row; for example,
				// text "7" gives id 7, whose XML becomes the text payload. Without data the
				// payload is an empty string.
				int id = Integer.valueOf(applicationTableViewer.getTable().getSelection()[0].getText(0));
				if(data != null)
				{
					xml = data.getApplicationAsXML(id);
				}
				
				event.data = xml;
			}
		});

		DropTarget dt = new DropTarget(applicationTableViewer.getTable(), DND.DROP_MOVE);
		dt.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dt.addDropListener(new DropTargetAdapter()
		{
			public void drop(DropTargetEvent event)
			{
				TableItem t = (TableItem) event.item;
				
				// dropping below the last row gives no target item
				int id = t != null ? Integer.valueOf(t.getText(0)) : 0;
				String xml = (String)event.data;
				
				// Only a positive row number with a text payload is written. When
				// isApplicationValied is true for that number the user must confirm first;
				// otherwise the XML is written directly.
				if(data != null && xml != null && id > 0)
				{
					if(data.isApplicationValied(id))
					{
						if (MessageDialog.openConfirm(PlatformUI.getWorkbench().getDisplay().getActiveShell(), Messages.getString("Confirm"), Messages.getString("FileApplicationListView.ConfirmText")))
						{
							data.setApplicationAsXML(id,xml);
						}
					}
					else
					{
						data.setApplicationAsXML(id,xml);
					}
				}
				
				// Refreshes even when nothing was written, including after a cancelled
				// confirmation.
				applicationTableViewer.refresh();
			}
		});

		// Both actions share the view's data and follow the viewer selection. Each is primed once
		// with the current selection because no change event fires until the user selects a row.
		DeleteApplicationAction deleteAction = new DeleteApplicationAction(Messages.getString("FileApplicationListView.DeleteMenu"), data); //$NON-NLS-1$
		applicationTableViewer.addSelectionChangedListener(deleteAction);
		deleteAction.selectionChanged((IStructuredSelection)applicationTableViewer.getSelection());

		RenameApplicationAction renameAction = new RenameApplicationAction(Messages.getString("FileApplicationListView.RenameMenu"), data); //$NON-NLS-1$
		applicationTableViewer.addSelectionChangedListener(renameAction);
		renameAction.selectionChanged((IStructuredSelection)applicationTableViewer.getSelection());

		MenuManager contextMenuManager = new MenuManager();
		contextMenuManager.add(deleteAction);
		contextMenuManager.add(renameAction);

		// A single context menu carries both actions and is attached to the table itself.
		Menu contextMenu = contextMenuManager.createContextMenu(applicationTableViewer.getTable());
		applicationTableViewer.getTable().setMenu(contextMenu);
	}

	public void setFocus()
	{
		// Relies on createPartControl having already built the viewer.
		applicationTableViewer.getControl().setFocus();
	}
}
