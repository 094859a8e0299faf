/*
 * Reports the wireless network adapters of a Windows host that are IP-enabled and connected.
 * onCheck writes the os.name property and then one string per adapter found by
 * getEnabledWirelessNetworkAdapters. That method joins a WMI query of adapter configurations with
 * a registry lookup per adapter and up to two more WMI queries per wireless adapter. onNotWindows
 * writes a single empty string in place of that output.
 */
package com.valrivik.enterprise.nac.agent.impl;

import com.maverick.util.ByteArrayWriter;
import com.valrivik.agent.client.AgentConfiguration;
import com.valrivik.agent.client.WinRegistry;
import com.valrivik.enterprise.nac.agent.Rule;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetWirelessAdapterEnabledAgent extends AbstractWmiGetAgent {

	// Constants
    private static final String NETWORK_ADAPTOR_KEY = "SYSTEM\\CurrentControlSet\\Control\\Network\\{4D36E972-E325-11CE-BFC1-08002BE10318}";     
    
    // Logger
    static Log LOG = LogFactory.getLog(GetWirelessAdapterEnabledAgent.class);
    
    /**
     * The adapter list is built in full before any name is written. So if a query, a registry read
     * or the Index parse throws, the error is only logged and the output holds just the OS name.
     */
    void onCheck(ByteArrayWriter writer, Rule rule, AgentConfiguration config, Map<String, String> nacCheckResultCache) throws IOException {
    	writer.writeString(System.getProperty("os.name"));    	
        try {        	
        	Vector<String> networkAdapters = getEnabledWirelessNetworkAdapters();
        	for (Enumeration<String> e = networkAdapters.elements(); e.hasMoreElements();) {
        		writer.writeString(e.nextElement());
        	}
        } catch (Exception expt) {
        	LOG.error("Failed to retrieve wireless adapters", expt);
        }  
    }
    
    private Vector<String> getEnabledWirelessNetworkAdapters() throws Exception {
    	Object[] results = executeQuery(DEFAULT_NAMESPACE,"Select * from Win32_NetworkAdapterConfiguration where IPEnabled=TRUE");
    	Vector<String> networkAdaptors = new Vector<String>();
    	for (int index = 0; index < results.length; index++) {
    		String settingId = getStringValue(results[index], "SettingID");
    		if (isWirelessNetworkAdapter(settingId)) {
    			// Index from the configuration row is used as DeviceID in Win32_NetworkAdapter. A
    			// non-numeric value throws NumberFormatException, which ends the whole scan in
    			// onCheck.
    			int deviceId =  Integer.parseInt(getStringValue(results[index], "Index"));
    			if (isDeviceConnected(deviceId)) {
    				String networkAdapterName = getNetworkAdapterName(deviceId);
    				networkAdaptors.add(networkAdapterName);    					
				}
    		}
    	}
    	return networkAdaptors;
    }

	private static boolean isWirelessNetworkAdapter(String settingId) throws Exception {
		String key = NETWORK_ADAPTOR_KEY + "\\" + settingId + "\\Connection";
		// Reads MediaSubType under the adapter's own Connection subkey, built from its SettingID;
		// only the exact string "2" makes this return true.
		String mediaSubType = WinRegistry.getRegistryValue("", key, "MediaSubType", "");
		return "2".equals(mediaSubType);
	}
	
	private boolean isDeviceConnected(int deviceId) throws Exception {		
		try {
			String connectionStatus = getNetworkAdapterConnectionStatus(deviceId);
			// A null status from a missing adapter row matches neither value and counts as not
			// connected. A thrown exception counts as connected.
			return "2".equals(connectionStatus)  || "9".equals(connectionStatus);			
		} catch (Exception expt) {
			// the status could not be queried, treat the device as connected
			return true;
		}
	}

	private String getNetworkAdapterName(int deviceId) throws Exception {
		String networkAdapterValue = getNetworkAdapterValue(deviceId, "NetConnectionID");
		// Falls back to the numeric id when getNetworkAdapterValue gives null, e.g. no row with
		// DeviceID 7 gives the name "7".
		return null == networkAdapterValue ? String.valueOf(deviceId) : networkAdapterValue;
	}

	private String getNetworkAdapterConnectionStatus(int deviceId) throws Exception {
		return getNetworkAdapterValue(deviceId, "NetConnectionStatus");
	}

	private String getNetworkAdapterValue(int deviceId, String name)
			throws Exception {
		// Each call runs its own query and reads only the first row. A connected wireless adapter
		// therefore costs two queries here: one for the status and one for the name.
		Object[] results = executeQuery(DEFAULT_NAMESPACE,
				"Select * from Win32_NetworkAdapter where DeviceID=" + deviceId);	
		if (results.length < 1) {
			return null;
		}			
		return getStringValue(results[0], name);
	}

	public void onNotWindows(ByteArrayWriter baw, Rule rule,
			AgentConfiguration config, Map<String, String> nacCheckResultCache)
			throws IOException {
		baw.writeString(""); // no error, write empty line
	}
}
