/*
 * Carries a cluster's users, computers and target-computer usages, together with a cluster id, a
 * date value and a reset flag. The message converts to and from protobuf. The base response fields
 * are nested under a peer-response field, and each element encodes and decodes itself through its
 * own toProtobuf and fromProtobuf. fromObject copies state from another instance of the same
 * class. equals and hashCode look only at the six fields declared here.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collection;

public class CPCSocialNetworkChangedMessage extends CPCResponseMessage implements IProtobufSerializable {
    private static final long serialVersionUID = 6587383502221900047L;

    private long clusterGuid;
    private long socialNetworkDate;
    private Collection<Computer> computers;
    private Collection<User> users;
    private Collection<TargetComputerUsage> targetComputerUsages;
    private boolean reset = false;

    /**
     * The no-arg constructor starts all three collections empty, so getUser and toProtobuf can
     * iterate them at once.
     */
    public CPCSocialNetworkChangedMessage() {
        computers = new ArrayList<Computer>();
        users = new ArrayList<User>();
        targetComputerUsages = new ArrayList<TargetComputerUsage>();
    }

    /**
     * The full constructor stores the collections it receives by reference, nulls included.
     * targetComputerUsages is a raw Collection, so its element type is not checked here, but
     * toProtobuf iterates it as TargetComputerUsage and expects every element to be one.
     */
    public CPCSocialNetworkChangedMessage(long clusterGuid, long socialNetworkDate, Collection<User> users, Collection<Computer> computers,
            Collection targetComputerUsages, boolean reset) {
        super();
        this.clusterGuid = clusterGuid;
        this.socialNetworkDate = socialNetworkDate;
        this.reset = reset;
        this.users = users;
        this.computers = computers;
        this.targetComputerUsages = targetComputerUsages;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean all) {
        this.reset = all;
    }

    public long getClusterGuid() {
        return clusterGuid;
    }

    public long getSocialNetworkDate() {
        return socialNetworkDate;
    }

    public Collection<User> getUsers() {
        return users;
    }

    public void setUsers(Collection<User> users) {
        this.users = users;
    }

    public Collection<Computer> getComputers() {
        return computers;
    }

    public void setComputers(Collection<Computer> computers) {
        this.computers = computers;
    }

    public Collection<TargetComputerUsage> getTargetComputerUsages() {
        return targetComputerUsages;
    }

    /**
     * Scans users in iteration order and returns the first entry whose getUserId equals userId. It
     * returns null when none matches or the list is empty, and users must not be null.
     */
    public User getUser(int userId) {
        for (User user : users) {
            if (user.getUserId() == userId) {
                return user;
            }
        }
        return null;
    }

    public void setTargetComputerUsages(Collection<TargetComputerUsage> targetComputerUsages) {
        this.targetComputerUsages = targetComputerUsages;
    }

    /**
     * The remote id is this class's serialVersionUID constant, so every instance reports the same
     * id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * The superclass copy runs before the cast, so an argument of another type fails with
     * ClassCastException after the base fields are already copied. The three collections are
     * shared with the source, not copied, so later changes to one message's lists show up in the
     * other.
     */
    public void fromObject(Object object) {
        super.fromObject(object);
        CPCSocialNetworkChangedMessage m = (CPCSocialNetworkChangedMessage) object;
        this.reset = m.reset;
        this.clusterGuid = m.clusterGuid;
        this.socialNetworkDate = m.socialNetworkDate;
        this.computers = m.computers;
        this.users = m.users;
        this.targetComputerUsages = m.targetComputerUsages;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // hashCode is the field-based override below, so equal messages print the same number.
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("clusterGuid=").append(clusterGuid);
        buffer.append(", socialNetworkDate=").append(socialNetworkDate);
        buffer.append(", users=").append(users);
        buffer.append(", computers=").append(computers);
        buffer.append(", targetComputerUsages=").append(targetComputerUsages);
        buffer.append(", reset=").append(reset);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Null and any other protobuf type are rejected with ProtoException before any field
        // changes.
        if (message == null || !(message instanceof CommonMessages.CPCSocialNetworkChangedMessage)) {
            throw new ProtoException(
                    "Could not deserialize " + getClass().getCanonicalName() + ". The incoming protobuf message is invalid.");
        }
        CommonMessages.CPCSocialNetworkChangedMessage msg = (CommonMessages.CPCSocialNetworkChangedMessage) message;

        // Each scalar is taken only when the field is present, so absent fields keep their current
        // values, for example reset stays false on a new instance.
        if (msg.hasPeerResponse()) {
            super.fromProtobuf(msg.getPeerResponse());
        }
        if (msg.hasReset()) {
            this.reset = msg.getReset();
        }
        if (msg.hasClusterGuid()) {
            this.clusterGuid = msg.getClusterGuid();
        }
        if (msg.hasSocialNetworkDate()) {
            this.socialNetworkDate = msg.getSocialNetworkDate();
        }
        // A repeated field with no entries leaves the existing collection untouched. Decoding into
        // a fresh instance keeps the empty lists from the no-arg constructor, while decoding into
        // one that already holds two users keeps those two when the message lists none. When
        // entries exist, a new list replaces the old one.
        if (msg.getUsersCount() > 0) {
            this.users = new ArrayList<User>();
            for (CommonMessages.User u : msg.getUsersList()) {
                User newU = new User();
                newU.fromProtobuf(u);
                this.users.add(newU);
            }
        }
        if (msg.getComputersCount() > 0) {
            this.computers = new ArrayList<Computer>();
            for (CommonMessages.Computer c : msg.getComputersList()) {
                Computer cc = new Computer();
                cc.fromProtobuf(c);
                this.computers.add(cc);
            }
        }
        if (msg.getTargetComputerUsagesCount() > 0) {
            this.targetComputerUsages = new ArrayList<TargetComputerUsage>();
            for (CommonMessages.TargetComputerUsage tcu : msg.getTargetComputerUsagesList()) {
                TargetComputerUsage newTcu = new TargetComputerUsage();
                newTcu.fromProtobuf(tcu);
                this.targetComputerUsages.add(newTcu);
            }
        }
    }

    @Override
    public Message toProtobuf() {
        CommonMessages.CPCSocialNetworkChangedMessage.Builder builder = CommonMessages.CPCSocialNetworkChangedMessage.newBuilder();
        // The base response is encoded by the superclass and cast to PeerResponseMessage for
        // nesting. The three scalars are always written, so the receiver sees them as present even
        // when they are zero or false.
        builder.setPeerResponse((PeerMessages.PeerResponseMessage) super.toProtobuf());
        builder.setReset(this.reset);
        builder.setClusterGuid(this.clusterGuid);
        builder.setSocialNetworkDate(this.socialNetworkDate);
        // A null collection is skipped and encodes the same as an empty one; on decoding, the
        // receiver then keeps whatever list it already had.
        if (users != null) {
            for (User u : users) {
                builder.addUsers((CommonMessages.User) u.toProtobuf());
            }
        }
        if (computers != null) {
            for (Computer c : computers) {
                builder.addComputers((CommonMessages.Computer) c.toProtobuf());
            }
        }
        if (targetComputerUsages != null) {
            for (TargetComputerUsage t : targetComputerUsages) {
                builder.addTargetComputerUsages((CommonMessages.TargetComputerUsage) t.toProtobuf());
            }
        }
        // The assert runs only with assertions enabled; build() itself throws if required fields
        // are unset.
        assert (builder.isInitialized());
        return builder.build();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Follows the 31-multiplier scheme: a boolean maps to 1231 or 1237, and each long folds to
        // int by XORing its high and low halves, so clusterGuid 0x100000002 gives 0x100000003,
        // cast to 3.
        result = prime * result + ((computers == null) ? 0 : computers.hashCode());
        result = prime * result + (reset ? 1231 : 1237);
        result = prime * result + (int) (clusterGuid ^ (clusterGuid >>> 32));
        result = prime * result + (int) (socialNetworkDate ^ (socialNetworkDate >>> 32));
        result = prime * result + ((targetComputerUsages == null) ? 0 : targetComputerUsages.hashCode());
        result = prime * result + ((users != null) ? users.hashCode() : 0);

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Because classes are compared with getClass, a subclass instance never equals a base
        // instance. A null collection equals only null, and with the ArrayLists built here, list
        // equality is element by element in order, so the same users in another order make two
        // messages unequal.
        final CPCSocialNetworkChangedMessage other = (CPCSocialNetworkChangedMessage) obj;
        if (computers == null) {
            if (other.computers != null)
                return false;
        } else if (!computers.equals(other.computers))
            return false;
        if (reset != other.reset)
            return false;
        if (clusterGuid != other.clusterGuid)
            return false;
        if (socialNetworkDate != other.socialNetworkDate)
            return false;
        if (targetComputerUsages == null) {
            if (other.targetComputerUsages != null)
                return false;
        } else if (!targetComputerUsages.equals(other.targetComputerUsages))
            return false;
        if (users == null) {
            if (other.users != null)
                return false;
        } else if (!users.equals(other.users))
            return false;
        return true;
    }
}
