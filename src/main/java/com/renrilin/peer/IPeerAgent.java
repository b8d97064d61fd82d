package com.renrilin.peer;

import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

/**
 * A part of a Peer that works on every session: it is started up when a session is created
 * (typically registering its message receivers) and torn down when the session ends.
 */
public interface IPeerAgent {

    void startUp(Session session) throws AgentStartUpException;

    void tearDown(Session session) throws AgentTearDownException;
}
