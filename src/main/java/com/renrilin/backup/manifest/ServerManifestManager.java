package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupServerStats;

import java.io.File;

/**
 * The manifest manager of a backup server: the archive a destination keeps for one source, with
 * server properties and server stats.
 */
public class ServerManifestManager
        extends ManifestManager<BackupServerStats, BackupServerProperties, ServerManifestManager.ServerManifest> {

    public ServerManifestManager(ManifestConfiguration config) {
        super(config);
    }

    @Override
    protected BackupServerProperties initProps(File f) {
        return new BackupServerProperties(f);
    }

    @Override
    protected ServerManifest initManifest(ManifestManager mm) {
        return new ServerManifest((ServerManifestManager) mm);
    }

    @Override
    protected BackupServerStats initStats(long sid, long tid) {
        return new BackupServerStats(sid, tid);
    }

    public static class ServerManifest extends Manifest<BackupServerStats, ServerManifestManager> {

        ServerManifest(ServerManifestManager mgr) {
            super(mgr);
        }
    }
}
