package com.renrilin.messaging;

import com.renrilin.queue.ABackgroundWork;

/**
 * Background work done for one session. It is skipped once the session is closed.
 */
public abstract class ASessionWork extends ABackgroundWork {

	private final Session session;

	public ASessionWork(String workName, Session session) {
		super(workName);
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	@Override
	public boolean isValid() {
		return session != null && !session.isClosed();
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public String getId() {
		return session != null ? "" + session.getSessionId() : "" + hashCode();
	}
}
