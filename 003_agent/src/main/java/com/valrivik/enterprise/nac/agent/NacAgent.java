package com.valrivik.enterprise.nac.agent;

import com.maverick.multiplex.MultiplexedConnection;
import com.maverick.multiplex.Request;
import com.maverick.multiplex.RequestHandler;
import com.maverick.util.ByteArrayReader;
import com.maverick.util.ByteArrayWriter;
import com.valrivik.agent.client.AbstractAgentExtension;
import com.valrivik.agent.client.Agent;
import com.valrivik.agent.client.AgentClientGUI;
import com.valrivik.agent.client.AgentExtensionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This is the Agent's implementation of Network Access Control. Once started
 * the agent sends a request to the gateway asking for NAC rules which it should
 * retrieve data for. When the data is returned the {@link NacAgent} attempts to load
 * the class matching the name sent from the gateway using its own class loader.
 * This class is expected to be an instance of the {@link AgentSideChecker} interface.
 * </p>
 */
public class NacAgent extends AbstractAgentExtension implements RequestHandler {
	private static final Log log = LogFactory.getLog(NacAgent.class);

	private static final String LAUNCH_AGENT_RULE_CHECKING = "launchAgentRuleChecking";
	public static final String GET_RULES = "getRules";
	public static final String RULE_CHECK = "ruleCheck";
	public static final String RULE_CHECK_COMPLETE = "ruleCheckComplete";
	
	private static final String LABEL_TITLE = Messages.getString("nac.agent.title");
	
	private final Collection<Rule> rules = new ArrayList<Rule>();
	
	/**
	 * Constructor
	 * 
	 * @param agent
	 */
	public NacAgent(Agent agent) {
		super("nacAgent", agent);
	}

	public boolean isStartAsync() {
		return false;
	}
	
	/**
	 * Initialize the agent by clearing the rules and retrieving them again from
	 * the gateway.
	 */
	private void init() throws AgentExtensionException {
		rules.clear();
		try {
			retrieveRules();
		} catch (IOException ioe) {
			throw new AgentExtensionException("A retrieval of NAC rules failed", ioe);
		}
	}

	/**
	 * Register the agent
	 * 
	 * @throws AgentExtensionException
	 */
	public void register() throws AgentExtensionException {
		// Rules must be fetched before the handler is registered, since a launch request runs
		// checks over this rule list.
		init();
		getAgent().getConnection().registerRequestHandler(LAUNCH_AGENT_RULE_CHECKING, this);
		setRegistered(true);
	}
	
	/**
	 * Start the agent. This kicks off a Rule checking for every available rule and then blocks
	 * until the gateway returns permission for the agent to continue.
	 */
	public void start() throws AgentExtensionException, InterruptedException {
		nacRulesProcess();
		
		Agent agent = getAgent();
		MultiplexedConnection connection = agent.getConnection();
		long startTime = System.currentTimeMillis();
		// The wait allowed for the gateway verdict is twice the keep-alive timeout, in the same
		// unit.
		int nacTimeout = (agent.getConfiguration().getKeepAliveTimeout()) * 2;

		// The gateway is polled every five seconds until it reports completion or the timeout
		// passes.
		while (System.currentTimeMillis() - startTime <= nacTimeout) {
			try {
				Request request = new Request(RULE_CHECK_COMPLETE);
				if(!connection.sendRequest(request, true)) {
					throw new AgentExtensionException(Messages.getString("nac.agent.error.serverRefusedToListProgress")); //$NON-NLS-1$
				}
				ByteArrayReader bar = new ByteArrayReader(request.getRequestData());
				// The reply is a completion flag, followed by a denied flag only when complete is
				// true.
				boolean complete = bar.readBoolean();
				if(!complete) {
					Thread.sleep(5000);
				} else {
					boolean denied = bar.readBoolean();
					if(denied) {
						throw new AgentExtensionException(Messages.getString("nac.agent.error.accessRejected")); //$NON-NLS-1$
					} else {
						return;
					}
				}
			} catch (IOException ioe) {
				throw new AgentExtensionException(Messages.getString("nac.agent.error.serverRefusedToListProgress"), ioe); //$NON-NLS-1$
			}
		}
	
		throw new AgentExtensionException(Messages.getString("nac.agent.error.serverProgressTimeout")); //$NON-NLS-1$
	}

	/**
	 * Stop the agent
	 */
	public void stop() {
		getAgent().getConnection().unregisterRequestHandler(LAUNCH_AGENT_RULE_CHECKING);
		setRegistered(false);
	}

	/**
	 * Run each of the checkers on each of the rules send from the gateway.
	 * 
	 * @throws AgentExtensionException
	 * @throws InterruptedException
	 */
	private void nacRulesProcess() throws AgentExtensionException, InterruptedException {
		try {
			
			AgentClientGUI gui = getAgent().getGUI();
			
			// With no rules no popup is shown and nothing is sent to the gateway.
			if(rules.size() > 0) {
				gui.popup(null, Messages.getString("nac.agent.message"), LABEL_TITLE, "boot", -1); //$NON-NLS-1$
	
				// One cache is shared by every rule in a run so checkers can reuse results; a
				// fresh one is made for each run.
				Map<String, String> nacCheckResultCache = new HashMap<String, String>();
				for (Rule rule : rules) {
					processRule(rule, nacCheckResultCache);
				}
			}
			
		} catch (IOException ioe) {
			throw new AgentExtensionException("NAC checking failed", ioe);
		}
	}

	/**
	 * This process takes a rule checking type and has the local agent load the class for instantiation.
	 * This loaded object should be an instance of the {@link AgentSideChecker} interface. This class is then
	 * asked to do the check and the collected data is sent to the gateway.
	 * 
	 * @param rule
	 * @param nacCheckResultCache
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void processRule(Rule rule, Map<String, String> nacCheckResultCache) throws IOException, InterruptedException {
		ByteArrayWriter baw = new ByteArrayWriter();
			
		// Any failure to load or run the checker aborts the remaining rules in this run.
		processRuleCheck(baw, rule, nacCheckResultCache);
		
		Request request = new Request(RULE_CHECK, baw.toByteArray());
		if(!getAgent().sendRequest(request, true)) {
			throw new IOException(Messages.getString("nac.agent.error.serverRefusedRuleData")); //$NON-NLS-1$
		}
	}

	/**
	 * processRuleCheck - wrap the remote call class loader with the ability to handle the failure if we didnt get
	 * an instance of the command back and if we get complete catastrophic failure.
	 * @param baw
	 * @param rule
	 * @param nacCheckResultCache
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void processRuleCheck(ByteArrayWriter baw, Rule rule,
			               Map<String, String> nacCheckResultCache) throws IOException,
			                                                               InterruptedException {
		AgentSideChecker checker;
		try {
			Class clazz = getClass().getClassLoader()
									.loadClass( rule.getAgentClass() );
			// The checker class needs a public no-argument constructor; a new instance is made for
			// every rule.
			checker = (AgentSideChecker) clazz.newInstance();
		} catch (Exception e){
			throw new IOException("Failed to load agent side rule checker "+rule.getAgentClass()+"."+e.getMessage());
		}
		// The checker id goes first so the gateway can match the data that follows to its rule.
		baw.writeString(rule.getCheckerId());
		checker.check(baw, rule, getAgent().getConfiguration(), nacCheckResultCache);
	}
	
	/**
	 * Retrieve the rules from the gateway and create a {@link Collection} of
	 * rules.
	 * 
	 * @throws IOException
	 */
	private void retrieveRules() throws IOException {
		Request request = new Request(GET_RULES);
		if(!getAgent().sendRequest(request, true)) {
			throw new IOException(Messages.getString("nac.agent.error.serverRefusedToListRules")); //$NON-NLS-1$
		}
		ByteArrayReader bar = new ByteArrayReader(request.getRequestData());
		String startNacCheck = bar.readString();
		// Any reply other than "yes" leaves the rule list empty, so no checks run.
		if ("yes".equals(startNacCheck)) {
			while (bar.available() > 0) {
				// Each rule is four strings in order: checker id, agent class, argument,
				// parameter. Java evaluates the arguments left to right, which keeps this order.
				Rule rule = new Rule(bar.readString(), bar.readString(), bar.readString(), bar.readString());
				rules.add(rule);
			}
		}
	}

	/**
	 * Post reply is ignored by this handler.
	 */
	public void postReply(MultiplexedConnection connection) {
	}

	/**
	 * Process a request from the gateway. If it is the
	 * {@link NacAgent#LAUNCH_AGENT_RULE_CHECKING} call, rule processing is
	 * started on a new thread.
	 */
	public boolean processRequest(Request request, MultiplexedConnection connection) {
		if(request.getRequestName().equals(LAUNCH_AGENT_RULE_CHECKING)) {
			// Checks run on a new thread so the request handler returns without waiting.
			Thread thread = new Thread() {
				public void run() {
					try {
						nacRulesProcess();
					} catch (AgentExtensionException e) {
						log.error("Failed to process NAC Rules.", e); //$NON-NLS-1$
					} catch (InterruptedException ie) {
						log.error("NAC Rules processing was interrupted.", ie); //$NON-NLS-1$ 
					}
				}
			};
			thread.start();
		} else {
			return false;
		}
		return true;
	}

	public void rebuildPopupMenu() {
	}
}
