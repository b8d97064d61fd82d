package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.SecureFileVersion;

import java.io.Serializable;

/**
 * Decides which backed up versions an archive keeps. It is stored with the archive and sent
 * between client and server, so it is serializable.
 */
public interface RetentionPolicy extends Serializable {

    /**
     * True when the file, deleted in the given version, should be removed from the archive.
     */
    public boolean shouldRemovedDeletedFile(SecureFileVersion secureFileVersion);
}
