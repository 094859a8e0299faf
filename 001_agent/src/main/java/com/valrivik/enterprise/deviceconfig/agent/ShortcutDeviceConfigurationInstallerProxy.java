/*
 * Installs one item's shortcut elements to the Start Menu, the Desktop and chosen browsers, each
 * step switched on by the agent options. The constructor registers the browser installers in a map
 * keyed by browser name. install copies icons first, then runs the Start Menu and Desktop
 * installers, then asks the user which available browsers to use. It waits until no chosen browser
 * that needs a restart is still running, and then calls each chosen browser installer. A
 * ConfigurationInstallationException at any step stops the rest, and steps already done are not
 * undone.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Proxy {@link DeviceConfigurationInstaller} implementation that uses
 * {@link WindowsShortcutInstaller} and the {@link BrowserShortcutInstaller}
 * implementations. It will additionally prompt the user for which browsers
 * they wish to install shortcuts to and ask them to close any selected
 * browsers that are running.
 * 
 */
public class ShortcutDeviceConfigurationInstallerProxy implements DeviceConfigurationInstaller {

    private final static Log LOG = LogFactory.getLog(ShortcutDeviceConfigurationInstallerProxy.class);

    private final WindowsShortcutInstaller desktopInstaller = new WindowsShortcutInstaller(
            "Desktop", "Desktop", true);
    private final WindowsShortcutInstaller startMenuInstaller = new WindowsShortcutInstaller(
            "StartMenu", "Start Menu", false);
    /**
     * Sorted by browser display name, so getInstalledBrowsers offers browsers in name order; a
     * second installer with the same name would replace the first.
     */
    private final Map<String, BrowserShortcutInstaller> browserInstallers = new TreeMap<String, BrowserShortcutInstaller>();

    public ShortcutDeviceConfigurationInstallerProxy() {
        addBrowserInstaller(new InternetExplorerShortcutInstaller());
        addBrowserInstaller(new FirefoxShortcutInstaller());
        addBrowserInstaller(new ChromeShortcutInstaller());
    }

    /*
     * (non-Javadoc)
     * @see
     * com.valrivik.enterprise.deviceconfig.agent.DeviceConfigurationInstaller#install
     * (org.w3c.dom.Element, DeviceConfigurationAgentOptions, java.io.File,
     * com.valrivik.agent.client.Agent)
     */
    public void install(Element item, DeviceConfigurationAgentOptions options, File configDir, Agent agent) throws ConfigurationInstallationException {

        // Copy icon files
        copyIconFiles(new File(configDir, "images"));

        // Collects every descendant element named shortcut, at any depth; the same list is handed
        // to every installer below.
        NodeList shortcuts = item.getElementsByTagName("shortcut");

        // Install Start Menu if allowed
        if (options.isAddToStartMenu()) {
            startMenuInstaller.install(shortcuts, options, configDir, agent);
        }

        // Install Desktop if allowed
        if (options.isAddToDesktop()) {
            desktopInstaller.install(shortcuts, options, configDir, agent);
        }

        // Install browser(s) if required
        if (options.isAddToBrowser()) {

            // Choose which browsers we want to add to
            Collection<String> selectedBrowsers = promptForBrowserSelection(getInstalledBrowsers(),
                    agent);

            // Check for running browsers
            Collection<String> runningBrowsers = null;
            // The check is repeated after each confirmation, so the user must close the listed
            // browsers and press OK; the loop ends only when none remain running or the user
            // cancels.
            while (!(runningBrowsers = checkForRunningBrowsers(selectedBrowsers)).isEmpty()) {

                // Build up a string of browser:
                // \n\t- Internet Explorer
                // \n\t- Mozilla Firefox
                StringBuilder browsersString = new StringBuilder();
                for (String browser : runningBrowsers) {
                    browsersString.append("\n\t- ").append(browser);
                }

                // Display browsers
                boolean resume = agent.getGUI().confirm(
                        null,
                        0,
                        Messages.getString("ok.title"),
                        Messages.getString("cancel.title"),
                        Messages.getString("deviceconfig.windows.browsers.running.title"),
                        Messages.getString("deviceconfig.windows.browsers.running.message",
                                new String[] { browsersString.toString() }));
                // Cancel aborts the whole install, but Start Menu and Desktop shortcuts created
                // above stay in place.
                if (!resume) {
                    throw new ConfigurationInstallationException(Messages
                            .getString("deviceconfig.windows.shortcuts.name"), Messages
                            .getString("deviceconfig.windows.shortcuts.cancelled"));
                }
            }

            agent.getGUI().popup(null,
                    Messages.getString("deviceconfig.windows.shortcuts.installpopup"),
                    Messages.getString("deviceconfig.windows.popup.title"), null, 3000);

            // Do the installation
            for (String browser : selectedBrowsers) {
                // A null here means the dialog returned a name that no registered installer
                // carries, since the keys are exactly the getBrowserName values.
                BrowserShortcutInstaller installer = browserInstallers.get(browser);
                if (installer == null) {
                    throw new ConfigurationInstallationException(Messages
                            .getString("deviceconfig.windows.shortcuts.name"), Messages
                            .getString("deviceconfig.windows.shortcuts"));
                }
                installer.install(shortcuts, options, configDir, agent);
            }
        }
    }

    /**
     * Only browsers whose installer needs a restart are checked, so Internet Explorer, which
     * answers false, never appears. A failed WMI query counts as not running, as in the Firefox
     * installer.
     */
    private Collection<String> checkForRunningBrowsers(Collection<String> browsers) {
        Collection<String> runningBrowsers = new ArrayList<String>();
        for (String browser : browsers) {
            BrowserShortcutInstaller installer = browserInstallers.get(browser);
            if (installer.isRequiresBrowserRestart() && installer.isBrowserRunning()) {
                runningBrowsers.add(browser);
            }
        }
        return runningBrowsers;
    }

    private void addBrowserInstaller(BrowserShortcutInstaller installer) {
        browserInstallers.put(installer.getBrowserName(), installer);
    }

    /**
     * The dialog class comes from a system property, defaulting to the SWT dialog, and is loaded
     * by reflection, so it needs a public no-argument constructor and must implement
     * BrowserSelectionDialog. A ConfigurationInstallationException from the dialog passes through
     * unchanged; any other failure, such as a missing class or a wrong type, is reported as the UI
     * not being found.
     */
    private Collection<String> promptForBrowserSelection(Collection<String> availableBrowsers,
            Agent agent) throws ConfigurationInstallationException {

        String className = System.getProperty(
                "com.valrivik.enterprise.deviceconfig.browsers.gui",
                "com.valrivik.enterprise.deviceconfig.agent.SWTDeviceConfigurationBrowserSelectionDialog");

        try {
            BrowserSelectionDialog dialog = (BrowserSelectionDialog) Class.forName(className)
                    .newInstance();
            return dialog.promptForBrowserSelection(agent.getGUI(), availableBrowsers);
        } catch (ConfigurationInstallationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationInstallationException(Messages
                    .getString("deviceconfig.windows.shortcuts.name"), Messages
                    .getString("deviceconfig.windows.shortcuts.uinotfound"), e);
        }
    }

    /**
     * Copies the item's images directory to a fixed images folder under the APPDATA directory. A
     * failed mkdirs is only logged and the copy is still tried; an IOException from the copy
     * aborts the install before any shortcut is created.
     */
    private void copyIconFiles(File srcDir) throws ConfigurationInstallationException {

        String appData = System.getenv("APPDATA");
        File destDir = new File(appData + File.separator + "Examplecorp" + File.separator + "SSL VPN" + File.separator
                + "images");

        if (!destDir.exists() && !destDir.mkdirs()) {
            LOG.error("Failed to create icon cache directory: " + destDir.getPath());
        }

        LOG.info("Copying icon files from '" + srcDir.getPath() + "' to '" + destDir.getPath()+"'");

        try {
            Utils.copyFile(srcDir, destDir);
        } catch (IOException e) {
            throw new ConfigurationInstallationException(Messages
                    .getString("deviceconfig.windows.shortcuts.name"), Messages
                    .getString("deviceconfig.windows.shortcuts.iconcopyfail"), e);
        }
    }

    /**
     * Asks every registered installer whether its browser is present and returns the names in map
     * order. Internet Explorer is always included; Firefox is included only when profiles.ini is
     * readable and at least one places.sqlite is writable.
     */
    private Collection<String> getInstalledBrowsers() {
        Collection<String> browsers = new ArrayList<String>();
        for (BrowserShortcutInstaller installer : browserInstallers.values()) {
            if (installer.isBrowserAvailable()) {
                browsers.add(installer.getBrowserName());
            }
        }
        return browsers;
    }
}
