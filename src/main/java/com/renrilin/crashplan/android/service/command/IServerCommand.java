/*
 * Work run against a remote peer. Wrappers call onError instead of execute when the peer is
 * unusable.
 */
package com.renrilin.crashplan.android.service.command;

import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.peer.RemotePeer;

public interface IServerCommand {
    
    void execute(RemotePeer peer);
    void onError(RemotePeer peer, ServiceError error);
}
