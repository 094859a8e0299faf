/*
 * Sets up an IPsec connection by running an external script named in the configuration item. The
 * script gets four quoted arguments: the bundle's configuration directory, the phone number, the
 * pre-shared key, and True or False for whether launch is allowed.
 * ExecutableConfigurationInstaller runs the command.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.util.Utils;

import java.io.File;

import org.w3c.dom.Element;

public class IpSecDeviceConfigurationInstaller implements DeviceConfigurationInstaller {

    private final String bundleId;

    public IpSecDeviceConfigurationInstaller(String bundleId) {
        this.bundleId = bundleId;
    }

    public void install(Element item, DeviceConfigurationAgentOptions options, File configDir, Agent agent) throws ConfigurationInstallationException {

        String scriptLocation = item.getAttribute("scriptLocation");
        File confDir = new File(configDir, bundleId);
        String phoneNumber = item.getAttribute("phonenumber");
        String psk = item.getAttribute("psk");
        // With /S, cmd removes only the first and last quote of the /C string, so the whole line
        // is wrapped in one extra outer pair, e.g. ""script" "dir" "number" "key" "True"".
        String[] args = new String[] { "cmd.exe", "/S", "/C",
                "\"\"" + Utils.escapeForCmdPrompt(scriptLocation) + "\" \"" + confDir.getAbsolutePath() + "\" \"" + Utils.escapeForCmdPrompt(phoneNumber) + "\" \"" + Utils.escapeForCmdPrompt(psk) + "\" " + "\"" + (options.isLaunchAllowed() ? "True" : "False") + "\"" + "\"" };

        ExecutableConfigurationInstaller delegate = new ExecutableConfigurationInstaller();
        delegate.executeCommand(args, confDir, Messages.getString("deviceconfig.windows.ipsec.name"), false);
    }
}
