// Stand-in for the agent host's SWT GUI, which is not part of this project (see README).
package com.valrivik.agent.client.gui.swt;

import com.valrivik.agent.client.AgentClientGUI;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for the agent host's SWT tray GUI. There is no tray to show a balloon in, so a popup
 * is printed; a confirmation is a modal SWT message box, opened on the UI thread.
 */
public class SWTSystemTrayGUI implements AgentClientGUI {

    private final Shell shell;

    public SWTSystemTrayGUI(Display display) {
        shell = new Shell(display);
    }

    public Shell getShell() {
        return shell;
    }

    public void popup(Object owner, String message, String title, String imageName, int timeout) {
        System.out.println("[" + title + "] " + message);
    }

    public boolean confirm(Object owner, int type, final String okText, final String cancelText,
            final String title, final String message) {
        final boolean[] ok = new boolean[1];
        shell.getDisplay().syncExec(new Runnable() {
            public void run() {
                MessageBox box = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.OK | (cancelText == null ? 0 : SWT.CANCEL));
                Map<Integer, String> labels = new HashMap<Integer, String>();
                labels.put(Integer.valueOf(SWT.OK), okText);
                if (cancelText != null) {
                    labels.put(Integer.valueOf(SWT.CANCEL), cancelText);
                }
                box.setButtonLabels(labels);
                box.setText(title);
                box.setMessage(message);
                ok[0] = box.open() == SWT.OK;
            }
        });
        return ok[0];
    }
}
