/*
 * Records backup progress between a source and a target GUID: bytes and files selected and still
 * to do, archive size, activity and connection times and percent complete, plus an optional
 * destination GUID, MountVersionTx and Computer override. toProtobuf and fromProtobuf map it to
 * CommonMessages.TargetComputerUsage, delegating to the nested objects' own conversions and
 * sending dates as epoch milliseconds. equals and hashCode cover the two GUIDs, the destination
 * GUID and every statistic, but neither the MountVersionTx nor the mount peer override.
 */
package com.ixlatra.common;

import com.renrilin.backup.BackupId;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.Date;

public class TargetComputerUsage implements Serializable
{
    private static final long serialVersionUID = 7633560237507969674L;

    /**
     * Boxed so that null means unknown; the source and target GUIDs below are primitives, so they
     * always have a value and default to 0 with the no-argument constructor.
     */
    private Long destinationGuid;
    private long sourceGuid;
    private long targetGuid;
    /**
     * Not part of equals or hashCode; serialized through its own toProtobuf.
     */
    private MountVersionTx mountVersionTx;
    /**
     * Also left out of equals and hashCode; its toProtobuf result is cast to
     * CommonMessages.Computer and it is rebuilt with Computer.fromProtobuf.
     */
    private Computer mountPeerOverride;

    private Long archiveBytes;
    /**
     * Selected totals and to-do counts are independent fields; nothing here derives
     * percentComplete from them.
     */
    private Long selectedBytes;
    private Long selectedFiles;
    private Long todoBytes;
    private Long todoFiles;
    /**
     * The three dates are sent as epoch milliseconds from getTime() and rebuilt with new
     * Date(long), so a round trip yields new Date objects equal to the originals.
     */
    private Date lastActivity;
    private Date lastCompletedBackup;
    private Date lastConnected;
    /**
     * Stored as given; no range is enforced here.
     */
    private Double percentComplete;

    public TargetComputerUsage() {

    }

    /**
     * Sets only the GUID pair; every other field stays null until set or read from protobuf.
     */
    public TargetComputerUsage(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public void setSourceGuid(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public Long getDestinationGuid() {
        return destinationGuid;
    }

    public void setDestinationGuid(Long destinationGuid) {
        this.destinationGuid = destinationGuid;
    }

    public MountVersionTx getMountVersionTx() {
        return mountVersionTx;
    }

    public void setMountVersionTx(MountVersionTx mountVersionTx) {
        // Stores the reference, so later changes to the passed object show up here and in the next
        // toProtobuf.
        this.mountVersionTx = mountVersionTx;
    }

    public Computer getMountPeerOverride() {
        return mountPeerOverride;
    }

    public void setMountPeerOverride(Computer mountPeerOverride) {
        this.mountPeerOverride = mountPeerOverride;
    }

    public Long getArchiveBytes() {
        return archiveBytes;
    }

    public void setArchiveBytes(Long archiveBytes) {
        this.archiveBytes = archiveBytes;
    }

    public Long getSelectedBytes() {
        return selectedBytes;
    }

    public void setSelectedBytes(Long selectedBytes) {
        this.selectedBytes = selectedBytes;
    }

    public Long getSelectedFiles() {
        return selectedFiles;
    }

    public void setSelectedFiles(Long selectedFiles) {
        this.selectedFiles = selectedFiles;
    }

    public Long getTodoBytes() {
        return todoBytes;
    }

    public void setTodoBytes(Long todoBytes) {
        this.todoBytes = todoBytes;
    }

    public Long getTodoFiles() {
        return todoFiles;
    }

    public void setTodoFiles(Long todoFiles) {
        this.todoFiles = todoFiles;
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Date lastActivity) {
        // The Date is kept by reference; mutating it afterwards changes equals, hashCode and
        // toString results.
        this.lastActivity = lastActivity;
    }

    public Date getLastCompletedBackup() {
        return lastCompletedBackup;
    }

    public void setLastCompletedBackup(Date lastCompletedBackup) {
        this.lastCompletedBackup = lastCompletedBackup;
    }

    public Date getLastConnected() {
        return lastConnected;
    }

    public void setLastConnected(Date lastConnected) {
        this.lastConnected = lastConnected;
    }

    public Double getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(Double percentComplete) {
        this.percentComplete = percentComplete;
    }

    @Override
    public String toString() {
        StringBuffer builder = new StringBuffer();
        // hashCode() is the overridden value below, so equal instances print the same prefix.
        builder.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        // The GUID pair comes first, formatted by BackupId.getIdPair; the three optional
        // references print only when non-null, while the statistics print even when null.
        builder.append(BackupId.getIdPair(sourceGuid, targetGuid));
        if (this.destinationGuid != null) {
            builder.append(", destinationGuid=").append(this.destinationGuid);
        }
        if (this.mountVersionTx != null) {
            builder.append(", mountVersionTx=").append(this.mountVersionTx);
        }
        if (this.mountPeerOverride != null) {
            builder.append(", mountPeerOverride=").append(this.mountPeerOverride);
        }
        builder.append(", archiveBytes=").append(this.archiveBytes);
        builder.append(", selectedBytes=").append(this.selectedBytes);
        builder.append(", selectedFiles=").append(this.selectedFiles);
        builder.append(", todoBytes=").append(this.todoBytes);
        builder.append(", todoFiles=").append(this.todoFiles);
        builder.append(", lastActivity=").append(this.lastActivity);
        builder.append(", lastCompletedBackup=").append(this.lastCompletedBackup);
        builder.append(", lastConnected=").append(this.lastConnected);
        builder.append(", percentComplete=").append(this.percentComplete);
        builder.append("]");
        return builder.toString();
    }

    // /////////////////////////////////////////
    // // BEGIN PROTOBUF
    // /////////////////////////////////////////
    public Message toProtobuf() {
        CommonMessages.TargetComputerUsage.Builder b = CommonMessages.TargetComputerUsage.newBuilder();
        // The GUIDs are primitives and always written, so a receiver sees them present even when
        // they are 0.
        b.setSourceGuid(this.sourceGuid);
        b.setTargetGuid(this.targetGuid);

        if (this.destinationGuid != null) {
            b.setDestinationGuid(this.destinationGuid);
        }
        if (this.mountVersionTx != null) {
            // Each cast expects the nested toProtobuf to return exactly the message type the
            // builder field takes; any other type throws ClassCastException.
            b.setMountVersionTx((CommonMessages.MountVersionTx) this.mountVersionTx.toProtobuf());
        }
        if (this.mountPeerOverride != null) {
            b.setMountPeerOverride((CommonMessages.Computer) this.mountPeerOverride.toProtobuf());
        }
        // Statistics follow the same rule: only non-null values are written, since unboxing null
        // would throw NullPointerException.
        if (this.archiveBytes != null) {
            b.setArchiveBytes(this.archiveBytes);
        }
        if (this.lastActivity != null) {
            // A Date becomes its millisecond count; the epoch itself is sent as 0.
            b.setLastActivity(this.lastActivity.getTime());
        }
        if (this.lastCompletedBackup != null) {
            b.setLastCompletedBackup(this.lastCompletedBackup.getTime());
        }
        if (this.lastConnected != null) {
            b.setLastConnected(this.lastConnected.getTime());
        }
        if (this.percentComplete != null) {
            b.setPercentComplete(this.percentComplete);
        }
        if (this.selectedBytes != null) {
            b.setSelectedBytes(this.selectedBytes);
        }
        if (this.selectedFiles != null) {
            b.setSelectedFiles(this.selectedFiles);
        }
        if (this.todoBytes != null) {
            b.setTodoBytes(this.todoBytes);
        }
        if (this.todoFiles != null) {
            b.setTodoFiles(this.todoFiles);
        }

        // Runs only with assertions enabled; build() itself still throws if a required field is
        // missing.
        assert (b.isInitialized());
        return b.build();
    }

    public void fromProtobuf(Message msg) throws ProtoException {
        // Rejects null and other message types before the cast, so callers get ProtoException.
        if ((msg == null) || !(msg instanceof CommonMessages.TargetComputerUsage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        CommonMessages.TargetComputerUsage pb = (CommonMessages.TargetComputerUsage) msg;
        // Fields are copied in order and only when present; if a nested fromProtobuf below throws,
        // the GUIDs already copied stay changed while later fields keep their old values.
        if (pb.hasSourceGuid()) {
            this.sourceGuid = pb.getSourceGuid();
        }
        if (pb.hasTargetGuid()) {
            this.targetGuid = pb.getTargetGuid();
        }
        if (pb.hasDestinationGuid()) {
            this.destinationGuid = pb.getDestinationGuid();
        }
        if (pb.hasMountVersionTx()) {
            // A fresh MountVersionTx is filled first and assigned only after its fromProtobuf
            // returns, so a failure leaves the old reference in place.
            MountVersionTx o = new MountVersionTx();
            o.fromProtobuf(pb.getMountVersionTx());
            this.mountVersionTx = o;
        }
        if (pb.hasMountPeerOverride()) {
            // Same pattern for the peer override: the previous Computer stays if deserialization
            // throws.
            Computer o = new Computer();
            o.fromProtobuf(pb.getMountPeerOverride());
            this.mountPeerOverride = o;
        }
        if (pb.hasArchiveBytes()) {
            // Absent fields keep their previous value rather than being reset to null.
            this.archiveBytes = new Long(pb.getArchiveBytes());
        }
        if (pb.hasLastActivity()) {
            this.lastActivity = new Date(pb.getLastActivity());
        }
        if (pb.hasLastCompletedBackup()) {
            this.lastCompletedBackup = new Date(pb.getLastCompletedBackup());
        }
        if (pb.hasLastConnected()) {
            this.lastConnected = new Date(pb.getLastConnected());
        }
        if (pb.hasPercentComplete()) {
            this.percentComplete = new Double(pb.getPercentComplete());
        }
        if (pb.hasSelectedBytes()) {
            this.selectedBytes = new Long(pb.getSelectedBytes());
        }
        if (pb.hasSelectedFiles()) {
            this.selectedFiles = new Long(pb.getSelectedFiles());
        }
        if (pb.hasTodoBytes()) {
            this.todoBytes = new Long(pb.getTodoBytes());
        }
        if (pb.hasTodoFiles()) {
            this.todoFiles = new Long(pb.getTodoFiles());
        }

    }

    // /////////////////////////////////////////
    // // END PROTOBUF
    // /////////////////////////////////////////

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over the same fields equals checks, with null counted as 0.
        // Each long GUID folds to an int as (int)(v ^ (v >>> 32)), the same as Long.hashCode: for
        // v = 0x100000005 that is 5 ^ 1 = 4.
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((this.archiveBytes == null) ? 0 : this.archiveBytes.hashCode());
        result = (prime * result) + ((this.selectedBytes == null) ? 0 : this.selectedBytes.hashCode());
        result = (prime * result) + ((this.selectedFiles == null) ? 0 : this.selectedFiles.hashCode());
        result = (prime * result) + ((this.todoBytes == null) ? 0 : this.todoBytes.hashCode());
        result = (prime * result) + ((this.todoFiles == null) ? 0 : this.todoFiles.hashCode());
        result = (prime * result) + ((this.lastActivity == null) ? 0 : this.lastActivity.hashCode());
        result = (prime * result) + ((this.lastCompletedBackup == null) ? 0 : this.lastCompletedBackup.hashCode());
        result = (prime * result) + ((this.lastConnected == null) ? 0 : this.lastConnected.hashCode());
        result = (prime * result) + ((this.percentComplete == null) ? 0 : this.percentComplete.hashCode());
        result = (prime * result) + ((this.destinationGuid != null) ? this.destinationGuid.hashCode() : 0);
        result = (prime * result) + ((int) (this.sourceGuid ^ (this.sourceGuid >>> 32)));
        result = (prime * result) + ((int) (this.targetGuid ^ (this.targetGuid >>> 32)));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The identity check skips the field comparisons when both references are the same object.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, not instanceof, so a subclass instance never equals a
        // TargetComputerUsage.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Nullable fields match when both are null or equal by equals(); the order of checks only
        // decides which mismatch returns first.
        TargetComputerUsage other = (TargetComputerUsage) obj;
        if (this.destinationGuid == null) {
            if (other.destinationGuid != null) {
                return false;
            }
        } else if (!this.destinationGuid.equals(other.destinationGuid)) {
            return false;
        }
        if (this.archiveBytes == null) {
            if (other.archiveBytes != null) {
                return false;
            }
        } else if (!this.archiveBytes.equals(other.archiveBytes)) {
            return false;
        }
        if (this.selectedBytes == null) {
            if (other.selectedBytes != null) {
                return false;
            }
        } else if (!this.selectedBytes.equals(other.selectedBytes)) {
            return false;
        }
        if (this.selectedFiles == null) {
            if (other.selectedFiles != null) {
                return false;
            }
        } else if (!this.selectedFiles.equals(other.selectedFiles)) {
            return false;
        }
        if (this.todoBytes == null) {
            if (other.todoBytes != null) {
                return false;
            }
        } else if (!this.todoBytes.equals(other.todoBytes)) {
            return false;
        }
        if (this.todoFiles == null) {
            if (other.todoFiles != null) {
                return false;
            }
        } else if (!this.todoFiles.equals(other.todoFiles)) {
            return false;
        }
        if (this.lastActivity == null) {
            if (other.lastActivity != null) {
                return false;
            }
        } else if (!this.lastActivity.equals(other.lastActivity)) {
            return false;
        }
        if (this.lastCompletedBackup == null) {
            if (other.lastCompletedBackup != null) {
                return false;
            }
        } else if (!this.lastCompletedBackup.equals(other.lastCompletedBackup)) {
            return false;
        }
        if (this.lastConnected == null) {
            if (other.lastConnected != null) {
                return false;
            }
        } else if (!this.lastConnected.equals(other.lastConnected)) {
            return false;
        }
        if (this.percentComplete == null) {
            if (other.percentComplete != null) {
                return false;
            }
        } else if (!this.percentComplete.equals(other.percentComplete)) {
            return false;
        }
        // Primitive GUIDs compare with != and are checked after all boxed fields.
        if (this.sourceGuid != other.sourceGuid) {
            return false;
        }
        if (this.targetGuid != other.targetGuid) {
            return false;
        }
        return true;
    }

}
