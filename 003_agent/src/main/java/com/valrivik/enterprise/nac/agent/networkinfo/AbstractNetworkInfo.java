/*
 * Reads the host's MAC addresses through a template method. getMacAddress runs the subclass's
 * runConfigCommand, passes the output to the subclass's parseMacAddress, and splits the
 * comma-joined result into an array. The final helpers run a command, scan its output line by line
 * for a marker, and keep only six-pair hex candidates, with colons changed to dashes. Any
 * exception is logged and gives an empty array.
 */
package com.valrivik.enterprise.nac.agent.networkinfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractNetworkInfo implements NetworkInfo {
	
	static Log LOG = LogFactory.getLog(AbstractNetworkInfo.class);
	private static final String SEPARATOR = ","; //$NON-NLS-1$
	
	public String[] getMacAddress() {
		String parseMacAddress;
		try {
			parseMacAddress = parseMacAddress(runConfigCommand());
		} catch (Exception exp) {
			LOG.error("Failed to get Mac Address", exp);
			return new String[0];
		}
		// An empty result gives an empty array, not the single empty element that split would
		// return.
		return parseMacAddress.length() == 0 ? new String[0] : parseMacAddress.split(SEPARATOR);
	}
	
	abstract protected String parseMacAddress(String ipConfigResponse) throws Exception;
	
	abstract protected String runConfigCommand() throws IOException;
	
	final protected String parseMacAddress(String ipConfigResponse, String startString, int endPosition) {
		StringBuffer buffer = new StringBuffer();
		StringTokenizer tokenizer = new StringTokenizer(ipConfigResponse, "\n"); //$NON-NLS-1$
		while (tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken().trim();
			int macAddressPosition = line.indexOf(startString);
			if (macAddressPosition > -1) {
				// endPosition counts from the start of the marker, so "HWaddr" with 6 lands just
				// past it. If the line ends inside that span, substring throws, and getMacAddress
				// turns that into an empty array.
				String macAddressCandidate = line.substring(macAddressPosition + endPosition).trim();
				appendIfMacAddress(buffer, macAddressCandidate);		
			}
		}
		return buffer.toString();
	}
	
	final protected void appendIfMacAddress(StringBuffer buffer, String macAddressCandidate) {
		if (isMacAddress(macAddressCandidate)) {
			if (buffer.length() > 0) {
				buffer.append(SEPARATOR);
			}
			buffer.append(macAddressCandidate.replaceAll(":", "-")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	final protected String runConfigCommand(String command) throws IOException {
		Process process = Runtime.getRuntime().exec(command);		
		InputStream stdoutStream = new BufferedInputStream(process.getInputStream());
		StringBuffer buffer = new StringBuffer();
		try {
			while(true) {
			  int c = stdoutStream.read();
			  if (c == -1) {
				  break;
			  }		   
			  // Each byte is cast straight to a char, one to one.
			  buffer.append((char)c);
			}
		} finally {
			// All three of the process's streams are released, also when reading fails.
			stdoutStream.close();
			process.getErrorStream().close();
			process.getOutputStream().close();
		}
		return buffer.toString();
	}
	
	final protected boolean isMacAddress(String macAddressCandidate) {
		boolean matches = macAddressCandidate.matches("^([0-9a-fA-F]{2}([:-]|$)){6}$"); //$NON-NLS-1$
		// The regex alone accepts a trailing separator, as in "00:30:48:D2:AF:76:" (18
		// characters), and the length test of 17 rejects it. Mixed separators such as
		// "00:30-48:D2:AF:76" still pass.
		if (matches && macAddressCandidate.length() == 17) {
			return true;
		}
		return false;
	}
}
