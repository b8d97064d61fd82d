/*
 * Declares the contract for a component that is given a key pair and told when a secure session is
 * created and when it is started. It encrypts and decrypts byte payloads by message, by session or
 * by cipher pair, and can be stopped.
 */
package com.renrilin.messaging.security;

import com.renrilin.crypto.ICipherPair;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;

import java.security.KeyPair;

public interface ISecurityProvider
{
	public void setKeyPair(KeyPair keys);

	public void secureSessionCreated(Session session);

	public void secureSessionStarted(Session session);

	public byte[] encrypt(IMessage message) throws Exception;

	public byte[] encrypt(Session session, byte[] payload) throws Exception;

	public byte[] encrypt(ICipherPair ciphers, byte[] payload) throws Exception;

	public byte[] decrypt(Session session, byte[] payload) throws Exception;

	public byte[] decrypt(ICipherPair ciphers, byte[] payload) throws Exception;

	public void stop();
}
