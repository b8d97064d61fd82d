/*
 * Device subtype that keeps its destination guid in the DESTGUID property and always reports
 * itself as a destination.
 */
package com.renrilin.crashplan.android.model;

import com.renrilin.peer.SecurePeerLocation;

import java.util.Properties;

public class Destination extends Device {
    public static final String PROPERTY_DESTINATION_GUID = "DESTGUID";

    public Destination(String percentComplete,
                       String lastBackup,
                       SecurePeerLocation location,
                       Long parentGuid,
                       String name,
                       int userId,
                       boolean isCPC,
                       Properties properties) {
        super(percentComplete, lastBackup, location, parentGuid, name, userId, isCPC, properties);
        // Seeds DESTGUID from the location's peer id, so location must be non-null; the copy
        // constructor skips this and keeps whatever DESTGUID the source's properties hold.
        setDestinationGuid(location.getPeerId());
    }

    public Destination(Device d) {
        // Passes the source's Properties object itself, so both devices share one property bag;
        // the backup code and destination list are not carried over.
        super(d.getPercentComplete(), d.getLastBackup(), d.getLocation(), d.getParentGuid(), d.getName(), d.getUserId(), d.isCpc(), d.getProperties());
    }

    @Override
    public boolean isDestination() {
        return true;
    }

    public void setDestinationGuid(Long destinationGuid) {
        // Stored as decimal text; a null argument fails on toString.
        properties.setProperty(PROPERTY_DESTINATION_GUID, destinationGuid.toString());
    }

    public long getDestinationGuid() {
        String destinationGuid = getProperty(PROPERTY_DESTINATION_GUID);
        // A missing property reads as 0; text that is not a number makes Long.valueOf throw
        // NumberFormatException.
        return destinationGuid != null ? Long.valueOf(destinationGuid) : 0;
    }
}
