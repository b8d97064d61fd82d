/*
 * Connects two listeners inside one process through one shared Session instead of a network link,
 * with no security provider and with start and stop doing nothing. A local listener must be
 * registered first with openLocalSession. Every openRemoteSession overload then funnels into the
 * four-argument form, which builds the Session around a new DirectMessageSender and announces it
 * to both listeners. closeLocal clears the registration so another local listener can be opened.
 */
package com.renrilin.messaging.direct;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.util.Map;

public class DirectMessageProvider implements IMessageProvider {

  /**
   * Volatile because openRemoteSession reads it without holding the lock that openLocalSession
   * writes it under.
   */
  private volatile ISessionListener localSessionListener;

  @Override
  public ISecurityProvider getSecurityProvider() {
    return null;
  }

  @Override
  public boolean isSecurityEnabled() {
    return false;
  }

  @Override
  public boolean isPublicKeySecurityRequired() {
    return false;
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  public synchronized void openLocalSession(ISessionListener listener) throws IOException {
    openLocalSession(listener, null);
  }

  @Override
  public synchronized void openLocalSession(ISessionListener listener, ILocation location) throws IOException {
    // Only one local listener may be registered, so a second call fails until closeLocal clears
    // it.
    if (localSessionListener != null) {
      throw new IOException("Local ISessionListener already exists! localSessionListener=" + localSessionListener + ", listener=" + listener);
    }
    this.localSessionListener = listener;
  }

  public Object openRemoteSession(ISessionListener listener) throws IOException {
    return openRemoteSession(listener, (ILocation) null);
  }

  @Override
  public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException {
    return openRemoteSession(listener, location, null);
  }

  @Override
  public Object openRemoteSession(final ISessionListener listener, final ILocation location, final Map<Object, Object> sessionData) throws IOException {
    return openRemoteSession(listener, location, (ILocation) null, sessionData);
  }

  @Override
  public Object openRemoteSession(final ISessionListener remoteListener, final ILocation location, final ILocation bindLocation, final Map<Object, Object> sessionData) throws IOException {
    // Read once into a local so the value that was checked is the one used, even if closeLocal
    // runs at the same time.
    final ISessionListener localListener = localSessionListener;
    if (localListener == null) {
      throw new IOException("Local ISessionListener MISSING when trying to open 'remote' session! remoteListener=" + remoteListener);
    }

    DirectMessageSender sender = new DirectMessageSender();
    Session session = newSession(sender, remoteListener);
    // setSession creates the sender's two queues and their receive threads, so it has to run
    // before any listener learns of the session and starts sending.
    sender.setSession(session);
    // Both listeners get sessionCreated before either gets sessionReady, and the local listener
    // goes first each time.
    localListener.sessionCreated(session);
    remoteListener.sessionCreated(session);
    localListener.sessionReady(session);
    remoteListener.sessionReady(session);
    return session;
  }

  private final Session newSession(DirectMessageSender sender, ISessionListener listener) {
    Session session = new Session(UniqueId.generateId(), sender, listener);
    session.setDirect(true);
    session.setMessageProvider(this);
    return session;
  }

  @Override
  public void closeSession(Session session) {
    ISessionListener listener = session.getSessionListener();
    if (listener != null) {
      listener.sessionEnded(session);
    }
  }

  @Override
  public void removeSession(Session session) {
    // noop
  }

  @Override
  public void closeLocal(ILocation location) {
    localSessionListener = null;
  }
}
