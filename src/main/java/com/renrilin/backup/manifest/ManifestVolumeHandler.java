/*
 * Listens for volume changes and, for each added or removed volume, asks the sources in use for
 * backup whose manifest path lies under that volume's root to recheck their manifest
 * initialization. Initial volumes are only logged.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;

import java.io.File;
import java.util.Collection;
import java.util.List;

public class ManifestVolumeHandler implements VolumeWatcher.IVolumeHandler {
	private static final Logger log = Logger.getLogger(ManifestVolumeHandler.class.getName());
	
	private final TargetBackupManager backup;

	public ManifestVolumeHandler(TargetBackupManager backup) {
		this.backup = backup;
	}
	
	private void checkManifests(File v) {
		// Both paths are built as Path objects, so containment is tested on path structure, e.g.
		// root "/Volumes/X" contains manifest "/Volumes/X/backup/123".
		Path root = new Path(FileUtility.getSafePath(v), true);
		List<BackupServer> sources = backup.getBackupServers();
		for (BackupServer src : sources) {
			// Only check the paths of sources we're using for backup.
			if (src.isUsingForBackup()) {
				Path manifest = new Path(src.getManifestMgr().getManifestPath(), true);
				if (root.contains(manifest)) {
					src.checkManifestInitialization();
				}
			}
		}
	}
	
	@Override
	public void initialVolumes(Collection<Volume> volumes) {
		log.info("Initial volumes=" + volumes);
	}

	@Override
	public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
		for (Volume v : added) {
			log.debug("Checking sources for added volume=" + v);
			checkManifests(v.getRootDir());
		}

		// Removed volumes go through the same check as added ones; the source's
		// checkManifestInitialization decides how to react.
		for (Volume v : removed) {
			log.debug("Checking sources for removed volume=" + v);
			checkManifests(v.getRootDir());
		}
	}
}
