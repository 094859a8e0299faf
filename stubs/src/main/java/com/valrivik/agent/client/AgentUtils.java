// Stand-in for the agent host's API, which is not part of this project (see README).
package com.valrivik.agent.client;

/**
 * Stand-in for the agent host's utilities: the application directory is the setting
 * valrivik.agent.applicationDirectory (the working directory without it), and the host runs in
 * production mode unless valrivik.agent.productionMode is false.
 */
public class AgentUtils {

    public static String getApplicationDirectory() {
        return System.getProperty("valrivik.agent.applicationDirectory", System.getProperty("user.dir"));
    }

    public static boolean isProductionMode() {
        return Boolean.parseBoolean(System.getProperty("valrivik.agent.productionMode", "true"));
    }
}
