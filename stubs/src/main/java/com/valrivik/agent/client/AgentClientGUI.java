// Stand-in for the agent host's API, which is not part of this project (see README).
package com.valrivik.agent.client;

/**
 * Stand-in for the agent host's GUI as its extensions use it. The first argument of both methods
 * is always null in the extensions.
 */
public interface AgentClientGUI {

    void popup(Object owner, String message, String title, String imageName, int timeout);

    /**
     * Returns true when the user pressed the OK button; cancelText may be null for an OK-only box.
     */
    boolean confirm(Object owner, int type, String okText, String cancelText, String title, String message);
}
