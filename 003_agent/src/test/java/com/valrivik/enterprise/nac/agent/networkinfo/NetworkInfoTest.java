/*
 * Checks the network info code two ways. The printed report of main is compared with text rebuilt
 * from getMacAddresses and the local host address, and each platform parser's output for a sample
 * is compared with the expected comma-joined MAC addresses.
 */
package com.valrivik.enterprise.nac.agent.networkinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;

import org.junit.Test;

public class NetworkInfoTest {

    @Test
    public void mainPrintsOsLocalAddressAndMacAddresses() throws Exception {
        StringBuilder expected = new StringBuilder("Network infos\n  Operating System: " + System.getProperty("os.name")
                + "\n  IP/Localhost: " + InetAddress.getLocalHost().getHostAddress() + "\n  MAC Address: \n");
        // Built from NetworkInfoManager's own MAC list, so the expected text fits whatever
        // interfaces this machine has.
        for (String macAddress : NetworkInfoManager.getMacAddresses()) {
            expected.append("      - ").append(macAddress).append('\n');
        }
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            NetworkInfoManager.main(new String[0]);
        } finally {
            // Restored in finally, so System.out is put back even when main throws.
            System.setOut(out);
        }
        // Normalises the platform line separator so that println output also matches on Windows.
        assertEquals(expected.toString(), printed.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test
    public void parsersFindTheMacAddressesInTheirSamples() {
        LinuxNetworkInfo linux = new LinuxNetworkInfo();
        // Each parser reads the sample in its own result field, and duplicates stay in sample
        // order.
        assertEquals("00-30-48-D2-AF-76,00-30-48-D2-AF-76,00-30-48-D2-AF-77,00-30-48-D2-AF-76,00-30-48-D2-AF-77,"
                + "1E-4C-DB-02-AD-2B,CA-F7-D2-EA-70-D5", linux.parseMacAddress(linux.result));
        MacNetworkInfo mac = new MacNetworkInfo();
        // The Mac parser is expected to keep the sample's lowercase hex.
        assertEquals("00-30-65-bd-98-a6,00-30-65-00-82-9c", mac.parseMacAddress(mac.result));
        assertEquals("00-1A-2B-3C-4D-5E", new WindowsNetworkInfo().parseMacAddress("Ethernet adapter Ethernet:\r\n"
                + "   Physical Address. . . . . . . . . : 00-1A-2B-3C-4D-5E\r\n   DHCP Enabled. . . . . . . . . . . : Yes\r\n"
                + "   IPv4 Address. . . . . . . . . . . : 192.168.1.10(Preferred)\r\n   Default Gateway . . . . . . . . . : fe80::1%11\r\n"));
    }

    @Test
    public void noMacAddressFoundGivesAnEmptyArray() {
        // Overrides the command output with a loopback-only listing that has no hardware address,
        // so getMacAddress must return an empty array rather than null.
        LinuxNetworkInfo loopbackOnly = new LinuxNetworkInfo() {
            protected String runConfigCommand() {
                return "lo        Link encap:Local Loopback\ninet addr:127.0.0.1  Mask:255.0.0.0\n";
            }
        };
        assertArrayEquals(new String[0], loopbackOnly.getMacAddress());
    }
}
