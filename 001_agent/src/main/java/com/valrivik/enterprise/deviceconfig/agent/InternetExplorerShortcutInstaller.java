package com.valrivik.enterprise.deviceconfig.agent;

import com.valrivik.agent.client.JacobWmiService;
import com.valrivik.agent.client.JavaWmiService;
import com.valrivik.agent.client.JawinWmiService;
import com.valrivik.agent.client.util.Utils;

/**
 * Internet Explorer bookmark installer. Installs shortcuts to the Favorites
 * folder.
 * 
 */
public class InternetExplorerShortcutInstaller extends WindowsShortcutInstaller implements BrowserShortcutInstaller {

    private final JavaWmiService javaWmiService;

    public InternetExplorerShortcutInstaller() {
        // Shortcuts go into the user's Favorites folder; the third flag matches the desktop
        // installer's.
        super("Favorites", "Favorites", true);
        if (Utils.isSupportedJRE("+1.5")) {
            javaWmiService = new JacobWmiService();
        } else {
            javaWmiService = new JawinWmiService();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.valrivik.enterprise.deviceconfig.agent.BrowserShortcutInstaller#
     * isBrowserAvailable()
     */
    public boolean isBrowserAvailable() {
        // Internet Explorer is always assumed to be available
        return true;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.valrivik.enterprise.deviceconfig.agent.BrowserShortcutInstaller#getBrowserName
     * ()
     */
    public String getBrowserName() {
        return Messages.getString("deviceconfig.windows.browsers.msie.name");
    }

    /*
     * (non-Javadoc)
     * @see
     * com.valrivik.enterprise.deviceconfig.agent.BrowserShortcutInstaller#isRequiresBrowserRestart
     * ()
     */
    public boolean isRequiresBrowserRestart() {
        // IE does not have to be restarted to pick up Favorites shortcuts
        return false;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.valrivik.enterprise.deviceconfig.agent.BrowserShortcutInstaller#isBrowserRunning
     * ()
     */
    public boolean isBrowserRunning() {
        // Any WMI failure is reported as "not running".
        try {
            Object[] results = javaWmiService.executeQuery("root\\cimv2",
                    "SELECT ProcessId FROM Win32_process WHERE Name ='iexplore.exe'");
            return results.length != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
