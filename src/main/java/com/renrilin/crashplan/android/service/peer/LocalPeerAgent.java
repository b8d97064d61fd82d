/*
 * Sets up message routing for a new peer session. startUp wraps one PeerMessageReceiver and one
 * CPCMessageReceiver in their own proxies and registers each proxy for the message classes it
 * serves. Both receivers share the application and service given to the constructor, and each call
 * to startUp builds fresh receivers for that session; tearDown does nothing.
 */
package com.renrilin.crashplan.android.service.peer;

import com.ixlatra.common.cpc.message.ICPCSourceMessage;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.service.CPServiceInternal;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.core.CommandMessages;

public class LocalPeerAgent implements IPeerAgent {

	private CrashPlanApplication app;
	private CPServiceInternal service;

	public LocalPeerAgent(CrashPlanApplication app, CPServiceInternal service){
		this.app = app;
		this.service = service;
	}

	@Override
	public void startUp(final Session session) throws AgentStartUpException {
		// Keep-alive and plain version messages go to the peer receiver.
		final MessageReceiverProxy defaultProxy = new MessageReceiverProxy(new PeerMessageReceiver(app, service));
		session.setMessageReceiver(defaultProxy, PeerMessages.KeepAliveMessage.class);
        session.setMessageReceiver(defaultProxy, CommonMessages.VersionMessage.class);

        // All authority-related message classes share this single proxy, so they reach the same
        // CPCMessageReceiver instance.
        final MessageReceiverProxy cpcProxy = new MessageReceiverProxy(new CPCMessageReceiver(app, service));
        session.setMessageReceiver(cpcProxy, ICPCSourceMessage.class);
        session.setMessageReceiver(cpcProxy, CommonMessages.CPCLoginResponseMessage.class);
        session.setMessageReceiver(cpcProxy, CommandMessages.CPCBasicLoginResponseMessage.class);
        session.setMessageReceiver(cpcProxy, CommonMessages.CPCVersionResponseMessage2.class);
        session.setMessageReceiver(cpcProxy, CommonMessages.CPCAuthRulesResponseMessage.class);
        session.setMessageReceiver(cpcProxy, CommonMessages.CPCSocialNetworkChangedMessage.class);
        session.setMessageReceiver(cpcProxy, CommonMessages.CPCServiceCommand.class);

        // The storage-peer version reply is routed to the same receiver, which handles it without
        // the authority check.
        session.setMessageReceiver(cpcProxy, CommonMessages.CPCSlaveVersionResponseMessage.class);
	}

	@Override
	public void tearDown(Session session) throws AgentTearDownException {

	}
}
