/*
 * Sets up a PPTP connection by running the script named in the item. The script gets the bundle's
 * configuration directory, the phone number and the launch-allowed flag as quoted arguments, and
 * ExecutableConfigurationInstaller runs the command.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.util.Utils;

import java.io.File;

import org.w3c.dom.Element;

public class PptpDeviceConfigurationInstaller implements DeviceConfigurationInstaller {

    private final String bundleId;

    public PptpDeviceConfigurationInstaller(String bundleId) {
        this.bundleId = bundleId;
    }

    public void install(Element item, DeviceConfigurationAgentOptions options, File configDir, Agent agent) throws ConfigurationInstallationException {

        String scriptLocation = item.getAttribute("scriptLocation");
        File confDir = new File(configDir, bundleId);
        String phoneNumber = item.getAttribute("phonenumber");
        // Quoted like the IPsec command but without a key argument; the outermost quote pair is
        // the one cmd /S strips before running the script.
        String[] args = new String[] { "cmd.exe", "/S", "/C",
                "\"\"" + Utils.escapeForCmdPrompt(scriptLocation) + "\" \"" + confDir.getAbsolutePath() + "\" \"" + Utils.escapeForCmdPrompt(phoneNumber) + "\" " + "\"" + (options.isLaunchAllowed() ? "True" : "False") + "\"" + "\"" };

        ExecutableConfigurationInstaller delegate = new ExecutableConfigurationInstaller();
        delegate.executeCommand(args, confDir, Messages.getString("deviceconfig.windows.pptp.name"), true);
    }
}
