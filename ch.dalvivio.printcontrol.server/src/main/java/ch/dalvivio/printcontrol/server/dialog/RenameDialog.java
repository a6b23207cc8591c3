/*
 * Modal dialog with a message label, a text field and OK and Cancel buttons; open() builds the
 * widgets, runs its own event loop until the shell is disposed and then returns what OK stored.
 */
package ch.dalvivio.printcontrol.server.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to enter the new name of an application. open() returns the name typed, or "" when the
 * dialog is cancelled.
 */
public class RenameDialog extends Dialog {
	/**
	 * Label text and initial field content are read only when open() builds the widgets, so set
	 * them before calling it.
	 */
	private String message = "";
	private String input = "";
	/**
	 * Changes only when OK is pressed, so Cancel or the window's close box leaves it at its last
	 * value.
	 */
	private String result = "";

	public RenameDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public String open() {
		final Shell shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, true));

		Label label = new Label(shell, SWT.NONE);
		label.setText(message);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		final Text text = new Text(shell, SWT.BORDER);
		text.setText(input);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ok.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				result = text.getText();
				shell.close();
			}
		});

		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		// Makes Enter in the text field act as OK.
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
		Display display = getParent().getDisplay();
		// Blocks the caller while still dispatching events, so the result is read only after OK,
		// Cancel or the close box has disposed the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}
}
