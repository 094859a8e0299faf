/*
 * Runs each agent-side checker through check and decodes the bytes it wrote, first on the real
 * machine and then with os.name switched to a Windows name. The check helper builds the Rule and
 * configuration and passes the shared command-output cache, and assertData reads the fields back
 * in order. WmiStandIn keeps its data in static maps, so the After method clears them and restores
 * os.name between tests.
 */
package com.valrivik.enterprise.nac.agent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.maverick.util.ByteArrayReader;
import com.maverick.util.ByteArrayWriter;
import com.valrivik.agent.client.AgentConfiguration;
import com.valrivik.agent.client.WinRegistry;
import com.valrivik.agent.client.WmiStandIn;
import com.valrivik.enterprise.nac.agent.AgentSideChecker;
import com.valrivik.enterprise.nac.agent.Rule;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each checker on this machine and on its Windows branch, with os.name set to a Windows name,
 * the WMI and registry stand-ins filled and the command outputs in the check cache.
 */
public class CheckersTest {

    /**
     * Read once when the class loads, before any test changes os.name, so it keeps the machine's
     * real name for the non-Windows expectations and for the restore.
     */
    private static final String OS_NAME = System.getProperty("os.name");
    /**
     * Cache key for the output of cmd.exe /C ver; keys take the Arrays.toString form of a
     * command's argument array, as the hotfix test builds its own key.
     */
    private static final String VER = "[cmd.exe, /C, ver]";

    /**
     * Written fully qualified because the simple name Rule already refers to the imported agent
     * Rule class.
     */
    @org.junit.Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Map<String, String> cache = new HashMap<String, String>();

    @After
    public void restore() {
        // os.name is a JVM-wide property and WmiStandIn's maps are static, so without this reset
        // both would carry into the next test.
        System.setProperty("os.name", OS_NAME);
        WmiStandIn.clear();
    }

    @Test
    public void osAgentWritesNameVersionPatchLevelAndOnWindowsTheVerLine() throws Exception {
        assertData(check(new GetOSAgent(), "os", ""), OS_NAME, System.getProperty("os.version"),
                System.getProperty("sun.os.patch.level", ""), "");

        // This ver output has line breaks before and after it, and the expected fourth field is
        // the bare line.
        windows("\r\nMicrosoft Windows [Version 10.0.19045.3803]\r\n");
        assertData(check(new GetOSAgent(), "os", ""), "Windows 10", System.getProperty("os.version"),
                System.getProperty("sun.os.patch.level", ""), "Microsoft Windows [Version 10.0.19045.3803]");
    }

    @Test
    public void macAddressAgentWritesOsNameAndThisMachinesMacAddresses() throws Exception {
        List<Object> expected = new ArrayList<Object>(Arrays.asList(OS_NAME));
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] address = networkInterface.getHardwareAddress();
            // Only six-byte hardware addresses count. %02X on a Byte adds 256 to negative values,
            // so byte -81 prints as AF.
            if (address != null && address.length == 6) {
                expected.add(String.format("%02X-%02X-%02X-%02X-%02X-%02X", address[0], address[1], address[2],
                        address[3], address[4], address[5]));
            }
        }
        assertData(check(new GetMacAddressAgent(), "mac", ""), expected.toArray());
    }

    @Test
    public void hotFixesAgentReportsMissingHotFixesOnlyForTheRulesOsVersion() throws Exception {
        assertData(check(new GetHotFixesAgent(), "hotfix", "10.0"), OS_NAME, System.getProperty("os.version"),
                System.getProperty("sun.os.patch.level", ""), "", true);

        windows("Microsoft Windows [Version 10.0.19045.3803]");
        // Resolved against the working directory, so the test must run from a folder that contains
        // nac-agent.
        File script = new File("nac-agent/hotFixScript.vbs").getAbsoluteFile();
        assertTrue(script.exists());
        // The command's last argument is the same "30" that check passes to the Rule. The output
        // has a non-KB line between two KB names, and only the two KB names are expected, in their
        // order.
        cache.put(Arrays.toString(new String[] { "cscript", "//B", script.getPath(), "30" }),
                "KB5031356\r\nMicrosoft (R) Windows Script Host\r\nKB5030219");
        Object[] osDetails = { "Windows 10", System.getProperty("os.version"), System.getProperty("sun.os.patch.level", ""),
                "Microsoft Windows [Version 10.0.19045.3803]" };
        assertData(check(new GetHotFixesAgent(), "hotfix", "10.0"), concat(osDetails, true, "KB5031356", "KB5030219"));
        // The rule asks for 6.1 while ver reports 10.0, so the same cached output yields no hot
        // fix names.
        assertData(check(new GetHotFixesAgent(), "hotfix", "6.1"), concat(osDetails, true));
    }

    @Test
    public void securityAgentReportsAntivirusOrFirewallOnWindows() throws Exception {
        assertData(check(new GetSecurityAgent(), "sec.antivirus", ""), OS_NAME);

        windows("");
        WmiStandIn.addObject("root\\SecurityCenter2", "AntivirusProduct", properties("displayName", "Old AV", "productState", "393472"));
        // Two antivirus products are added, and only the second, Defender, is expected in the
        // output.
        WmiStandIn.addObject("root\\SecurityCenter2", "AntivirusProduct", properties("displayName", "Defender", "productState", "397568"));
        assertData(check(new GetSecurityAgent(), "sec.antivirus", ""), "Windows 10", "displayName=Defender", "productState=397568");

        // properties returns a plain map and addComObject stores the map it is given, so the later
        // put on profile changes what the COM object reports without registering it again.
        Map<String, Object> profile = properties("FirewallEnabled", Boolean.TRUE);
        WmiStandIn.addComObject("HNetCfg.FwMgr", properties("LocalPolicy", properties("CurrentProfile", profile)));
        assertData(check(new GetSecurityAgent(), "sec.firewall", ""), "Windows 10", "windowsFirewall=true");

        profile.put("FirewallEnabled", Boolean.FALSE);
        WmiStandIn.addObject("root\\SecurityCenter2", "FirewallProduct", properties("displayName", "Other FW", "productState", "266256"));
        assertData(check(new GetSecurityAgent(), "sec.firewall", ""), "Windows 10", "windowsFirewall=false",
                "displayName=Other FW", "productState=266256");
    }

    @Test
    public void domainMembershipAgentWritesMembershipAndDomainsOnWindows() throws Exception {
        // Off Windows nothing at all is expected, which assertData checks by requiring available()
        // to be zero.
        assertData(check(new GetDomainMembershipAgent(), "domain", ""));

        windows("");
        WmiStandIn.addObject("root\\cimv2", "Win32_ComputerSystem", properties("PartOfDomain", Boolean.TRUE, "Domain", "corp.example.com"));
        assertData(check(new GetDomainMembershipAgent(), "domain", ""), "Windows 10", true, "corp.example.com");
    }

    @Test
    public void wirelessAdapterAgentWritesTheConnectedWirelessAdaptersOnWindows() throws Exception {
        assertData(check(new GetWirelessAdapterEnabledAgent(), "wifi", ""), "");

        windows("");
        String key = "SYSTEM\\CurrentControlSet\\Control\\Network\\{4D36E972-E325-11CE-BFC1-08002BE10318}\\";
        // The same index ties each adapter's three entries together: SettingID names the registry
        // subkey and DeviceID matches Index. Adapter 1 has MediaSubType 1 and adapter 3 has
        // NetConnectionStatus 7, so only adapter 2, with 2 in both, is expected.
        for (int index = 1; index <= 3; index++) {
            WmiStandIn.addObject("root\\cimv2", "Win32_NetworkAdapterConfiguration",
                    properties("IPEnabled", Boolean.TRUE, "SettingID", "{" + index + "}", "Index", Integer.valueOf(index)));
            WmiStandIn.addObject("root\\cimv2", "Win32_NetworkAdapter",
                    properties("DeviceID", Integer.valueOf(index), "NetConnectionStatus", index == 3 ? "7" : "2", "NetConnectionID", "Adapter " + index));
            WinRegistry.setRegistryValue("", key + "{" + index + "}\\Connection", "MediaSubType", index == 1 ? "1" : "2");
        }
        assertData(check(new GetWirelessAdapterEnabledAgent(), "wifi", ""), "Windows 10", "Adapter 2");
    }

    private void windows(String verOutput) {
        System.setProperty("os.name", "Windows 10");
        cache.put(VER, verOutput);
    }

    private byte[] check(AgentSideChecker checker, String checkerId, String param) throws Exception {
        ByteArrayWriter data = new ByteArrayWriter();
        // The rule carries the checker's own class name, "30" and the parameter. The configuration
        // points at the per-test temporary folder with a keep-alive of 100 ms.
        checker.check(data, new Rule(checkerId, checker.getClass().getName(), "30", param),
                new AgentConfiguration(temp.getRoot(), 100), cache);
        return data.toByteArray();
    }

    private static void assertData(byte[] data, Object... fields) throws Exception {
        ByteArrayReader reader = new ByteArrayReader(data);
        for (Object field : fields) {
            // Boolean fields are read as one byte and all other fields as length-prefixed strings,
            // so an expected field of any other type can never match.
            assertEquals(field, field instanceof Boolean ? (Object) reader.readBoolean() : reader.readString());
        }
        assertEquals(0, reader.available());
    }

    private static Object[] concat(Object[] first, Object... rest) {
        List<Object> all = new ArrayList<Object>(Arrays.asList(first));
        all.addAll(Arrays.asList(rest));
        return all.toArray();
    }

    /**
     * Takes alternating name and value arguments. Names must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException at the last name.
     */
    private static Map<String, Object> properties(Object... namesAndValues) {
        Map<String, Object> properties = new HashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            properties.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return properties;
    }
}
