/*
 * Installs a certificate described by an XML element by running a PowerShell import script from
 * the bundle's folder under the config directory. The certificate path and the password are taken
 * from the element's attributes. The assembled command goes to ExecutableConfigurationInstaller,
 * together with a localized display name that includes the certificate attribute.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import com.valrivik.agent.client.Agent;

import java.io.File;

import org.w3c.dom.Element;

public class CertificateDeviceConfigurationInstaller implements DeviceConfigurationInstaller {

	private final String bundleId;

	/**
	 * Constructor
	 * @param bundleId id of bundle
	 */
	public CertificateDeviceConfigurationInstaller(String bundleId) {
		this.bundleId = bundleId;
	}

	/* (non-Javadoc)
	 * @see com.valrivik.enterprise.deviceconfig.agent.DeviceConfigurationInstaller#install(org.w3c.dom.Element, com.valrivik.enterprise.deviceconfig.agent.DeviceConfigurationAgentOptions, java.io.File, com.valrivik.agent.client.Agent)
	 */
	public void install(Element item, DeviceConfigurationAgentOptions options, File configDir, Agent agent) throws ConfigurationInstallationException {
		String certLocation = item.getAttribute("certFile");
		String password = item.getAttribute("password");
		// Both the script and the certificate resolve under configDir/bundleId; for example,
		// configDir C:\cfg and bundle b1 give the script C:\cfg\b1\importcert.ps1.
		String confDirPath = configDir.getAbsolutePath() + File.separator + bundleId;
		String[] args = {
			"powershell",
			"-ExecutionPolicy",
			"Bypass",
			"-NoLogo",
			"-NonInteractive",
			"-NoProfile",
			"-File",
			confDirPath + File.separator + "importcert.ps1",
			"-certFile",
			confDirPath + File.separator + certLocation,
			"-password",
			password
		};
		ExecutableConfigurationInstaller installer = new ExecutableConfigurationInstaller();
		installer.executeCommand(args, configDir, Messages.getString("deviceconfig.windows.certs.name", new Object[] { certLocation }), true);
	}
}
