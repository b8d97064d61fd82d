/*
 * Defines a serializable message that carries its session and a remote id, converts to and from
 * bytes, and reports its length.
 */
package com.renrilin.messaging;

import java.io.Serializable;

public interface IMessage extends Serializable {
	public static final long serialVersionUID = -3222601530960049725L;

	public void setSession(Session messageSession);

	public Session getSession();

	public long getRemoteId();

	public byte[] toBytes();

	public void fromBytes(byte[] bytes);

	public int length();
}
