/*
 * Declares a provider that opens local and remote sessions toward an ILocation, reports through an
 * ISessionListener, and closes them again. Remote opening has three overloads: the later ones add
 * tunnel properties and then a source location, and each returns an Object. The provider also has
 * start and stop calls, and it reports its security settings and its ISecurityProvider.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.security.ISecurityProvider;

import java.io.IOException;
import java.util.Map;

public interface IMessageProvider {

	public void openLocalSession(ISessionListener sessionListener, ILocation destination) throws IOException;

	public Object openRemoteSession(ISessionListener sessionListener, ILocation destination) throws IOException;

	public Object openRemoteSession(ISessionListener sessionListener, ILocation destination,
		Map<Object, Object> tunnelProperties) throws IOException;

	public Object openRemoteSession(ISessionListener sessionListener, ILocation destination, 
			ILocation source, Map<Object, Object> tunnelProperties) throws IOException;

	public void closeSession(Session session);

	public void closeLocal(ILocation destination);

	public void start();

	public void stop();

	public boolean isPublicKeySecurityRequired();

	public boolean isSecurityEnabled();

	public ISecurityProvider getSecurityProvider();

	/**
	 * Notifies the provider that created the session that the session is being closed.
	 */
	public void removeSession(Session session);

}
