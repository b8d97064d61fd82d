/*
 * Immutable pair of a device guid and a destination guid that can serve as a hash key and be
 * passed between Android components as a Parcelable. It can be built from a UniqueNode's guids, or
 * turned into a UniqueNode by supplying a FileId.
 */
package com.renrilin.crashplan.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrilin.io.path.FileId;

public class DestinationUsage implements Parcelable {
    public static final Parcelable.Creator<DestinationUsage> CREATOR
            = new Parcelable.Creator<DestinationUsage>() {
        public DestinationUsage createFromParcel(Parcel in) {
            return new DestinationUsage(in);
        }

        public DestinationUsage[] newArray(int size) {
            return new DestinationUsage[size];
        }
    };
    public final long deviceGuid;
    public final long destinationGuid;

    public DestinationUsage(long deviceGuid, long destinationGuid) {
        this.deviceGuid = deviceGuid;
        this.destinationGuid = destinationGuid;
    }

    public DestinationUsage(UniqueNode n) {
        this.deviceGuid = n.deviceGuid;
        this.destinationGuid = n.destinationGuid;
    }

    /**
     * Keeps this pair's guids and adds the given id, passing them to the UniqueNode constructor in
     * the order device, id, destination.
     */
    public UniqueNode asNodeWithId(FileId nodeId) {
        return new UniqueNode(deviceGuid, nodeId, destinationGuid);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds each long into an int by xoring its high and low halves, then combines the two
        // with the usual 31 multiplier, so equal pairs always hash equally, as equals requires.
        result = prime * result + (int) (destinationGuid ^ (destinationGuid >>> 32));
        result = prime * result + (int) (deviceGuid ^ (deviceGuid >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // instanceof also accepts subclasses, so a subclass instance with the same two guids
        // compares equal.
        if (!(obj instanceof DestinationUsage))
            return false;
        DestinationUsage that = (DestinationUsage) obj;
        if (destinationGuid != that.destinationGuid)
            return false;
        if (deviceGuid != that.deviceGuid)
            return false;
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes deviceGuid, then destinationGuid. The private Parcel constructor reads them back
        // in this same order, so the two methods must change together.
        out.writeLong(deviceGuid);
        out.writeLong(destinationGuid);
    }

    private DestinationUsage(Parcel in) {
        deviceGuid = in.readLong();
        destinationGuid = in.readLong();
    }

    @Override
    public String toString() {
        return "DestinationUsage [deviceGuid=" + deviceGuid + ", destinationGuid=" + destinationGuid + "]";
    }
}
