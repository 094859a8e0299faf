/*
 * Creates SWTDeviceConfigurationBrowserSelectionDialog by class name and runs
 * promptForBrowserSelection on a worker thread, while the test thread pumps the Display's events.
 * A repeating timer waits until the GUI shell has a visible child shell, records that dialog's
 * check box states in ticked, and then runs the test's user action on it. The worker stores either
 * the returned selection or the ConfigurationInstallationException in result, and the tests assert
 * on it after the worker ends.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrivik.agent.client.gui.swt.SWTSystemTrayGUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * Opens the dialog as the shortcut installer loads it, on the agent's SWT GUI, from another
 * thread, while this UI thread acts as the user.
 */
public class SWTDeviceConfigurationBrowserSelectionDialogTest {

    /**
     * Each test gets its own Display, disposed in disposeDisplay.
     */
    private final Display display = new Display();
    private final SWTSystemTrayGUI gui = new SWTSystemTrayGUI(display);
    /**
     * Check box states in child order, taken once when the dialog is first seen.
     */
    private final List<Boolean> ticked = new ArrayList<Boolean>();
    /**
     * Written by the worker thread, either a Collection of browser names or the exception it
     * threw.
     */
    private Object result;

    @After
    public void disposeDisplay() {
        display.dispose();
    }

    @Test
    public void everyBrowserStartsTickedAndInstallReturnsTheTickedOnes() throws Exception {
        prompt(shell -> {
            untick(shell, "Internet Explorer");
            press(shell, Messages.getString("install.title"));
        });

        // All three browsers start ticked; unticking Internet Explorer leaves the other two in
        // offered order.
        assertEquals(Arrays.asList(true, true, true), ticked);
        assertEquals(Arrays.asList("Google Chrome", "Mozilla Firefox"), result);
    }

    @Test
    public void cancelEndsInTheShortcutItemsCancelledError() throws Exception {
        prompt(shell -> press(shell, Messages.getString("cancel.title")));

        // Cancel must surface as ConfigurationInstallationException carrying the shortcuts name
        // and cancelled text.
        ConfigurationInstallationException cancelled = (ConfigurationInstallationException) result;
        assertEquals(Messages.getString("deviceconfig.windows.shortcuts.name"), cancelled.getConfigName());
        assertEquals(Messages.getString("deviceconfig.windows.shortcuts.cancelled"), cancelled.getMessage());
    }

    private void prompt(Consumer<Shell> user) throws Exception {
        final BrowserSelectionDialog dialog = (BrowserSelectionDialog) Class.forName(
                "com.valrivik.enterprise.deviceconfig.agent.SWTDeviceConfigurationBrowserSelectionDialog")
                .getDeclaredConstructor().newInstance();
        Thread installer = new Thread(() -> {
            try {
                result = dialog.promptForBrowserSelection(gui,
                        Arrays.asList("Google Chrome", "Internet Explorer", "Mozilla Firefox"));
            } catch (ConfigurationInstallationException e) {
                result = e;
            }
        });
        installer.start();
        actWhenOpen(user);
        // This thread owns the Display, so it must dispatch events. When none is pending, join(10)
        // waits briefly instead of spinning, until the worker returns or throws.
        while (installer.isAlive()) {
            if (!display.readAndDispatch()) {
                installer.join(10);
            }
        }
    }

    private void actWhenOpen(Consumer<Shell> user) {
        // Reschedules itself every 100 ms until a dialog shell is visible, then acts on the first
        // child shell only.
        display.timerExec(100, () -> {
            Shell[] dialogs = gui.getShell().getShells();
            if (dialogs.length == 0 || !dialogs[0].isVisible()) {
                actWhenOpen(user);
                return;
            }
            for (Control control : dialogs[0].getChildren()) {
                // Only SWT.CHECK buttons are recorded, so the Install and Cancel push buttons are
                // left out.
                if ((control.getStyle() & SWT.CHECK) != 0) {
                    ticked.add(((Button) control).getSelection());
                }
            }
            user.accept(dialogs[0]);
        });
    }

    private static void untick(Shell shell, String browser) {
        for (Control control : shell.getChildren()) {
            if (control instanceof Button && browser.equals(((Button) control).getText())) {
                ((Button) control).setSelection(false);
                // setSelection fires no Selection event, so listeners are notified explicitly.
                control.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("No check box for " + browser);
    }

    private static void press(Composite parent, String text) {
        // Searches nested composites recursively and notifies every button with that label, not
        // just the first.
        for (Control control : parent.getChildren()) {
            if (control instanceof Button && text.equals(((Button) control).getText())) {
                control.notifyListeners(SWT.Selection, new Event());
            } else if (control instanceof Composite) {
                press((Composite) control, text);
            }
        }
    }
}
