/*
 * Picks one MAC address reader for the running JVM and host, and returns that reader's addresses.
 * The four readers are built once in a static table keyed by id and are shared by every caller.
 * getNetworkInfoId chooses the key again on each call.
 */
package com.valrivik.enterprise.nac.agent.networkinfo;

import com.valrivik.agent.client.util.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;

public final class NetworkInfoManager {

	static Hashtable networkInfos = new Hashtable();

	static {
		NetworkInfoManager.networkInfos.put("java6", new Java6NetworkInfo()); //$NON-NLS-1$
		NetworkInfoManager.networkInfos.put("windows", new WindowsNetworkInfo()); //$NON-NLS-1$
		NetworkInfoManager.networkInfos.put("linux", new LinuxNetworkInfo()); //$NON-NLS-1$
		NetworkInfoManager.networkInfos.put("macOsx", new MacNetworkInfo()); //$NON-NLS-1$
	}

	public static final String[] getMacAddresses() throws IOException {
		NetworkInfo networkInfo = (NetworkInfo) NetworkInfoManager.networkInfos.get(NetworkInfoManager
				.getNetworkInfoId());
		return networkInfo.getMacAddress();
	}

	private static String getNetworkInfoId() throws IOException {
		// The reflection-based reader is used on any host whenever Utils.checkVersion("1.6") is
		// true. Only otherwise does os.name choose, by prefix, e.g. "Windows 7" maps to "windows".
		if (Utils.checkVersion("1.6")) { //$NON-NLS-1$
			return "java6"; //$NON-NLS-1$
		} else {
			String os = System.getProperty("os.name"); //$NON-NLS-1$
			if (os.startsWith("Windows")) { //$NON-NLS-1$
				return "windows"; //$NON-NLS-1$
			} else if (os.startsWith("Linux")) { //$NON-NLS-1$
				return "linux"; //$NON-NLS-1$
			} else if (os.startsWith("Mac OS X")) { //$NON-NLS-1$
				return "macOsx"; //$NON-NLS-1$
			} else {
				// Other systems get an IOException, which getMacAddresses passes to its caller
				// instead of returning an empty array.
				throw new IOException("unknown operating system: " + os); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Prints the OS name, the local host address and each MAC address. Any failure, including an
	 * unknown system, is printed as a stack trace.
	 */
	public static final void main(String[] args) {
		try {
			System.out.println("Network infos"); //$NON-NLS-1$
			System.out.println("  Operating System: " + System.getProperty("os.name")); //$NON-NLS-1$ //$NON-NLS-2$
			System.out.println("  IP/Localhost: " + InetAddress.getLocalHost().getHostAddress()); //$NON-NLS-1$
			String[] macAddresses = NetworkInfoManager.getMacAddresses();
			System.out.println("  MAC Address: "); //$NON-NLS-1$
			for (int i = 0; i < macAddresses.length; i++) {
				String macAddress = macAddresses[i];
				System.out.println("      - " + macAddress); //$NON-NLS-1$
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
