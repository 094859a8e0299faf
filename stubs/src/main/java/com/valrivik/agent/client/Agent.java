// Stand-in for the agent host's API, which is not part of this project (see README).
package com.valrivik.agent.client;

import com.maverick.multiplex.MultiplexedConnection;
import com.maverick.multiplex.Request;

import java.io.IOException;

/**
 * Stand-in for the agent host: what it hands its extensions, its connection to the gateway, its
 * GUI and its configuration.
 */
public class Agent {

    private final MultiplexedConnection connection;
    private final AgentClientGUI gui;
    private final AgentConfiguration configuration;

    public Agent(MultiplexedConnection connection, AgentClientGUI gui, AgentConfiguration configuration) {
        this.connection = connection;
        this.gui = gui;
        this.configuration = configuration;
    }

    public MultiplexedConnection getConnection() {
        return connection;
    }

    public boolean sendRequest(Request request, boolean wantReply) throws IOException {
        return connection.sendRequest(request, wantReply);
    }

    public AgentClientGUI getGUI() {
        return gui;
    }

    public AgentConfiguration getConfiguration() {
        return configuration;
    }
}
