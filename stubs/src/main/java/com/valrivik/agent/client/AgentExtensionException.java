// Stand-in for the agent host's API, which is not part of this project (see README).
package com.valrivik.agent.client;

/**
 * Stand-in for the agent host's extension failure.
 */
public class AgentExtensionException extends Exception {

    public AgentExtensionException(String message) {
        super(message);
    }

    public AgentExtensionException(String message, Throwable cause) {
        super(message, cause);
    }
}
