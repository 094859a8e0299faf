/*
 * Connects an agent to a GatewayStandIn through two joined MultiplexedConnections, loads each
 * extension class named after the folder argument, and registers them all before starting any. A
 * daemon thread feeds typed lines to the gateway while the main thread runs the SWT event loop.
 * When input ends, that thread stops the extensions and disposes the display, which ends the loop
 * and main.
 */
package com.valrivik.example;

import com.maverick.multiplex.MultiplexedConnection;
import com.valrivik.agent.client.AbstractAgentExtension;
import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.AgentConfiguration;
import com.valrivik.agent.client.gui.swt.SWTSystemTrayGUI;
import com.valrivik.gateway.GatewayStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Does the agent host's part for the extensions named on the command line: joins the agent's
 * connection to the gateway stand-in answering from a folder, registers and starts each extension,
 * and passes each typed line "NAME [DATA]" to the gateway stand-in, which sends it to the agent.
 * The end of input stops the extensions.
 * <p>
 * Usage: ExampleHost GATEWAY_FOLDER EXTENSION_CLASS... Settings: valrivik.agent.cacheDir (the
 * agent's cache directory), valrivik.agent.keepAliveTimeout (milliseconds).
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        MultiplexedConnection agentSide = new MultiplexedConnection();
        MultiplexedConnection gatewaySide = new MultiplexedConnection();
        // Requests sent on one side are handled by the handlers registered on the other, so the
        // agent reaches the gateway and the gateway reaches the agent.
        MultiplexedConnection.join(agentSide, gatewaySide);
        GatewayStandIn gateway = new GatewayStandIn(new File(args[0]), gatewaySide);

        // Created on the main thread, which is the thread that must run the event loop below.
        Display display = new Display();
        AgentConfiguration configuration = new AgentConfiguration(
                new File(System.getProperty("valrivik.agent.cacheDir", System.getProperty("java.io.tmpdir") + "/valrivik-agent")),
                Integer.getInteger("valrivik.agent.keepAliveTimeout", 60000).intValue());
        Agent agent = new Agent(agentSide, new SWTSystemTrayGUI(display), configuration);

        List<AbstractAgentExtension> extensions = new ArrayList<AbstractAgentExtension>();
        // Each class must be an AbstractAgentExtension with a public constructor taking an Agent.
        // Any failure here ends main before the input thread or the event loop starts.
        for (int i = 1; i < args.length; i++) {
            AbstractAgentExtension extension = (AbstractAgentExtension) Class.forName(args[i])
                    .getConstructor(Agent.class).newInstance(agent);
            extension.register();
            extensions.add(extension);
        }

        Thread input = new Thread(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = reader.readLine()) != null;) {
                    if (line.trim().length() > 0 && !gateway.send(line)) {
                        System.out.println("host: the agent did not handle " + line);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (AbstractAgentExtension extension : extensions) {
                extension.stop();
            }
            // dispose must run on the display's thread, so it is queued with asyncExec. stop has
            // already been called on every extension, whether its start succeeded or not.
            display.asyncExec(display::dispose);
        });
        input.setDaemon(true);
        input.start();

        for (AbstractAgentExtension extension : extensions) {
            if (extension.isStartAsync()) {
                // Each async extension gets its own daemon thread. Synchronous starts run here and
                // hold up the event loop until they return.
                Thread thread = new Thread(() -> start(extension));
                thread.setDaemon(true);
                thread.start();
            } else {
                start(extension);
            }
        }

        while (!display.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Catches every start failure, InterruptedException included, and only reports it, so one
     * failing extension does not keep the others from starting.
     */
    private static void start(AbstractAgentExtension extension) {
        try {
            extension.start();
            System.out.println("host: " + extension.getName() + " started");
        } catch (Exception e) {
            System.out.println("host: " + extension.getName() + " failed to start: " + e.getMessage());
        }
    }
}
