package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupClientStats;

import java.io.File;

/**
 * The manifest manager of a backup client: the local copy of the archive's manifest that the
 * source keeps under its cache path, with client properties and client stats.
 */
public class ClientManifestManager
        extends ManifestManager<BackupClientStats, BackupClientProperties, ClientManifestManager.ClientManifest> {

    public ClientManifestManager(ManifestConfiguration config) {
        super(config);
    }

    @Override
    protected BackupClientProperties initProps(File f) {
        return new BackupClientProperties(f);
    }

    @Override
    protected ClientManifest initManifest(ManifestManager mm) {
        return new ClientManifest((ClientManifestManager) mm);
    }

    @Override
    protected BackupClientStats initStats(long sid, long tid) {
        return new BackupClientStats(sid, tid);
    }

    public static class ClientManifest extends Manifest<BackupClientStats, ClientManifestManager> {

        ClientManifest(ClientManifestManager mgr) {
            super(mgr);
        }
    }
}
