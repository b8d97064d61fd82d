/*
 * Names a backed-up file by its device guid, FileId and destination guid. equals and hashCode both
 * use all three values, so equal nodes share a hash and a getUid value. It travels between Android
 * components as a Parcelable. The private Parcel constructor must read the fields in the same
 * order that writeToParcel writes them.
 */
package com.renrilin.crashplan.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.renrilin.io.path.FileId;

/**
 * Uniquely identifies a node (file) within a C42 backup. Pruned file content is unique to the destination the files
 * were first backed up to.
 *
 */
public class UniqueNode implements Parcelable {

    public final long deviceGuid;

    public final FileId fileId;

    public final long destinationGuid;

    public UniqueNode(long deviceGuid, FileId fileId, long destinationGuid) {
        super();
        this.deviceGuid = deviceGuid;
        this.fileId = fileId;
        this.destinationGuid = destinationGuid;
    }

    /**
     * Copies both guids from the usage record, so only the file id is supplied separately.
     */
    public UniqueNode(DestinationUsage usage, FileId fileId) {
        super();
        this.deviceGuid = usage.deviceGuid;
        this.fileId = fileId;
        this.destinationGuid = usage.destinationGuid;
    }

    @Override
    public String toString() {
        return "UniqueNode [deviceGuid=" + deviceGuid + ", fileId=" + fileId + ", destinationGuid=" + destinationGuid
                + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds each 64-bit guid into an int by XOR-ing its high and low halves before the usual
        // 31-multiplier combine.
        result = prime * result + (int)(destinationGuid ^ (destinationGuid >>> 32));
        result = prime * result + (int)(deviceGuid ^ (deviceGuid >>> 32));
        result = prime * result + ((fileId == null) ? 0 : fileId.hashCode());
        return result;
    }

    public int getUid() {
        // Derived from hashCode, so two distinct nodes can still share a uid.
        return Math.abs(hashCode());
    }

    public static boolean isRoot(UniqueNode node) {
        // Accepts a null node or a null fileId and then returns false.
        return node != null && node.fileId != null && node.fileId.equals(FileId.ROOT_ID);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance never equals a plain
        // UniqueNode.
        if (getClass() != obj.getClass()) {
            return false;
        }
        UniqueNode other = (UniqueNode)obj;
        if (deviceGuid != other.deviceGuid) {
            return false;
        }

        if (destinationGuid != other.destinationGuid) {
            return false;
        }

        if (fileId == null) {
            if (other.fileId != null) {
                return false;
            }
        } else if (!fileId.equals(other.fileId)) {
            return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(deviceGuid);
        // The FileId goes through Java serialization, between the two guids.
        dest.writeSerializable(fileId);
        dest.writeLong(destinationGuid);
    }

    public static final Parcelable.Creator<UniqueNode> CREATOR = new Parcelable.Creator<UniqueNode>() {
        @Override
        public UniqueNode createFromParcel(Parcel in) {
            return new UniqueNode(in);
        }

        @Override
        public UniqueNode[] newArray(int size) {
            return new UniqueNode[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel wrote them: device guid, serialized FileId, then
     * destination guid.
     */
    private UniqueNode(Parcel in) {
        deviceGuid = in.readLong();
        fileId = (FileId)in.readSerializable();
        destinationGuid = in.readLong();
    }

}
