/*
 * Receives callbacks when a session is created, becomes ready, and ends.
 */
package com.renrilin.messaging;

public interface ISessionListener {
	public void sessionCreated(Session session);

	public void sessionReady(Session session);

	public void sessionEnded(Session session);
}
