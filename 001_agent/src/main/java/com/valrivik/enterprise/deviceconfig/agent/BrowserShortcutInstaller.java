package com.valrivik.enterprise.deviceconfig.agent;

/**
 * Browser-specific shortcut installer that also reports whether the browser exists, is running,
 * and needs a restart before new shortcuts show up.
 */
public interface BrowserShortcutInstaller extends ShortcutInstaller {
	/**
	 * Check if a particular Browser is available by looking to see if its
	 * customization files are present.
	 * 
	 * @return browser available
	 */
	public boolean isBrowserAvailable();

	/**
	 * Get the Browser name
	 * 
	 * @return browser name
	 */
	public String getBrowserName();

	/**
	 * Return whether the Browser must be restarted for the shortcuts to appear
	 * 
	 * @return browser restart required
	 */
	public boolean isRequiresBrowserRestart();

	/**
	 * Return whether the relevant Browser is running
	 * 
	 * @return browser running
	 */
	public boolean isBrowserRunning();

}
