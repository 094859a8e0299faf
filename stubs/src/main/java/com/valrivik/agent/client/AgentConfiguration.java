// Stand-in for the agent host's API, which is not part of this project (see README).
package com.valrivik.agent.client;

import java.io.File;

/**
 * Stand-in for the agent host's configuration: its cache directory and its keep-alive timeout in
 * milliseconds.
 */
public class AgentConfiguration {

    private final File cacheDir;
    private final int keepAliveTimeout;

    public AgentConfiguration(File cacheDir, int keepAliveTimeout) {
        this.cacheDir = cacheDir;
        this.keepAliveTimeout = keepAliveTimeout;
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public int getKeepAliveTimeout() {
        return keepAliveTimeout;
    }
}
