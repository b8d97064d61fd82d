/*
 * Rebuilds the stored devices of one provider cluster from a changed-network message. Each
 * Computer becomes a Device, and authority (CPC) devices are marked as provider authorities of
 * this cluster and as storage servers, then kept unless named as a target. Host targets from the
 * usage records are matched to destinations already stored for the cluster and turned into
 * provider destinations. The result replaces the cluster's devices through
 * DevicesManager.setProviderDevices while UPDATE_LOCK is held.
 */
package com.renrilin.crashplan.android.service.socialnetwork;

import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.model.Destination;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.model.ModelFactory;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.protos.CommonMessages;

import java.util.ArrayList;
import java.util.List;

public class ProviderSocialNetworkUpdater implements ISocialNetworkUpdater<ComputerList>
{

    public static final String TAG = "ProviderSocialNetworkUpdater";
    private CrashPlanApplication app;
    private List<CommonMessages.TargetComputerUsage> targetUsages;
    private long providerGuid;

    public ProviderSocialNetworkUpdater(CrashPlanApplication app,
                                        List<CommonMessages.TargetComputerUsage> targetUsages,
                                        long providerGuid)
    {
        this.app = app;
        this.targetUsages = targetUsages;
        this.providerGuid = providerGuid;
    }

    @Override
    public void updateSocialNetwork(final ComputerList computers)
    {
        try
        {
            SocialNetworkUpdaterFactory.UPDATE_LOCK.lock();
            CPLog.d(TAG, "Devices Before UpdateProviderSocialNetwork::");
            DevicesManager.logDevices(app);
            // The cluster's stored destinations supply the name, percent complete and last backup
            // that buildDestination copies, instead of taking them from the message.
            List<Destination> existingDevices = DevicesManager.getProviderDestinations(app, providerGuid);
            List<Device> devicesToUpdate = new ArrayList<>();
            List<Device> socialNetwork = new ArrayList<>();
            for (CommonMessages.Computer computer : computers.getComputers())
            {
                Device providerNetworkDevice = ModelFactory.fromProto(computer);
                socialNetwork.add(providerNetworkDevice);
                if (providerNetworkDevice.isCpc())
                {
                    providerNetworkDevice.setAsProviderAuthority();
                    providerNetworkDevice.setProviderClusterGuid(providerGuid);
                    providerNetworkDevice.setIsStorageServer(true);
                    // if it is not a target add it
                    if (!isTarget(providerNetworkDevice))
                    {
                        devicesToUpdate.add(providerNetworkDevice);
                    }
                }
            }
            for (CommonMessages.TargetComputerUsage usage : targetUsages)
            {
                // Targets are looked up among all converted computers, so non-authority hosts can
                // still become destinations.
                Device providerDestination = getDeviceFromList(usage.getTargetGuid(), socialNetwork);
                if (providerDestination != null && providerDestination.isHost())
                {
                    // The usage's destination guid is matched against either the guid or the
                    // destination guid of the stored entries; a host with no stored counterpart is
                    // only logged and skipped.
                    Device localDestination = getDeviceFromList(usage.getDestinationGuid(), existingDevices);
                    if (localDestination == null)
                    {
                        CPLog.w(TAG,
                                "Received unexpected provider host destination:" + providerDestination);
                    }
                    else
                    {
                        // The usage's source guid becomes the new destination's parent guid.
                        Device destination = buildDestination(providerDestination, localDestination,
                                usage.getSourceGuid());
                        devicesToUpdate.add(destination);
                    }

                }
            }
            DevicesManager.setProviderDevices(app, devicesToUpdate, providerGuid);
            CPLog.d(TAG, "Devices After UpdateProviderSocialNetwork::");
            DevicesManager.logDevices(app);
        }
        finally
        {
            SocialNetworkUpdaterFactory.UPDATE_LOCK.unlock();
        }
    }


    private boolean isTarget(Device device)
    {
        boolean result = false;
        for (CommonMessages.TargetComputerUsage usage : targetUsages)
        {
            if (usage.getTargetGuid() == device.getGuid())
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Identity comes from the provider host, while name, percent complete and last backup are
     * carried over from the stored destination, so progress survives the rebuild.
     */
    private Destination buildDestination(Device providerDestination, Device localDestination, long parentGuid)
    {
        Destination destination = new Destination(providerDestination);
        destination.setParentGuid(parentGuid);
        destination.setName(localDestination.getName());
        destination.setProviderClusterGuid(providerGuid);
        destination.setIsStorageServer(true);
        destination.setAsProviderDestination();
        destination.setPercentComplete(localDestination.getPercentComplete());
        destination.setLastBackup(localDestination.getLastBackup());
        return destination;
    }

    /**
     * Matches a plain guid, or for Destination entries also the destination guid, and returns the
     * first hit or null.
     */
    private Device getDeviceFromList(long guid, List<? extends Device> devices)
    {
        Device device = null;
        for (Device d : devices)
        {
            if (d.getGuid() == guid ||
                    (d instanceof Destination && ((Destination)d).getDestinationGuid() == guid))
            {
                device = d;
                break;
            }
        }
        return device;
    }
}
