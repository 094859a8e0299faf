/*
 * Reads MAC addresses from the JVM's network interface list, calling NetworkInterface and
 * String.format through reflection. No command output is involved: runConfigCommand returns null
 * and parseMacAddress ignores its argument.
 */
package com.valrivik.enterprise.nac.agent.networkinfo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;

public class Java6NetworkInfo extends AbstractNetworkInfo {

	@Override
	protected String parseMacAddress(String ipConfigResponse) throws Exception {
		StringBuffer buffer = new StringBuffer();
		Class networkInterfaceClass = Class.forName("java.net.NetworkInterface"); //$NON-NLS-1$
		Method getNetworkInterfaces = networkInterfaceClass.getMethod("getNetworkInterfaces"); //$NON-NLS-1$
		Enumeration networkInterfaces =  (Enumeration) getNetworkInterfaces.invoke(null);
		while (networkInterfaces.hasMoreElements()) {
			Object networkInterface = networkInterfaces.nextElement();
			Method getHardwareAddress = networkInterfaceClass.getMethod("getHardwareAddress"); //$NON-NLS-1$
			byte[] hardwareAddress = (byte[]) getHardwareAddress.invoke(networkInterface);
			// Interfaces that return no hardware address are skipped.
			if (hardwareAddress != null) {
				String macAddressCandidate = ""; //$NON-NLS-1$
				for (int i = 0; i < hardwareAddress.length; i++) {
					Method formatMethod = macAddressCandidate.getClass().getMethod("format", String.class, Object[].class); //$NON-NLS-1$
					// Six bytes give e.g. "00-30-48-D2-AF-76". %02X prints a negative Byte as its
					// unsigned value, so 0xD2 gives "D2". Addresses that are not six bytes long
					// fail the length check in appendIfMacAddress and are dropped.
					macAddressCandidate += formatMethod.invoke(null, "%02X%s", new Object[]{new Byte(hardwareAddress[i]), i < hardwareAddress.length - 1 ? "-" : ""}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$		
				}					
				appendIfMacAddress(buffer, macAddressCandidate);
			}
		}
		return buffer.toString();
	}

	@Override
	protected String runConfigCommand() throws IOException {
		return null;
	}
}
