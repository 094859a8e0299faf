/*
 * Joins NacAgent to a GatewayStandIn over a pair of joined MultiplexedConnections. An extra
 * RULE_CHECK handler on the gateway side logs each check as two strings. Files in the gateway
 * folder shape the replies: "rules" holds tab-separated rule lines and "verdict" holds allow or
 * deny. Each test calls register and then start, or sends a launch request, and asserts on the
 * logged checks, the popups and the exception start throws.
 */
package com.valrivik.enterprise.nac.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.maverick.multiplex.MultiplexedConnection;
import com.maverick.multiplex.Request;
import com.maverick.multiplex.RequestHandler;
import com.maverick.util.ByteArrayReader;
import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.AgentClientGUI;
import com.valrivik.agent.client.AgentConfiguration;
import com.valrivik.agent.client.AgentExtensionException;
import com.valrivik.gateway.GatewayStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * NacAgent joined to the gateway stand-in as the host joins it; the test records the ruleCheck
 * requests in place of the stand-in.
 */
public class NacAgentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Filled from connection threads as well as read here, hence synchronized.
     */
    private final List<String> checks = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> popups = Collections.synchronizedList(new ArrayList<String>());
    private File gatewayDir;
    private GatewayStandIn gateway;
    private NacAgent nacAgent;

    @Before
    public void joinAgentToGateway() throws IOException {
        gatewayDir = temp.newFolder("gateway");
        MultiplexedConnection agentSide = new MultiplexedConnection();
        MultiplexedConnection gatewaySide = new MultiplexedConnection();
        MultiplexedConnection.join(agentSide, gatewaySide);
        gateway = new GatewayStandIn(gatewayDir, gatewaySide);
        // Logs the rule name and the second string of each check; it returns false if the request
        // data cannot be read.
        gatewaySide.registerRequestHandler(NacAgent.RULE_CHECK, new RequestHandler() {
            public boolean processRequest(Request request, MultiplexedConnection connection) {
                try {
                    ByteArrayReader data = new ByteArrayReader(request.getRequestData());
                    checks.add(data.readString() + " " + data.readString());
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }

            public void postReply(MultiplexedConnection connection) {
            }
        });
        // Records popup messages only and accepts every confirm.
        AgentClientGUI gui = new AgentClientGUI() {
            public void popup(Object owner, String message, String title, String imageName, int timeout) {
                popups.add(message);
            }

            public boolean confirm(Object owner, int type, String okText, String cancelText, String title, String message) {
                return true;
            }
        };
        nacAgent = new NacAgent(new Agent(agentSide, gui, new AgentConfiguration(temp.newFolder("cache"), 100)));
        // Each line is tab-separated: a name, an implementing class and two further fields.
        write("rules", "os\tcom.valrivik.enterprise.nac.agent.impl.GetOSAgent\t0\t\n"
                + "mac\tcom.valrivik.enterprise.nac.agent.impl.GetMacAddressAgent\t0\t\n");
    }

    @Test
    public void registerFetchesTheRulesAndStartChecksEachAndReturnsWhenAllowed() throws Exception {
        write("verdict", "allow");
        nacAgent.register();

        nacAgent.start();

        String os = System.getProperty("os.name");
        // Checks follow rules-file order, and both carry os.name as their second string; allow
        // yields one nac.agent.message popup.
        assertEquals(Arrays.asList("os " + os, "mac " + os), checks);
        assertEquals(Arrays.asList(Messages.getString("nac.agent.message")), popups);
    }

    @Test
    public void aRulesReplyOtherThanYesLeavesNoRules() throws Exception {
        // With no rules file, nothing is checked and no popup appears, even though the verdict is
        // allow.
        new File(gatewayDir, "rules").delete();
        write("verdict", "allow");
        nacAgent.register();

        nacAgent.start();

        assertTrue(checks.isEmpty());
        assertTrue(popups.isEmpty());
    }

    @Test
    public void startFailsWhenDeniedOrWhenNoVerdictComesInTime() throws Exception {
        nacAgent.register();
        // Deny should fail start with accessRejected; with the verdict removed, it should fail
        // with serverProgressTimeout.
        write("verdict", "deny");
        assertStartFails("nac.agent.error.accessRejected");

        new File(gatewayDir, "verdict").delete();
        assertStartFails("nac.agent.error.serverProgressTimeout");
        // Both failing starts still sent both rule checks, so there are 2 × 2 = 4.
        assertEquals(4, checks.size());
    }

    @Test
    public void launchRequestRunsTheChecksAgain() throws Exception {
        write("verdict", "allow");
        nacAgent.register();
        nacAgent.start();

        // The launch request runs a second round on another thread; the test polls up to 10 s for
        // four checks and expects the rounds to be equal.
        assertTrue(gateway.send("launchAgentRuleChecking"));

        for (int i = 0; i < 100 && checks.size() < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(checks.subList(0, 2), checks.subList(2, 4));
    }

    private void assertStartFails(String messageKey) throws InterruptedException {
        try {
            nacAgent.start();
            // fail() throws AssertionError, which the catch below does not trap, so a start that
            // returns normally fails the test.
            fail();
        } catch (AgentExtensionException e) {
            assertEquals(Messages.getString(messageKey), e.getMessage());
        }
    }

    private void write(String name, String text) throws IOException {
        Files.write(new File(gatewayDir, name).toPath(), text.getBytes());
    }
}
