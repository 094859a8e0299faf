/*
 * Reads MAC addresses on Linux by running ifconfig and taking the text after each HWaddr marker.
 */
package com.valrivik.enterprise.nac.agent.networkinfo;

import java.io.IOException;

public class LinuxNetworkInfo extends AbstractNetworkInfo {

	@Override
	protected String parseMacAddress(String ipConfigResponse) {
		// The 6 skips exactly the length of "HWaddr", and the trim removes the space before the
		// address.
		return parseMacAddress(ipConfigResponse, "HWaddr", 6); //$NON-NLS-1$
	}

	@Override
	protected String runConfigCommand() throws IOException {
		return runConfigCommand("ifconfig"); //$NON-NLS-1$
	}
	
	
	
	
	
	/**
	 * Holds multi-interface ifconfig output in the form parseMacAddress reads. Traced through it,
	 * the br0 line is trimmed and HWaddr is found. The text six characters past the marker trims
	 * to "00:30:48:D2:AF:76", which is 17 characters long and passes isMacAddress, so
	 * "00-30-48-D2-AF-76" is appended. Lines without the marker are skipped, such as the inet, RX
	 * and TX lines and the whole lo block. Blank lines never reach the loop, because
	 * StringTokenizer drops empty tokens. Addresses are not de-duplicated. The whole string yields
	 * seven entries, one each for br0, br0:0, br1, eth0, eth1, tap0 and tap1. "00-30-48-D2-AF-76"
	 * appears three times and "00-30-48-D2-AF-77" twice.
	 */
	String result = "br0       Link encap:Ethernet  HWaddr 00:30:48:D2:AF:76\n"+ //$NON-NLS-1$
	"inet addr:10.14.0.154  Bcast:10.14.127.255  Mask:255.255.128.0\n"+ //$NON-NLS-1$
	"inet6 addr: fe80::230:48ff:fed2:af76/64 Scope:Link\n"+ //$NON-NLS-1$
	"UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1\n"+ //$NON-NLS-1$
	"RX packets:12019 errors:0 dropped:0 overruns:0 frame:0\n"+ //$NON-NLS-1$
	"TX packets:5492 errors:0 dropped:0 overruns:0 carrier:0\n"+ //$NON-NLS-1$
	"collisions:0 txqueuelen:0\n"+ //$NON-NLS-1$
	"RX bytes:10934419 (10.4 Mb)  TX bytes:719003 (702.1 Kb)\n"+ //$NON-NLS-1$
	"\n"+ //$NON-NLS-1$
	"br0:0     Link encap:Ethernet  HWaddr 00:30:48:D2:AF:76\n"+ //$NON-NLS-1$
	"inet addr:10.14.22.1  Bcast:10.255.255.255  Mask:255.0.0.0\n"+ //$NON-NLS-1$
	"UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1\n"+ //$NON-NLS-1$
	"\n"+ //$NON-NLS-1$
	"br1       Link encap:Ethernet  HWaddr 00:30:48:D2:AF:77\n"+ //$NON-NLS-1$
	"inet addr:192.168.50.77  Bcast:192.168.50.255  Mask:255.255.255.0\n"+ //$NON-NLS-1$
	"inet6 addr: fe80::230:48ff:fed2:af77/64 Scope:Link\n"+ //$NON-NLS-1$
	"UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1\n"+ //$NON-NLS-1$
	"RX packets:0 errors:0 dropped:0 overruns:0 frame:0\n"+ //$NON-NLS-1$
	"TX packets:6 errors:0 dropped:0 overruns:0 carrier:0\n"+ //$NON-NLS-1$
	"collisions:0 txqueuelen:0\n"+ //$NON-NLS-1$
	"RX bytes:0 (0.0 b)  TX bytes:468 (468.0 b)\n"+ //$NON-NLS-1$
	"\n"+ //$NON-NLS-1$
	"eth0      Link encap:Ethernet  HWaddr 00:30:48:D2:AF:76\n"+ //$NON-NLS-1$
	"inet6 addr: fe80::230:48ff:fed2:af76/64 Scope:Link\n"+ //$NON-NLS-1$
	"UP BROADCAST RUNNING PROMISC MULTICAST  MTU:1500  Metric:1\n"+ //$NON-NLS-1$
	"RX packets:12794 errors:0 dropped:0 overruns:0 frame:0\n"+ //$NON-NLS-1$
	"TX packets:5515 errors:0 dropped:0 overruns:0 carrier:0\n"+ //$NON-NLS-1$
	"collisions:0 txqueuelen:1000\n"+ //$NON-NLS-1$
	"RX bytes:11158171 (10.6 Mb)  TX bytes:754260 (736.5 Kb)\n"+ //$NON-NLS-1$
	"Interrupt:20 Base address:0xc000\n"+ //$NON-NLS-1$
	"\n"+ //$NON-NLS-1$
	"eth1      Link encap:Ethernet  HWaddr 00:30:48:D2:AF:77\n"+ //$NON-NLS-1$
	"UP BROADCAST PROMISC MULTICAST  MTU:1500  Metric:1\n"+ //$NON-NLS-1$
	"RX packets:0 errors:0 dropped:0 overruns:0 frame:0\n"+ //$NON-NLS-1$
	"TX packets:0 errors:0 dropped:0 overruns:0 carrier:0\n"+ //$NON-NLS-1$
	"collisions:0 txqueuelen:1000\n"+ //$NON-NLS-1$
	"RX bytes:0 (0.0 b)  TX bytes:0 (0.0 b)\n"+ //$NON-NLS-1$
	"Interrupt:23 Base address:0x6000\n"+ //$NON-NLS-1$
	"\n"+ //$NON-NLS-1$
	"lo        Link encap:Local Loopback\n"+ //$NON-NLS-1$
	"inet addr:127.0.0.1  Mask:255.0.0.0\n"+ //$NON-NLS-1$
	"inet6 addr: ::1/128 Scope:Host\n"+ //$NON-NLS-1$
	"UP LOOPBACK RUNNING  MTU:16436  Metric:1\n"+ //$NON-NLS-1$
	"RX packets:21436 errors:0 dropped:0 overruns:0 frame:0\n"+ //$NON-NLS-1$
	"TX packets:21436 errors:0 dropped:0 overruns:0 carrier:0\n"+ //$NON-NLS-1$
	"collisions:0 txqueuelen:0\n"+ //$NON-NLS-1$
	"RX bytes:81676655 (77.8 Mb)  TX bytes:81676655 (77.8 Mb)\n"+ //$NON-NLS-1$
	"\n"+ //$NON-NLS-1$
	"tap0      Link encap:Ethernet  HWaddr 1E:4C:DB:02:AD:2B\n"+ //$NON-NLS-1$
	"inet6 addr: fe80::1c4c:dbff:fe02:ad2b/64 Scope:Link\n"+ //$NON-NLS-1$
	"UP BROADCAST RUNNING PROMISC MULTICAST  MTU:1500  Metric:1\n"+ //$NON-NLS-1$
	"RX packets:0 errors:0 dropped:0 overruns:0 frame:0\n"+ //$NON-NLS-1$
	"TX packets:2531 errors:0 dropped:231 overruns:0 carrier:0\n"+ //$NON-NLS-1$
	"collisions:0 txqueuelen:500\n"+ //$NON-NLS-1$
	"RX bytes:0 (0.0 b)  TX bytes:217076 (211.9 Kb)\n"+ //$NON-NLS-1$
	"\n"+ //$NON-NLS-1$
	"tap1      Link encap:Ethernet  HWaddr CA:F7:D2:EA:70:D5\n"+ //$NON-NLS-1$
	"inet6 addr: fe80::c8f7:d2ff:feea:70d5/64 Scope:Link\n"+ //$NON-NLS-1$
	"UP BROADCAST RUNNING PROMISC MULTICAST  MTU:1500  Metric:1\n"+ //$NON-NLS-1$
	"RX packets:0 errors:0 dropped:0 overruns:0 frame:0\n"+ //$NON-NLS-1$
	"TX packets:0 errors:0 dropped:6 overruns:0 carrier:0\n"+ //$NON-NLS-1$
	"collisions:0 txqueuelen:500\n"+ //$NON-NLS-1$
	"RX bytes:0 (0.0 b)  TX bytes:0 (0.0 b)\n"; //$NON-NLS-1$
}
