/*
 * Reads MAC addresses on Mac OS X by running ifconfig and taking the text after each "ether"
 * marker.
 */
package com.valrivik.enterprise.nac.agent.networkinfo;

import java.io.IOException;

public class MacNetworkInfo extends AbstractNetworkInfo {

	@Override
	protected String parseMacAddress(String ipConfigResponse) {
		// The 6 skips "ether" and the space after it, and case is kept, so "ether
		// 00:30:65:bd:98:a6" gives "00-30-65-bd-98-a6".
		return parseMacAddress(ipConfigResponse, "ether", 6); //$NON-NLS-1$
	}

	@Override
	protected String runConfigCommand() throws IOException {
		return runConfigCommand("ifconfig"); //$NON-NLS-1$
	}
	
	
	
	
	/**
	 * Parsed, this output yields "00-30-65-bd-98-a6,00-30-65-00-82-9c", one entry each for en0 and
	 * en1; lo0 has no ether line.
	 */
	String result = "lo0: flags=8049 mtu 16384\n"+ //$NON-NLS-1$
	"inet 127.0.0.1 netmask 0xff000000 \n"+ //$NON-NLS-1$
	"en0: flags=8863 mtu 1500\n"+ //$NON-NLS-1$
	"        ether 00:30:65:bd:98:a6 \n"+ //$NON-NLS-1$
	"        media: autoselect (none) status: inactive\n"+ //$NON-NLS-1$
    "        supported media: none autoselect 10baseT/UTP  10baseT/UTP  100baseTX  100baseTX \n"+ //$NON-NLS-1$
	"en1: flags=8863 mtu 1500\n"+ //$NON-NLS-1$
	"        inet aaa.bbb.ccc.ddd netmask 0xffffff00 broadcast aaa.bbb.ccc.255\n"+ //$NON-NLS-1$
	"        ether 00:30:65:00:82:9c \n"+ //$NON-NLS-1$
	"        media: autoselect status: active\n"+ //$NON-NLS-1$
	"        supported media: autoselect\n"; //$NON-NLS-1$
}
