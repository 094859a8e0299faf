/*
 * Shows a dialog of browser check boxes and returns the names still checked when the user
 * confirms, or throws when the dialog is dismissed. promptForBrowserSelection takes the shell from
 * the tray GUI and does all widget work inside Display.syncExec, so the caller waits until the
 * dialog closes. The field selectedBrowsers carries the result out of the Runnable: a list on
 * confirmation, null otherwise.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import com.valrivik.agent.client.AgentClientGUI;
import com.valrivik.agent.client.gui.swt.SWTOptionDialog;
import com.valrivik.agent.client.gui.swt.SWTSystemTrayGUI;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

final class SWTDeviceConfigurationBrowserSelectionDialog implements
        BrowserSelectionDialog {

    private final static String INSTALL_LABEL = Messages
            .getString("install.title");
    private final static String CANCEL_LABEL = Messages.getString("cancel.title");
    private final static String TITLE_LABEL = Messages
            .getString("deviceconfig.windows.browsers.title");
    
    /**
     * Written on the display thread and read by the caller after syncExec returns; each call
     * replaces it with a fresh list.
     */
    private Collection<String> selectedBrowsers;

    public Collection<String> promptForBrowserSelection(AgentClientGUI gui,
            final Collection<String> browsers) throws ConfigurationInstallationException {

        // The cast throws ClassCastException unless gui is an SWTSystemTrayGUI.
        final Shell shell = ((SWTSystemTrayGUI) gui).getShell();
        final Display display = shell.getDisplay();

        // syncExec blocks until run ends, so selectedBrowsers is final before the check below
        // reads it.
        display.syncExec(new Runnable() {
            public void run() {

                selectedBrowsers = new ArrayList<String>();

                final SWTOptionDialog opt = new SWTOptionDialog(
                        shell,
                        SWT.DIALOG_TRIM,
                        INSTALL_LABEL,
                        CANCEL_LABEL,
                        TITLE_LABEL,
                        null);

                final Shell optionShell = opt.getShell();

                GridData data = new GridData(SWT.LEFT, SWT.TOP, true,
                        false);
                // The 350 width hint gives the SWT.WRAP label a width to wrap its message at.
                data.widthHint = 350;

                final String topMessage = Messages.getString("deviceconfig.windows.browsers.message");
                final Label topLabel = new Label(optionShell, SWT.WRAP);
                topLabel.setText(topMessage);
                topLabel.setLayoutData(data);
                optionShell.setLayout(new GridLayout());

                // Every browser starts out selected; the check boxes keep the selection in step
                for (final String browser : browsers) {
                    // Each box needs a fresh GridData, as a layout data object can't be shared.
                    data = new GridData(SWT.CENTER, SWT.CENTER, true,
                            false);
                    data.widthHint = 180;
                    // The list starts with every browser, in input order, matching the boxes
                    // checked below.
                    selectedBrowsers.add(browser);
                    final Button choice = new Button(optionShell, SWT.CHECK);
                    choice.setSelection(true);
                    choice.setText(browser);
                    choice.setLayoutData(data);
                    choice.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(final SelectionEvent event) {
                            // With duplicate names in browsers, unchecking one box removes only
                            // the first matching entry, so one copy remains for each box still
                            // checked.
                            if(choice.getSelection())
                                selectedBrowsers.add(browser);
                            else
                                selectedBrowsers.remove(browser);
                        }
                    });
                }
                // Brings the dialog to the front before open waits for the user's answer.
                optionShell.forceActive();

                // A false result from open counts as cancel, and null marks that for the caller's
                // thread.
                if (!opt.open()) {
                    selectedBrowsers = null;
                }
                opt.close();
            }
        });

        // A cancel becomes an exception, so callers never get null back.
        if (selectedBrowsers == null) {
            throw new ConfigurationInstallationException(
                    Messages.getString("deviceconfig.windows.shortcuts.name"),
                    Messages.getString("deviceconfig.windows.shortcuts.cancelled"));
        } else
            return selectedBrowsers;
    }
}
