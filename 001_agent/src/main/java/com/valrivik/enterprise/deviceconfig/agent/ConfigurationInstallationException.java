package com.valrivik.enterprise.deviceconfig.agent;

/**
 * Exception that is thrown when an error occurs whilst installing a configuration
 * element
 * 
 */
public class ConfigurationInstallationException extends Exception {

	/**
	 * Name of the configuration element being installed when the error happened, separate from the
	 * message text.
	 */
	private final String configName;
	public ConfigurationInstallationException (String configName, String message) {
		super(message);

		this.configName = configName;
	}
	
	public ConfigurationInstallationException (String configName, String message, Throwable t) {
		super (message, t);

		this.configName = configName;
	}

	public String getConfigName() {
		return configName;
	}
}
