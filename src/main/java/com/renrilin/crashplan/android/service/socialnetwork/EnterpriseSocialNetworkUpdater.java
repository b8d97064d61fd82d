/*
 * Rebuilds the locally stored device list from an enterprise social-network message. A constructor
 * fixes the current user and the target-usage records from a login response, from a
 * changed-network message, or from the application alone. updateSocialNetwork(ComputerList) then
 * turns each Computer into a Device and keeps the authority and provider devices that are not
 * backup targets. It attaches a Destination to each of the user's own source devices and saves the
 * result through DevicesManager. The ComputerDtoList overload only refreshes progress and
 * last-backup values on devices already stored, and both updates run while holding
 * SocialNetworkUpdaterFactory.UPDATE_LOCK.
 */
package com.renrilin.crashplan.android.service.socialnetwork;

import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.model.Destination;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.model.ModelFactory;
import com.renrilin.crashplan.android.model.SecurityKeyType;
import com.renrilin.crashplan.android.model.User;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.core.EntityMessages;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseSocialNetworkUpdater implements ISocialNetworkUpdater<ComputerList>
{

    public static final String TAG = "EnterpriseSocialNetworkUpdater";

    private CrashPlanApplication app;
    private List<CommonMessages.TargetComputerUsage> targetUsages;
    private User user;

    /**
     * Takes the target usages from the embedded social-network message and picks the user whose id
     * equals the response's user id; if none matches, user stays null and an error is logged.
     */
    public EnterpriseSocialNetworkUpdater(CrashPlanApplication app, CommonMessages.CPCLoginResponseMessage msg)
    {
        this.app = app;
        this.targetUsages = msg.getSocialNetworkChangedMessage().getTargetComputerUsagesList();
        CommonMessages.User user = null;
        int userId = msg.getUserId();
        List<CommonMessages.User> users = msg.getSocialNetworkChangedMessage().getUsersList();
        for (CommonMessages.User u : users)
        {
            if (u.getUserId() == userId)
            {
                user = u;
                break;
            }
        }
        if (user != null)
        {
            SecurityKeyType keyType;
            // The key type follows the first key present: a data key means AccountPassword,
            // otherwise a secure data key means PrivatePassword, and with neither the user gets
            // CustomKey.
            if (msg.hasDataKey())
            {
                keyType = SecurityKeyType.AccountPassword;
            }
            else if (msg.hasSecureDataKey())
            {
                keyType = SecurityKeyType.PrivatePassword;
            }
            else
            {
                keyType = SecurityKeyType.CustomKey;
            }
            this.user = ModelFactory.fromProto(user);
            this.user.setSecurityKeyType(keyType);
        }
        else
        {
            CPLog.wtf(TAG, "Could not find user in login response!");
        }
    }


    /**
     * Used for a changed-network message; the user comes from the application rather than from the
     * message.
     */
    public EnterpriseSocialNetworkUpdater(CrashPlanApplication app, List<CommonMessages.TargetComputerUsage> targetUsages)
    {
        this.app = app;
        this.user = app.getCurrentUser();
        this.targetUsages = targetUsages;
    }

    /**
     * Leaves targetUsages unset; the ComputerDtoList overload does not read that field.
     */
    public EnterpriseSocialNetworkUpdater(CrashPlanApplication app)
    {
        this.app = app;
        this.user = app.getCurrentUser();
    }

    @Override
    public void updateSocialNetwork(final ComputerList computers)
    {
        // myDevices collects what is saved; allDevices keeps every converted Computer so usage
        // records can resolve target and destination guids of devices that are not saved
        // themselves.
        List<Device> myDevices = new ArrayList<>();
        List<Device> allDevices = new ArrayList<>();
        try
        {
            SocialNetworkUpdaterFactory.UPDATE_LOCK.lock();

            CPLog.d(TAG, "Devices Before UpdateSocialNetwork::");
            DevicesManager.logDevices(app);
            for (CommonMessages.Computer computer : computers.getComputers())
            {
                Device device = ModelFactory.fromProto(computer);
                allDevices.add(device);
                // Only authority (CPC) and provider-authority devices are kept directly, and the
                // authority's guid is also recorded on the application.
                if (device.isCpc() || device.isProviderAuthority())
                {
                    if (device.isCpc())
                    {
                        app.setCPCGuid(device.getGuid());
                    }
                    // A device named as a target in any usage record is left out here; it appears
                    // instead as a Destination under its source.
                    if (!isTarget(device))
                    {
                        myDevices.add(device);
                    }
                }
            }

            for (CommonMessages.TargetComputerUsage usage : targetUsages)
            {
                // Both lists hold the same Device objects, so either lookup returns the one
                // instance that collects destinations across several usage records.
                Device source = getDeviceFromList(usage.getSourceGuid(), myDevices);
                if (source == null)
                {
                    source = getDeviceFromList(usage.getSourceGuid(), allDevices);
                }

                // ignore if device does not belong to us
                if (source != null && source.getUserId() == user.getUserId() && !source.isSelf() && !source.isChild())
                {
                    Device target = getDeviceFromList(usage.getTargetGuid(), allDevices);
                    Device destinationAsDevice = getDeviceFromList(usage.getDestinationGuid(), allDevices);

                    // Only a target flagged as host becomes a destination; usages whose target is
                    // missing from the computer list or is not a host are dropped.
                    if (target != null && target.isHost())
                    {
                        Destination destination = buildDestination(source, target, destinationAsDevice);
                        // Progress is stored as the text form of the double, for example 42.5
                        // becomes "42.5".
                        String percentComplete = Double.toString(usage.getPercentComplete());
                        destination.setPercentComplete(percentComplete);
                        destination.setLastBackup(usage.getLastCompletedBackup());
                        source.addDestination(destination);

                        // A source found only in allDevices is added once, even when several
                        // usages name it.
                        if (!myDevices.contains(source))
                        {
                            myDevices.add(source);
                        }
                    }
                }
            }
            // The saved list replaces the stored devices, and the user resolved by the constructor
            // is stored on the application.
            DevicesManager.setDevices(app, myDevices);
            app.setUser(user);
            CPLog.d(TAG, "Devices After UpdateSocialNetwork");
            DevicesManager.logDevices(app);
        }
        finally
        {
            SocialNetworkUpdaterFactory.UPDATE_LOCK.unlock();
        }
    }


    /**
     * Returns true when any usage record names this device's guid as its target; with no usage
     * records it returns false.
     */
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
     * Updates progress in place on the stored devices instead of rebuilding them. For each
     * computer owned by the current user, every usage whose source is stored and whose target guid
     * matches an existing destination of that source gets new percent and last-backup values.
     * Other usages are skipped, and the whole list is saved back.
     */
    public void updateSocialNetwork(ComputerDtoList computers)
    {
        try
        {
            SocialNetworkUpdaterFactory.UPDATE_LOCK.lock();
            CPLog.d(TAG, "About to update devices from ComputerDtoList");
            DevicesManager.logDevices(app);
            List<Device> allDevices = DevicesManager.getAllDevices(app);
            for (EntityMessages.ComputerDto computerDto : computers.getComputers())
            {
                if (computerDto.getComputer().getUserId() == user.getUserId())
                {
                    for (EntityMessages.FriendComputerUsageDto usage : computerDto.getDestinationsList())
                    {
                        Device source = getDeviceFromList(usage.getSource().getGuid(), allDevices);

                        if (source != null)
                        {
                            // Destinations are matched by the usage target's guid, so no new
                            // Destination is created here.
                            Destination destination = source.getDestinationByGuid(usage.getTarget().getGuid());
                            if (destination != null)
                            {
                                destination.setPercentComplete(Double.toString(usage.getPercentComplete()));
                                long lastBackup = usage.getFriendComputerUsage().getBaseArchiveRecord()
                                        .getLastCompletedBackup();
                                destination.setLastBackup(lastBackup);
                            }
                        }
                    }
                }
            }
            DevicesManager.setDevices(app, allDevices);
            CPLog.d(TAG, "After update devices from ComputerDtoList");
            DevicesManager.logDevices(app);
        }
        finally
        {
            SocialNetworkUpdaterFactory.UPDATE_LOCK.unlock();
        }
    }

    /**
     * With no destination device it wraps the target alone. For a provider target it first
     * returns, as is, the destination already stored for this source under the same destination
     * guid. Otherwise, or when none is stored, it wraps the target and copies the destination
     * device's name and guid.
     */
    private Destination buildDestination(Device source, Device target, Device destinationDevice)
    {
        Destination destination;
        if (destinationDevice == null)
        {
            destination = new Destination(target);
        }
        else if (target.isProviderDestination())
        {
            // for provider destinations, reuse the stored destination if there is one
            Device sourceInDb = DevicesManager.getDevice(app, source.getGuid());
            if (sourceInDb != null)
            {
                destination = sourceInDb.getDestinationByGuid(destinationDevice.getGuid());
                if (destination != null)
                {
                    return destination;
                }
            }
            destination = new Destination(target);
            destination.setName(destinationDevice.getName());
            destination.setDestinationGuid(destinationDevice.getGuid());
        }
        else
        {
            destination = new Destination(target);
            destination.setName(destinationDevice.getName());
            destination.setDestinationGuid(destinationDevice.getGuid());
        }
        return destination;
    }

    /**
     * Linear search by guid that returns the first match, or null when none matches.
     */
    private Device getDeviceFromList(long guid, List<Device> devices)
    {
        Device destination = null;
        for (Device device : devices)
        {
            if (device.getGuid() == guid)
            {
                destination = device;
                break;
            }
        }
        return destination;
    }


}
