package com.renrilin.standin.engine;

import com.renrilin.backup.BackupManager;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;

/**
 * Host glue of the backup engine (the part a program that uses the engine supplies): the session
 * wiring. When a session to the other computer is ready it hands the session to the engine and
 * authorizes it: as the source side (connectClient/authorizeClient) or as the destination side
 * (connectServer/authorizeServer). When it ends, the manager disconnects the entities on it.
 */
public class EngineSession implements ISessionListener {

	private static final Logger log = Logger.getLogger(EngineSession.class.getName());

	private final BackupManager manager;
	private final boolean client;
	private final long sourceGuid;
	private final long targetGuid;

	/**
	 * @param client true on the source side, false on the destination side
	 */
	public EngineSession(BackupManager manager, boolean client, long sourceGuid, long targetGuid) {
		this.manager = manager;
		this.client = client;
		this.sourceGuid = sourceGuid;
		this.targetGuid = targetGuid;
	}

	public void sessionCreated(Session session) {
	}

	public void sessionReady(Session session) {
		log.info("Session ready, client=" + client + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
		if (client) {
			if (manager.connectClient(sourceGuid, targetGuid, session)) {
				manager.authorizeClient(sourceGuid, targetGuid);
			}
		} else {
			if (manager.connectServer(sourceGuid, targetGuid, session)) {
				manager.authorizeServer(sourceGuid, targetGuid);
			}
		}
	}

	public void sessionEnded(Session session) {
		manager.disconnect(client ? targetGuid : sourceGuid, session);
	}
}
