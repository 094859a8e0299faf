// Stand-in for the agent host's API, which is not part of this project (see README).
package com.valrivik.agent.client;

/**
 * Stand-in for the agent host's extension base class: the methods the host calls on an extension.
 */
public abstract class AbstractAgentExtension {

    private final String name;
    private final Agent agent;
    private boolean registered;

    public AbstractAgentExtension(String name, Agent agent) {
        this.name = name;
        this.agent = agent;
    }

    public String getName() {
        return name;
    }

    public Agent getAgent() {
        return agent;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public abstract boolean isStartAsync();

    public abstract void register() throws AgentExtensionException;

    public abstract void start() throws AgentExtensionException, InterruptedException;

    public abstract void stop();

    public abstract void rebuildPopupMenu();
}
