package com.valrivik.enterprise.deviceconfig.agent;

import com.valrivik.agent.client.AgentClientGUI;

import java.util.Collection;

/**
 * Used to display the dialog to select which browser's to use for the install
 * 
 */
public interface BrowserSelectionDialog {
	/**
	 * Ask the user which browsers they would like to install into
	 * 
	 * @param gui GUI to use
	 * @param browsers browsers
	 * @return selected browsers
	 * @throws ConfigurationInstallationException on error
	 */
	public Collection<String> promptForBrowserSelection(AgentClientGUI gui, Collection<String> browsers) throws ConfigurationInstallationException;
}
