/*
 * Immutable holder for one rule: checker id, checker class name, an integer argument and a string
 * parameter, in the order NacAgent reads them from the gateway reply.
 */
package com.valrivik.enterprise.nac.agent;

public class Rule {
	
	private final String checkerId;
	private final String agentClass;
	private final int ruleArgument;
	private final String ruleParam;
	
	public Rule(String checkerId, String agentClass, String arg, String ruleParam) {
		this.checkerId = checkerId;
		this.agentClass = agentClass;
		// Integer.parseInt throws NumberFormatException for a null or non-numeric arg, so a bad
		// value fails construction of the whole rule.
		this.ruleArgument = Integer.parseInt(arg);
		this.ruleParam = ruleParam;
	}

	public String getAgentClass() {
		return agentClass;
	}

	public String getCheckerId() {
		return checkerId;
	}
	
	public int getRuleArg() {
		return ruleArgument;
	}

	public String getRuleParam() {
		return ruleParam;
	}
}
