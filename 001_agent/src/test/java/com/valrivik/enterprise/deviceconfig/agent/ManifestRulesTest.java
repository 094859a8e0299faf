/*
 * Feeds DeviceConfigurationAgentProxy manifests that break its rules, using the same pending-job
 * setup, and asserts which scripts ran, which messages appeared and whether the cached job was
 * removed.
 */
package com.valrivik.enterprise.deviceconfig.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class ManifestRulesTest extends DeviceConfigurationTestSupport {

    @Test
    public void emptyIdConfiguresNothing() throws Exception {
        // The empty id still writes an empty pending marker and uses the gateway root as the job
        // folder; nothing runs and no popup appears.
        pendingJob("", OPTIONS, DeviceConfigurationAgentProxyTest.IPSEC);
        jobScript("", "valrivik-enterprise-ipsec/ipsec.cmd", "ipsec");

        proxy.start();

        assertFalse(new File(out, "ipsec").exists());
        assertTrue(gui.popups.isEmpty());
    }

    @Test
    public void unknownTagStopsTheItemsAfterItWithoutAMessage() throws Exception {
        // The unknown tag sits between pptp and ipsec, so pptp runs and ipsec does not. No
        // completion confirm follows, yet the cached job is still removed.
        pendingJob("job", OPTIONS, DeviceConfigurationAgentProxyTest.PPTP + "<unknown/>" + DeviceConfigurationAgentProxyTest.IPSEC);
        jobScript("job", "valrivik-enterprise-pptp/pptp.cmd", "pptp");
        jobScript("job", "valrivik-enterprise-ipsec/ipsec.cmd", "ipsec");

        proxy.start();

        assertTrue(new File(out, "pptp").exists());
        assertFalse(new File(out, "ipsec").exists());
        assertTrue(gui.confirms.isEmpty());
        assertFalse(jobDir("job").exists());
    }

    @Test
    public void installerFailureMarksTheRunFailedButLaterItemsRun() throws Exception {
        pendingJob("job", OPTIONS, DeviceConfigurationAgentProxyTest.IPSEC + DeviceConfigurationAgentProxyTest.PPTP);
        // The ipsec script exits with status 3. PPTP still runs after it, and the single
        // completion confirm is FAILURE.
        write(new File(gatewayDir, "job/files/valrivik-enterprise-ipsec/ipsec.cmd"), "exit 3\n");
        jobScript("job", "valrivik-enterprise-pptp/pptp.cmd", "pptp");

        proxy.start();

        assertTrue(new File(out, "pptp").exists());
        assertEquals(Arrays.asList(DeviceConfigurationAgentProxyTest.FAILURE), gui.confirms);
    }

    @Test
    public void unreadableManifestRunsNothingAndRemovesTheFetchedFiles() throws Exception {
        pendingJob("job", OPTIONS, DeviceConfigurationAgentProxyTest.IPSEC);
        jobScript("job", "valrivik-enterprise-ipsec/ipsec.cmd", "ipsec");
        // Overwrites the manifest with truncated XML after the job was set up.
        write(new File(gatewayDir, "job/manifest.xml"), "<manifest><configurationItems>");

        proxy.start();

        assertFalse(new File(out, "ipsec").exists());
        assertFalse(jobDir("job").exists());
    }

    @Test
    public void optionsBlockMustBeUniqueWithOneShortcutsElement() throws Exception {
        // Three variants: no options block, two blocks, and a block without a shortcuts element.
        // The same id is reused, and each pass rewrites the pending marker.
        for (String options : new String[] { "", OPTIONS + OPTIONS, "<configurationOptions/>" }) {
            pendingJob("job", options, DeviceConfigurationAgentProxyTest.IPSEC);
            jobScript("job", "valrivik-enterprise-ipsec/ipsec.cmd", "ipsec");

            proxy.start();

            assertFalse(options, new File(out, "ipsec").exists());
        }
        assertTrue(gui.confirms.isEmpty());
    }

    @Test
    public void launchAllowedMakesSuccessSilentAndIsPassedToTheScripts() throws Exception {
        // Turning launchAllowed to yes makes the last script argument True and leaves no
        // completion confirm.
        pendingJob("job", OPTIONS.replace("\"no\"", "\"yes\""), DeviceConfigurationAgentProxyTest.IPSEC);
        jobScript("job", "valrivik-enterprise-ipsec/ipsec.cmd", "ipsec");

        proxy.start();

        assertTrue(output("ipsec").endsWith("\nTrue\n"));
        assertTrue(gui.confirms.isEmpty());
    }
}
