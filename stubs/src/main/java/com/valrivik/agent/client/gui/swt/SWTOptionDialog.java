// Stand-in for the agent host's SWT GUI, which is not part of this project (see README).
package com.valrivik.agent.client.gui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for the agent host's SWT option dialog: a modal shell that the caller fills with its
 * own widgets and layout, and that {@link #open()} ends with a row of OK and Cancel buttons.
 */
public class SWTOptionDialog {

    private final Shell shell;
    private final String okText;
    private final String cancelText;
    private boolean ok;
    private boolean answered;

    public SWTOptionDialog(Shell parent, int style, String okText, String cancelText, String title, Image image) {
        shell = new Shell(parent, style | SWT.APPLICATION_MODAL);
        shell.setText(title);
        if (image != null) {
            shell.setImage(image);
        }
        this.okText = okText;
        this.cancelText = cancelText;
    }

    public Shell getShell() {
        return shell;
    }

    /**
     * Opens the dialog and runs the event loop until a button is pressed or the shell is closed.
     * Returns true only for OK.
     */
    public boolean open() {
        Composite buttons = new Composite(shell, SWT.NONE);
        buttons.setLayout(new GridLayout(2, true));
        buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false));
        addButton(buttons, okText, true);
        addButton(buttons, cancelText, false);
        shell.pack();
        shell.open();
        Display display = shell.getDisplay();
        while (!answered && !shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return ok;
    }

    public void close() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }

    private void addButton(Composite parent, String text, final boolean value) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        button.addListener(SWT.Selection, event -> {
            ok = value;
            answered = true;
        });
        if (value) {
            shell.setDefaultButton(button);
        }
    }
}
