/*
 * Carries three nullable numbers (fcuVersion, mountPointId, mountVersion), orders instances by
 * fcuVersion then mountVersion, and copies them to and from a CommonMessages.MountVersionTx
 * message. hasValues gates ordering: compareTo treats any instance with a null field as equal to
 * everything. Protobuf conversion keeps nulls as absent fields in both directions, so a round trip
 * leaves unset fields null.
 */
package com.ixlatra.common;

import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.io.Serializable;

public class MountVersionTx implements Comparable<MountVersionTx>, Serializable {
    private static final long serialVersionUID = -290538545201743396L;

    /**
     * Boxed types so that null can mean not set; hasValues checks all three.
     */
    private Long fcuVersion;
    private Integer mountPointId;
    private Integer mountVersion;

    public MountVersionTx() {
    }

    public MountVersionTx(Long fcuVersion, Integer mountPointId, Integer mountVersion) {
        this.fcuVersion = fcuVersion;
        this.mountPointId = mountPointId;
        this.mountVersion = mountVersion;
    }

    public Long getFcuVersion() {
        return this.fcuVersion;
    }

    public void setFcuVersion(Long fcuVersion) {
        this.fcuVersion = fcuVersion;
    }

    public Integer getMountPointId() {
        return this.mountPointId;
    }

    public void setMountPointId(Integer mountPointId) {
        this.mountPointId = mountPointId;
    }

    public Integer getMountVersion() {
        return this.mountVersion;
    }

    public void setMountVersion(Integer mountVersion) {
        this.mountVersion = mountVersion;
    }

    public boolean hasValues() {
        return (this.fcuVersion != null) && (this.mountPointId != null) && (this.mountVersion != null);
    }

    /**
     * Ranks by fcuVersion first and by mountVersion on a tie; mountPointId is never compared. For
     * example (7, _, 2) against (7, _, 5) gives a negative result, and (8, _, 1) against (7, _, 9)
     * a positive one. If either side is missing any of the three values the result is 0.
     */
    @Override
    public int compareTo(MountVersionTx o) {
        int compare = 0;
        if (hasValues() && o.hasValues()) {
            Long myFcuVersion = getFcuVersion();
            Long oFcuVersion = o.getFcuVersion();
            compare = myFcuVersion.compareTo(oFcuVersion);
            if (compare == 0) {
                Integer myMountVersion = getMountVersion();
                Integer oMountVersion = o.getMountVersion();
                compare = myMountVersion.compareTo(oMountVersion);
            }
        }
        return compare;
    }

    @Override
    public String toString() {
        return "MountVersionTx [fcuVersion=" + this.fcuVersion + ", mountPointId=" + this.mountPointId + ", mountVersion="
                + this.mountVersion + "]";
    }

    // /////////////////////////////////////////
    // // BEGIN PROTOBUF
    // /////////////////////////////////////////
    public Message toProtobuf() {
        CommonMessages.MountVersionTx.Builder b = CommonMessages.MountVersionTx.newBuilder();
        // Each field is set only when non-null, because passing a null boxed value to the builder
        // would throw NullPointerException on unboxing.
        if (this.fcuVersion != null) {
            b.setFcuVersion(this.fcuVersion);
        }
        if (this.mountPointId != null) {
            b.setMountPointId(this.mountPointId);
        }
        if (this.mountVersion != null) {
            b.setMountVersion(this.mountVersion);
        }

        assert (b.isInitialized());

        return b.build();
    }

    public void fromProtobuf(Message msg) throws ProtoException {
        if ((msg == null) || !(msg instanceof CommonMessages.MountVersionTx)) {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
        CommonMessages.MountVersionTx pb = (CommonMessages.MountVersionTx) msg;

        // Absent fields keep the current value, so reusing an instance can mix old and new values.
        if (pb.hasFcuVersion()) {
            this.fcuVersion = pb.getFcuVersion();
        }
        if (pb.hasMountPointId()) {
            this.mountPointId = pb.getMountPointId();
        }
        if (pb.hasMountVersion()) {
            this.mountVersion = pb.getMountVersion();
        }
    }
    // /////////////////////////////////////////
    // // END PROTOBUF
    // /////////////////////////////////////////

}
