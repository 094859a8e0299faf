/*
 * Reads MAC addresses from ipconfig /all output.
 */
package com.valrivik.enterprise.nac.agent.networkinfo;

import java.io.IOException;

public class WindowsNetworkInfo extends AbstractNetworkInfo {

	@Override
	protected String parseMacAddress(String ipConfigResponse) {
		// Keeps the text after each line's first colon only if it forms a MAC address.
		return parseMacAddress(ipConfigResponse, ":", 1); //$NON-NLS-1$
	}

	@Override
	protected String runConfigCommand() throws IOException {
		return runConfigCommand("ipconfig /all"); //$NON-NLS-1$
	}
}
