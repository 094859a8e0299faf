/*
 * Contract for adding a list of shortcut elements using files under the configuration directory,
 * failing with ConfigurationInstallationException.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import com.valrivik.agent.client.Agent;

import java.io.File;

import org.w3c.dom.NodeList;

public interface ShortcutInstaller {

    void install(NodeList shortcutElements, DeviceConfigurationAgentOptions options, File configDir, Agent agent) throws ConfigurationInstallationException;

}
