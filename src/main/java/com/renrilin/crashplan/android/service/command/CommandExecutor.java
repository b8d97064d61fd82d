/*
 * Picks how a command reaches its peer. The peer matching the application's CPC GUID goes through
 * AuthorizedServerCommand, and any other peer, including null, goes through
 * ConnectingServerCommand.
 */
package com.renrilin.crashplan.android.service.command;

import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.service.CPServiceInternal;
import com.renrilin.peer.RemotePeer;

public class CommandExecutor {

    CrashPlanApplication cpa;
    CPServiceInternal service;


    public CommandExecutor(CrashPlanApplication cpa, CPServiceInternal service)
    {
        this.cpa = cpa;
        this.service = service;
    }
    
    public void executeCommand(RemotePeer peer, IServerCommand cmd) 
    {
        boolean isCpc = false;
        // A missing peer is reported by the command itself
        if (peer != null && peer.getGuid() == cpa.getCpcGuid())
        {
            isCpc = true;
        }

        // Each call builds a fresh wrapper, so no state carries over between commands.
        if (!isCpc)
        {
           new ConnectingServerCommand(service, cmd).execute(peer);
        }
        else
        {
            new AuthorizedServerCommand(cpa, service, cmd).execute(peer);
        }
    }
}
