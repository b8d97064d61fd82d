package com.renrilin.crashplan.android.service.archive;

import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.io.path.Path;

/**
 * A restore request that also carries the path of the locally saved file.
 */
public class UpdateRequestData extends RestoreRequestData {

    /**
     * Not part of equals or hashCode, which the parent bases on node alone.
     */
    final Path localSavedFilePath;

    public UpdateRequestData(UniqueNode node, Path remoteFilePath, int initialState, Path localSavedFilePath) {
        super(node, remoteFilePath, initialState);
        this.localSavedFilePath = localSavedFilePath;
    }
}
