package com.renrilin.standin.engine;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.logging.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Host glue of the backup engine (the part a program that uses the engine supplies): the periodic
 * check. A timer calls the manager's entity check and every entity's performPeriodicCheck (ready
 * checks, manifest initialization, closing unused files).
 */
public class EnginePeriodicCheck extends TimerTask {

	private static final Logger log = Logger.getLogger(EnginePeriodicCheck.class.getName());

	private final TargetBackupManager manager;
	private final Timer timer = new Timer("EnginePeriodicCheck", true);

	public EnginePeriodicCheck(TargetBackupManager manager, long periodMs) {
		this.manager = manager;
		timer.schedule(this, periodMs, periodMs);
	}

	public void run() {
		manager.performBackupEntityCheck();
		for (BackupEntity entity : manager.getBackupEntities()) {
			try {
				entity.performPeriodicCheck();
			} catch (Throwable e) {
				log.warn("Periodic check failed for " + entity + ", e=" + e, e);
			}
		}
	}

	@Override
	public boolean cancel() {
		timer.cancel();
		return super.cancel();
	}
}
