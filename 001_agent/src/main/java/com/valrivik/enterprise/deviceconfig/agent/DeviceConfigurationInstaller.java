/*
 * Contract for one manifest item type: install applies an item element using shared options and
 * the extracted files.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import com.valrivik.agent.client.Agent;

import java.io.File;

import org.w3c.dom.Element;

public interface DeviceConfigurationInstaller {
        public void install(Element itemElement,
                        DeviceConfigurationAgentOptions options, File configDir, Agent agent) throws ConfigurationInstallationException;
}
