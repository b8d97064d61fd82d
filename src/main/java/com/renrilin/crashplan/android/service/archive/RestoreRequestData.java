/*
 * Describes one restore request by node, remote path and initial state, with equality and hashing
 * based on the node alone.
 */
package com.renrilin.crashplan.android.service.archive;

import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.io.path.Path;

public class RestoreRequestData {

    public final UniqueNode node;
    public final Path remoteFilePath;
    public final int initialState;

    public RestoreRequestData(UniqueNode node, Path remoteFilePath, int initialState) {
        this.node = node;
        this.remoteFilePath = remoteFilePath;
        this.initialState = initialState;
    }

    /**
     * Hashes only node, consistent with equals, so remoteFilePath and initialState never affect
     * set or map lookups.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((node == null) ? 0 : node.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Because this is an instanceof check, a subclass instance can equal a base instance, so
        // an UpdateRequestData and a RestoreRequestData for the same node compare equal.
        if (!(obj instanceof RestoreRequestData)) {
            return false;
        }
        RestoreRequestData other = (RestoreRequestData) obj;
        if (node == null) {
            if (other.node != null) {
                return false;
            }
        } else if (!node.equals(other.node)) {
            return false;
        }
        return true;
    }
}
