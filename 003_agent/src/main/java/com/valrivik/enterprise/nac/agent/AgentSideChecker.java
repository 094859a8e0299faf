/*
 * Contract every rule checker implements: append its findings for one rule to the writer, given
 * the agent configuration and a cache shared across one checking run.
 */
package com.valrivik.enterprise.nac.agent;

import com.maverick.util.ByteArrayWriter;
import com.valrivik.agent.client.AgentConfiguration;

import java.io.IOException;
import java.util.Map;

public interface AgentSideChecker {
	public void check(ByteArrayWriter baw, Rule rule, AgentConfiguration configuration, Map<String, String> nacCheckCache) throws IOException, InterruptedException;
	
}
