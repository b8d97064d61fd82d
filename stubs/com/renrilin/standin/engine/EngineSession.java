package com.renrilin.standin.engine;

import com.renrilin.backup.BackupManager;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.WakeupCode;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;

/**
 * Host glue of the backup engine (the part a program that uses the engine supplies): the session
 * wiring. When a session to the other computer is created it hands the session to the engine, and
 * when it is ready authorizes it: as the source side (connectClient/authorizeClient) or as the
 * destination side (connectServer/authorizeServer). When it ends, the manager disconnects the
 * entities on it.
 */
public class EngineSession implements ISessionListener {

	private static final Logger log = Logger.getLogger(EngineSession.class.getName());

	private final TargetBackupManager manager;
	private final boolean client;
	private final long sourceGuid;
	private final long targetGuid;
	private boolean connected;

	/**
	 * @param client true on the source side (manager is then a BackupManager), false on the
	 *            destination side
	 */
	public EngineSession(TargetBackupManager manager, boolean client, long sourceGuid, long targetGuid) {
		this.manager = manager;
		this.client = client;
		this.sourceGuid = sourceGuid;
		this.targetGuid = targetGuid;
	}

	/**
	 * Connects on creation, so each end's receivers are in place before either end is
	 * authorized and sends (in-process both ends share one session).
	 */
	public void sessionCreated(Session session) {
		log.info("Session created, client=" + client + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
		connected = client ? ((BackupManager) manager).connectClient(sourceGuid, targetGuid, session)
			: manager.connectServer(sourceGuid, targetGuid, session);
	}

	public void sessionReady(Session session) {
		if (!connected) {
			return;
		}
		if (client) {
			((BackupManager) manager).authorizeClient(sourceGuid, targetGuid);
			// the destination's ready message may have come before this: the selector looks again
			// for the client it now may validate
			((BackupManager) manager).wakeupSelector(WakeupCode.ValidateTargets);
		} else {
			manager.authorizeServer(sourceGuid, targetGuid);
		}
	}

	public void sessionEnded(Session session) {
		manager.disconnect(client ? targetGuid : sourceGuid, session);
	}
}
