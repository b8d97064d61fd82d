/*
 * Makes sure a peer is connected before running a wrapped command, and asks the service to connect
 * when it is not. A null peer reports NO_PEER_FOUND and a peer that stays unconnected reports
 * SERVER_UNAVAILABLE, both through the wrapped command's onError. This wrapper's own onError does
 * nothing.
 */
package com.renrilin.crashplan.android.service.command;

import com.renrilin.crashplan.android.service.CPServiceInternal;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.service.peer.AuthorizationQueue;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.peer.RemotePeer;

public class ConnectingServerCommand implements IServerCommand {

    private static final String TAG = "ConnectingServerCommand";

    /**
     * Wait value passed to connectRemotePeer on each connection attempt.
     */
    final long WAIT_FOR_CPC_TO_CONNECT = 30000L;
    
    CPServiceInternal service;
    IServerCommand cmd;
    AuthorizationQueue authQueue; 
    
    public ConnectingServerCommand(CPServiceInternal service, IServerCommand cmd) {
        this.cmd = cmd;
        this.service = service;
    }

    @Override
    public void execute(RemotePeer peer) {
        CPLog.v(TAG, "Executing "+ConnectingServerCommand.class.getSimpleName());

        if (peer == null) {
            cmd.onError(peer, ServiceError.NO_PEER_FOUND);
        }
        else {
            if (!peer.isConnected()) {
                CPLog.v(TAG, "connecting to remote peer, "+peer.getGuid());
                service.connectRemotePeer(peer.getGuid(), WAIT_FOR_CPC_TO_CONNECT, true);
            }

            // The connection state is read again after the attempt, so a failed or unfinished
            // connect leads to SERVER_UNAVAILABLE instead of running the command.
            if (peer.isConnected()) {   // We have successfully connected to the remote peer
                CPLog.v(TAG, "Executing ServerCommand");
                cmd.execute(peer);
                
            } else {
                cmd.onError(peer, ServiceError.SERVER_UNAVAILABLE);
            }
        }
    }
    
    @Override
    public void onError(RemotePeer authority, ServiceError error) {
    }
}
