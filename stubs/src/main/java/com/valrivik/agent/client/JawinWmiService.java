// Stand-in for Windows' WMI and COM, which is not part of this project (see README).
package com.valrivik.agent.client;

/**
 * Stand-in for the agent host's Jawin based WMI service: see {@link WmiStandIn}.
 */
public class JawinWmiService extends WmiStandIn {
}
