package com.valrivik.enterprise.nac.agent.networkinfo;

/**
 * Implement this to provide means to extract the mac addresses from
 * the operating system.
 */
public interface NetworkInfo {
	/**
	 * Get all MAC addresses active on this computer.
	 * 
	 * @return array of MAC address string representations, an empty array if they could not be read.
	 */
	public String[] getMacAddress();
}
