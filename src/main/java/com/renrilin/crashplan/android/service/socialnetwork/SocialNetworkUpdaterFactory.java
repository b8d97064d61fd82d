/*
 * Picks the updater for each kind of server message and holds the lock that the updates share. A
 * login response yields the enterprise updater and a basic login response the standard one. A
 * changed-network message yields the provider updater when provider destinations are already
 * stored for its cluster guid, otherwise the enterprise one.
 */
package com.renrilin.crashplan.android.service.socialnetwork;

import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.model.Destination;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.core.CommandMessages;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SocialNetworkUpdaterFactory
{
    /**
     * Reentrant, so a thread already holding it may lock again; the enterprise and provider
     * updates lock it inside try and unlock it in finally.
     */
    public static ReentrantLock UPDATE_LOCK = new ReentrantLock();

    public static EnterpriseSocialNetworkUpdater getSocialNetworkUpdater(CrashPlanApplication app,
                                                                         CommonMessages.CPCLoginResponseMessage response)
    {
        return new EnterpriseSocialNetworkUpdater(app, response);
    }

    public static ISocialNetworkUpdater<ComputerList> getSocialNetworkUpdater(CrashPlanApplication app,
                                                                  CommonMessages.CPCSocialNetworkChangedMessage msg)
    {
        if (isProviderNetwork(msg.getClusterGuid(), app))
        {
            return new ProviderSocialNetworkUpdater(app, msg.getTargetComputerUsagesList(), msg.getClusterGuid());
        }
        else
        {
            return new EnterpriseSocialNetworkUpdater(app, msg.getTargetComputerUsagesList());
        }
    }

    public static StandardSocialNetworkUpdater getSocialNetworkUpdater(CrashPlanApplication app,
                                                                       CommandMessages.CPCBasicLoginResponseMessage
                                                                               response)
    {
        return new StandardSocialNetworkUpdater(app, response);
    }

    public static ISocialNetworkUpdater<ComputerList> getSocialNetworkUpdater(CrashPlanApplication app)
    {
        return new EnterpriseSocialNetworkUpdater(app);
    }

    /**
     * A cluster counts as a provider network only if at least one provider destination is already
     * stored for its guid; on a first message with nothing stored, the enterprise updater is
     * chosen.
     */
    private static boolean isProviderNetwork(long clusterGuid, CrashPlanApplication app)
    {
        List<Destination> destinations = DevicesManager.getProviderDestinations(app, clusterGuid);
        return !destinations.isEmpty();
    }
}
