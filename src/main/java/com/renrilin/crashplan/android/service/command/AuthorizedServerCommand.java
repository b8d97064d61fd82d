/*
 * Guards a wrapped command so that it runs only against a peer whose session is marked as logged
 * in. execute first handles a null peer, then checks the session flag and runs the command at once
 * if the flag is set. Otherwise, when credentials are on hand, it registers the command with the
 * service to wait on authorization and queues an auth request for the peer's GUID. Errors go
 * straight to the wrapped command's onError, and this wrapper's own onError does nothing.
 */
package com.renrilin.crashplan.android.service.command;

import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.service.CPServiceInternal;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.peer.RemotePeer;

public class AuthorizedServerCommand implements IServerCommand {

    private final String TAG = getClass().getName();

    CrashPlanApplication cpa;
    CPServiceInternal service;
    IServerCommand cmd;

    public AuthorizedServerCommand(CrashPlanApplication cpa, CPServiceInternal service, IServerCommand cmd) {
        this.cpa = cpa;
        this.cmd = cmd;
        this.service = service;
    }

    @Override
    public void execute(RemotePeer peer) {
        CPLog.d(TAG, "Executing "+AuthorizedServerCommand.class.getSimpleName());

        if (peer == null) {
            cmd.onError(peer, ServiceError.NO_PEER_FOUND);
        }
        else if (isAuthorized(peer)) {
            CPLog.v(TAG, "Server is authorized, executing ServerCommand");
            cmd.execute(peer);
        }
        else if (Utils.all(cpa.getEmail(), cpa.getPassword()) || Utils.all(cpa.getLoginKey())) {
            CPLog.v(TAG, "Authorizing Server before executing command");
            service.registerAuthorizeReceiver(peer, cmd);
            service.addAuthRequest(cpa.getEmail(), null, peer.getGuid());
        }
        else {
            cmd.onError(peer, ServiceError.MISSING_CREDENTIALS);
            CPLog.w(TAG, "Unable to execute AuthorityCommand, no auth credentials");
        }
    }

    @Override
    public void onError(RemotePeer authority, ServiceError error) {
    }

    private boolean isAuthorized(RemotePeer authority) {
        boolean authorized = false;
        if (authority != null && authority.getSession() != null) {
            Object loggedIn = authority.getSession().get("PAC.LOGGED_IN");
            // Only a non-null true value counts, so a missing peer, session or flag leaves the
            // result false.
            if (loggedIn != null && (Boolean)loggedIn) authorized = true;
        }
        return authorized;
    }
}
