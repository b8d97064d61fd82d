/*
 * Rebuilds the stored device list from the DTOs of a basic login. The saved list starts with the
 * authority device already stored. It then adds each of the current user's computers that has an
 * authority usage, with that authority attached as a destination carrying progress and last-backup
 * text. Afterwards the user is stored on the application.
 */
package com.renrilin.crashplan.android.service.socialnetwork;

import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.model.Destination;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.model.ModelFactory;
import com.renrilin.crashplan.android.model.User;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.protos.core.CommandMessages;
import com.renrilin.protos.core.EntityMessages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StandardSocialNetworkUpdater implements ISocialNetworkUpdater<ComputerDtoList>
{

    public static final String TAG = "SocialNetworkUpdater";

    private CrashPlanApplication app;

    private User user;

    public StandardSocialNetworkUpdater(CrashPlanApplication app,
                                        CommandMessages.CPCBasicLoginResponseMessage response)
    {
        EntityMessages.UserDto user = response.getLoginResponse().getUser();
        this.app = app;
        this.user = ModelFactory.fromProto(user);
    }

    public StandardSocialNetworkUpdater(CrashPlanApplication app)
    {
        this.app = app;
        this.user = app.getCurrentUser();
    }

    @Override
    public void updateSocialNetwork(ComputerDtoList computers)
    {
        List<Device> myDevices = new ArrayList<>();
        Device cpc = DevicesManager.getAuthority(app);
        // The stored authority goes first, so it remains in the list that setDevices saves.
        myDevices.add(cpc);
        for (EntityMessages.ComputerDto dto : computers.getComputers())
        {
            // Computers of other users, or computers without an authority usage, are left out of
            // the saved list.
            if (dto.getComputer().getUserId() == user.getUserId() && dto.hasAuthority())
            {
                EntityMessages.AuthorityTargetUsageDto authorityUsage = dto.getAuthority();
                Device device = ModelFactory.fromProto(dto);
                EntityMessages.FriendComputerUsageDto destination = null;
                // The usage whose id equals the authority's reference id supplies progress; with
                // no break the last match wins, and with no match both values stay null.
                for (EntityMessages.FriendComputerUsageDto usageDto : dto.getDestinationsList())
                {
                    if (usageDto.getFriendComputerUsage().getFriendComputerUsageId() ==
                            dto.getAuthority().getFriendComputerUsageRefId())
                    {
                        destination = usageDto;
                    }
                }
                String percentComplete = null;
                String lastBackupString = null;
                if (destination != null)
                {
                    percentComplete = Double.toString(destination.getPercentComplete());
                    long lastBackup = destination.getFriendComputerUsage()
                            .getBaseArchiveRecord().getLastCompletedBackup();
                    SimpleDateFormat df = Device.getDateFormat();
                    // A last-backup time of zero or less leaves the text null; a positive
                    // millisecond value is formatted with the device date format.
                    if (lastBackup > 0)
                    {
                        lastBackupString = df.format(lastBackup);
                    }
                }
                addAuthority(device, authorityUsage, lastBackupString, percentComplete);
                myDevices.add(device);
            }
        }
        DevicesManager.setDevices(app, myDevices);
        app.setUser(this.user);
        CPLog.d(TAG, "Devices After UpdateSocialNetwork::");
        DevicesManager.logDevices(app);
    }


    /**
     * Converts the usage's authority into a Device, marks its location as host and its transport
     * public key as requestable, sets the given text values, and attaches it to the device as a
     * Destination.
     */
    private void addAuthority(Device device, EntityMessages.AuthorityTargetUsageDto authorityUsage, String lastBackup,
                              String percentComplete)
    {
        Device authority = ModelFactory.fromProto(authorityUsage.getAuthority());
        authority.getLocation().setHost(true);
        authority.setTransportPublicKeyRequestable(true);
        authority.setLastBackup(lastBackup);
        authority.setPercentComplete(percentComplete);
        device.addDestination(new Destination(authority));
    }
}
