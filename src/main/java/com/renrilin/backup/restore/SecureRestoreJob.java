/*
 * Turns a RestoreJob into a job whose restore groups become SecureRestoreGroup objects, each
 * holding its paths' FileIds split into a selected set and a not-selected set so membership checks
 * are hash lookups. wrap builds the instance from the job's ids and then copies the rest of its
 * state. Reads of the group list lock on the list itself. The protobuf form carries only the
 * restore id, and fromProtobuf only checks the message type.
 */
package com.renrilin.backup.restore;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.protos.BackupMessages;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Wraps a RestoreJob and keeps its restore groups as lookup collections of selected and not selected FileIds.
 */
public class SecureRestoreJob extends RestoreJob implements Serializable, IProtobufSerializable {

    private static final long serialVersionUID = 6685471225470297291L;

    private final LinkedList<SecureRestoreGroup> groups = new LinkedList<SecureRestoreGroup>();

    /**
     * Only the four ids reach the superclass here; everything else comes from the copy call in
     * wrap.
     */
    private SecureRestoreJob(RestoreJob job) {
        super(job.getRestoreId(), job.getUserId(), job.getSourceId(), job.getTargetId());
    }

    /**
     * The constructor is private, so this is the only way to get an instance, and it always copies
     * the given job's state.
     */
    public static SecureRestoreJob wrap(RestoreJob job) {
        SecureRestoreJob srj = new SecureRestoreJob(job);
        srj.copy(job);
        return srj;
    }

    /**
     * Each group is appended in the job's order without clearing groups first, so a second call
     * would add duplicate entries.
     */
    protected void copyRestoreGroups(RestoreJob job) {
        List<RestoreGroup> restoreGroups = job.getRestoreGroups();
        for (RestoreGroup restoreGroup : restoreGroups) {
            this.groups.add(new SecureRestoreGroup(restoreGroup));
        }

        if (isLocalRestore()) {
            // local restores also keep the original restore groups on the job
            super.addAllRestoreGroups(restoreGroups);
        }
    }

    /**
     * Returns a snapshot taken under the lock, so later changes to groups do not show in the
     * returned list.
     */
    public List<SecureRestoreGroup> getSecureRestoreGroups() {
        synchronized (groups) {
            return new ArrayList<SecureRestoreGroup>(groups);
        }
    }

    /**
     * Groups marked in progress are skipped. For example, if group A is in progress and selects F
     * while group B is not in progress and does not select F, the result is false.
     */
    public boolean isSelectedInAnotherGroup(FileId fileId) {
        synchronized (groups) {
            for (SecureRestoreGroup group : groups) {
                if (!group.isInProgress() && group.isSelected(fileId)) {
                    return true;
                }
            }
            return false;
        }
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        super.toString(b);
        b.append(", groups = ").append(groups);
        b.append("]");
        return b.toString();
    }


    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Any message that is not a SecureRestoreJob is rejected; a valid one leaves this object
        // unchanged.
        if (message == null || !(message instanceof BackupMessages.SecureRestoreJob)) {
            throw new ProtoException("Could not deserialize "
                    + this.getClass().getName()
                    + ". The incoming protobuf message is invalid.");
        }
    }

    @Override
    public Message toProtobuf() {
        BackupMessages.SecureRestoreJob.Builder builder = BackupMessages.SecureRestoreJob.newBuilder();

        // restoreId is the only field written, so groups and the other job state are not carried
        // in this form.
        builder.setRestoreId(getRestoreId());

        assert builder.isInitialized();

        return builder.build();
    }

    /**
     * This is an inner class, so each group keeps a reference to its enclosing job, and
     * serializing a group also serializes that job.
     */
    public class SecureRestoreGroup implements Serializable {

        private static final long serialVersionUID = -6151552857676404746L;

        private final long timestamp;
        private final List<FileId> topLevelFileIds;
        private final Set<FileId> selected;
        private final Set<FileId> notSelected;
        /**
         * Only setInProgress changes this, and it can only set it to true.
         */
        private boolean inProgress;

        public SecureRestoreGroup(RestoreGroup group) {
            this.timestamp = group.getTimestamp();

            // Pull the top level IDs and pre-convert the top path tree to efficient lookup collections of FileIds
            PathSet pathSet = group.getPathSet();
            this.topLevelFileIds = pathSet.getTopLevelFileIds();
            this.selected = new HashSet<FileId>();
            this.notSelected = new HashSet<FileId>();
            // Each path's FileId goes into the set matching its own selection flag. A FileId that
            // appears in no path is in neither set, so isSelected and isNotSelected both return
            // false for it.
            Collection<Path> allPaths = pathSet.getAllPaths();
            for (Path path : allPaths) {
                if (path.isSelected()) {
                    selected.add(path.getFileId());
                } else {
                    notSelected.add(path.getFileId());
                }
            }
        }

        public long getTimestamp() {
            return timestamp;
        }

        public List<FileId> getTopLevelFileIds() {
            return topLevelFileIds;
        }

        public boolean isInProgress() {
            return inProgress;
        }

        public void setInProgress() {
            this.inProgress = true;
        }

        public boolean isSelected(FileId fileId) {
            return selected.contains(fileId);
        }

        public boolean isNotSelected(FileId fileId) {
            return notSelected.contains(fileId);
        }

        /**
         * The selected and not-selected sets and the inProgress flag are left out of this text.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("SecureRestoreGroup[");
            buffer.append("topLevelFileIds = ").append(topLevelFileIds);
            buffer.append(", timestamp = ").append(timestamp);
            buffer.append("]");
            return buffer.toString();
        }

    }

}
