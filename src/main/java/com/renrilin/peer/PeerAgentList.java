package com.renrilin.peer;

import com.renrilin.logging.Logger;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * PeerAgentList for use in Peer class. This is wrapped in a class (instead of just done inline within Peer) so that the
 * PeerAgentList and operations can be tested separately.
 */
class PeerAgentList {
    /**
     * Logs under the Peer logger name, so agent failures appear with Peer's output.
     */
    private static final Logger log = Logger.getLogger(Peer.class.getName());
    /**
     * Copy-on-write: writers replace the whole map under the monitor, and start-up and tear-down
     * iterate whichever map they read without locking.
     */
    private volatile Map<String, IPeerAgent> agentMap = new HashMap<String, IPeerAgent>();
    private final Object[] monitor = new Object[0];

    /**
     * Adds an agent to this peer - this method throws an exception if the agent already exists
     */
    void addAgent(IPeerAgent agent) throws AgentExistsException {
        synchronized (monitor) {
            Map<String, IPeerAgent> copy = new HashMap<String, IPeerAgent>(agentMap);

            // Keyed by class name, so a Peer holds at most one agent per class.
            String key = agent.getClass().getName();
            if (copy.containsKey(key)) {
                throw new AgentExistsException(key + " already registered.  Remove before adding again.");
            }

            copy.put(key, agent);
            agentMap = copy;
        }
    }

    IPeerAgent removeAgent(IPeerAgent agent) {
        synchronized (monitor) {
            Map<String, IPeerAgent> copy = new HashMap<String, IPeerAgent>(agentMap);

            // Removes by class name, so any instance of the same class removes the registered
            // agent, and the result is null if none was registered.
            IPeerAgent removed = copy.remove(agent.getClass().getName());
            agentMap = copy;
            return removed;
        }
    }

    private Collection<IPeerAgent> getAllAgents() {
        return agentMap.values();
    }

    /**
     * Start up all the agents in this list.
     */
    void startUpAgents(Session session) {
        Collection<IPeerAgent> agents = getAllAgents();
        // One agent that throws is logged and skipped, and the remaining agents still start.
        for (IPeerAgent agent : agents) {
            try {
                agent.startUp(session);
            } catch (AgentStartUpException e) {
                log.warn(agent.getClass().getName() + " failed to start", e);
            }
        }
    }

    /**
     * Get the list of the agents so we can ask them to tear down
     */
    void tearDownAgents(Session session) {
        Collection<IPeerAgent> agents = getAllAgents();
        for (IPeerAgent agent : agents) {
            try {
                agent.tearDown(session);
            } catch (AgentTearDownException e) {
                log.warn(agent.getClass().getName() + " failed to tear down", e);
            }
        }
    }

}
