package com.valrivik.enterprise.deviceconfig.agent;

import com.maverick.multiplex.MultiplexedConnection;
import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.AgentClientGUI;
import com.valrivik.agent.client.AgentConfiguration;
import com.valrivik.agent.client.util.Utils;
import com.valrivik.gateway.GatewayStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Joins DeviceConfigurationAgentProxy to the gateway stand-in as the host does, with a GUI that
 * records what it is asked to show and job scripts that write the arguments they got to out/.
 */
public abstract class DeviceConfigurationTestSupport {

    /**
     * launchAllowed=no keeps the success confirm. The empty shortcuts element meets the rule of
     * exactly one shortcuts element.
     */
    static final String OPTIONS = "<configurationOptions launchAllowed=\"no\"><shortcuts/></configurationOptions>";
    /**
     * APPDATA and LOCALAPPDATA must be set in the environment. Both are deleted before each test.
     */
    static final File APPDATA = new File(System.getenv("APPDATA"));
    static final File LOCALAPPDATA = new File(System.getenv("LOCALAPPDATA"));

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    File gatewayDir;
    File out;
    File cacheDir;
    RecordingGUI gui = new RecordingGUI();
    MultiplexedConnection gatewaySide = new MultiplexedConnection();
    GatewayStandIn gateway;
    DeviceConfigurationAgentProxy proxy;

    @Before
    public void joinAgentToGateway() throws IOException {
        Utils.deleteFileOrDirectory(APPDATA);
        Utils.deleteFileOrDirectory(LOCALAPPDATA);
        // This property names the browser selection dialog class. AllBrowsersDialog answers
        // without asking.
        System.setProperty("com.valrivik.enterprise.deviceconfig.browsers.gui", AllBrowsersDialog.class.getName());
        gatewayDir = temp.newFolder("gateway");
        out = temp.newFolder("out");
        cacheDir = temp.newFolder("cache");
        MultiplexedConnection agentSide = new MultiplexedConnection();
        // The two connections are joined in-process, so agent requests reach the gateway object
        // directly.
        MultiplexedConnection.join(agentSide, gatewaySide);
        gateway = new GatewayStandIn(gatewayDir, gatewaySide);
        // The agent unpacks fetched jobs under cacheDir; see jobDir.
        proxy = new DeviceConfigurationAgentProxy(new Agent(agentSide, gui, new AgentConfiguration(cacheDir, 1000)));
        proxy.register();
    }

    /** Makes the job the pending one, with the given options and items in its manifest. */
    void pendingJob(String id, String options, String items) throws IOException {
        // The pending file holds the job id the proxy asks for on start.
        write(new File(gatewayDir, "pending"), id);
        write(new File(gatewayDir, id + "/manifest.xml"),
                "<manifest>" + options + "<configurationItems>" + items + "</configurationItems></manifest>");
        new File(gatewayDir, id + "/files").mkdirs();
    }

    /** A job script that writes each argument it got as a line of out/NAME. */
    void jobScript(String id, String path, String name) throws IOException {
        // printf writes one argument per line, so every expected output ends with \n.
        write(new File(gatewayDir, id + "/files/" + path), "printf '%s\\n' \"$@\" > '" + new File(out, name) + "'\n");
    }

    String output(String name) throws IOException {
        return read(new File(out, name));
    }

    File jobDir(String id) {
        // Where the agent unpacks a job. Tests check that it is gone after a run.
        return new File(cacheDir, "applications/valrivik-agent/device-config-agent/conf/" + id);
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Records popups and confirmations as "title: message"; confirm answers as told. */
    static class RecordingGUI implements AgentClientGUI {
        /**
         * Synchronized because launch requests are handled on another thread.
         */
        final List<String> popups = Collections.synchronizedList(new ArrayList<String>());
        final List<String> confirms = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Volatile because it is read from the thread that applies the job.
         */
        volatile boolean answer = true;

        public void popup(Object owner, String message, String title, String imageName, int timeout) {
            popups.add(title + ": " + message);
        }

        public boolean confirm(Object owner, int type, String okText, String cancelText, String title, String message) {
            confirms.add(title + ": " + message);
            return answer;
        }
    }

    /** Chooses every browser offered, in place of the SWT dialog of part 002. */
    public static class AllBrowsersDialog implements BrowserSelectionDialog {
        public Collection<String> promptForBrowserSelection(AgentClientGUI gui, Collection<String> browsers) {
            return browsers;
        }
    }
}
