/*
 * Operations the client service offers to its internal parts: sending messages to and connecting
 * remote peers, looking up locations and peers, queuing auth requests, and dispatching internal
 * events to registered listeners.
 */
package com.renrilin.crashplan.android.service;

import com.renrilin.crashplan.android.event.CPEvent;
import com.renrilin.crashplan.android.event.CPEventListener;
import com.renrilin.crashplan.android.service.command.IServerCommand;
import com.renrilin.messaging.IMessage;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;

public interface CPServiceInternal {

    boolean sendMessage(RemotePeer peer, IMessage msg);

    boolean connectRemotePeer(final long soruceGuid, final long targetGuid,
            final boolean transportPublicKeyRequestable);

    PeerLocation getLocalLocation();

    RemotePeer getRemotePeer(long targetGuid);

    void addAuthRequest(String email, String serverUrl, long authorityId);

    void sendInternalEvent(final CPEvent event);

    void registerEventListener(final CPEventListener listener);

    void unregisterEventListener(final CPEventListener listener);

    /**
     * Gives callers the broadcaster used to announce service events as broadcasts.
     */
    CPServiceEventBroadcaster getEventBroadcaster();

    void registerAuthorizeReceiver(RemotePeer peer, IServerCommand command);

    void reauthorize();

}
