/*
 * Keeps the open sessions by id and closes the ones that go quiet or whose local address vanishes.
 * A background worker runs checkSessions once per cycle, and any session idle for more than ten
 * minutes is closed. When network watching is on, the manager registers with the interface
 * watcher, whose changedAddresses callback closes sessions bound to removed addresses; close
 * unregisters and stops the worker. Both closing paths gather candidates while holding the map
 * lock and call close only after releasing it.
 */
package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.net.NetworkInterfaceWatcher;
import com.renrilin.utils.AWorker;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SessionManager implements NetworkInterfaceWatcher.INetworkInterfaceHandler {

    /**
     * 10 minutes
     */
    private final static long DISCONNECT_INACTIVITY = 10 * 60 * 1000;

    private static final Logger log = Logger.getLogger(SessionManager.class.getName());

    /**
     * Keyed by session id, so each id maps to one session; every access synchronizes on this map.
     */
    private final Map<Long, Session> sessions = new HashMap<Long, Session>();

    private final MessageProvider messageProvider;

    private final SessionManagerWorker worker;

    private final boolean watchNetworkInterfaces;

    SessionManager(MessageProvider provider, boolean watchNetworkInterfaces) {
        this.messageProvider = provider;
        // The worker is an inner class whose constructor reads messageProvider, so that field has
        // to be assigned before this line.
        worker = new SessionManagerWorker();
        this.watchNetworkInterfaces = watchNetworkInterfaces;
        if (watchNetworkInterfaces) {
            // From here on, the watcher may call changedAddresses on this instance.
            NetworkInterfaceWatcher.getInstance().addHandler(this);
        }
    }

    void close() {
        // Uses the same flag as the constructor, so the manager only unregisters if it registered.
        if (watchNetworkInterfaces) {
            NetworkInterfaceWatcher.getInstance().removeHandler(this);
        }
        worker.stop();
    }

    MessageProvider getMessageProvider() {
        return messageProvider;
    }

    void addSession(Session session) {
        synchronized (sessions) {
            // Adding a second session with an existing id replaces the earlier entry.
            sessions.put(new Long(session.getSessionId()), session);
        }
    }

    boolean removeSession(Session session) {
        boolean removed = false;
        synchronized (sessions) {
            // True only if an entry for this id existed; the match is by id, not by the session
            // object.
            removed = sessions.remove(new Long(session.getSessionId())) != null;
        }
        return removed;
    }

    int size() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    private void checkSessions() {
        long now = System.currentTimeMillis();
        List<Session> toClose = new ArrayList<Session>();
        synchronized (sessions) {
            for (Session session : sessions.values()) {
                // Strictly greater: a session last active 660000 ms ago is closed, while one at
                // exactly 600000 ms is kept.
                if ((now - session.getLastActivityTime()) > DISCONNECT_INACTIVITY) {
                    toClose.add(session);
                }
            }
        }
        if (toClose.size() > 0) {
            for (Session session : toClose) {
                log.warn("Closing a session with no activity! - session=" + session);
                // A failure to close one session is logged and does not stop the rest from
                // closing.
                try {
                    session.close();
                } catch (Throwable e) {
                    String msg = "Unexpected exception closing session! session=" + session + ", " + e;
                    log.warn(msg, new DebugException(msg, e));
                }
            }
        }
    }

    @Override
    public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
        // Only removed addresses matter; added addresses are ignored.
        if (removed.size() > 0) {
            // For all addresses that have been removed, we need to close any sessions
            // that are associated with them
            for (InetAddress removedAddr : removed) {
                addressRemoved(removedAddr);
            }
        }
    }

    private void addressRemoved(InetAddress address) {
        List<Session> toClose = new ArrayList<Session>();
        synchronized (sessions) {
            for (Session session : sessions.values()) {
                Location localLocation = session.getLocalLocation();
                if (localLocation != null) {
                    String localAddress = localLocation.getAddress();
                    // Matches on the textual host address; sessions without a local location or
                    // address are skipped.
                    if (localAddress != null && localAddress.equals(address.getHostAddress())) {
                        toClose.add(session);
                    }
                }
            }
        }
        if (toClose.size() > 0) {
            for (Session session : toClose) {
                log.warn("Closing a session because the address was removed! - session=" + session + ", removed address=" + address);
                try {
                    session.close();
                } catch (Throwable e) {
                    String msg = "Unexpected exception closing session due to address removed! session=" + session + ", " + e;
                    log.warn(msg, new DebugException(msg, e));
                }
            }
        }
    }

    @Override
    public String toString() {
        return "SessionManager[ size=" + size() + " ]";
    }

    private class SessionManagerWorker extends AWorker {

        /**
         * 5 minutes
         */
        private final static long DISCONNECT_CHECK = 5 * 60 * 1000;

        public SessionManagerWorker() {
            // The thread name is taken from the enclosing manager's provider.
            super("SMW-" + messageProvider.hashCode());
        }

        @Override
        protected void doWork() throws Exception {
            checkSessions();
        }

        @Override
        protected void delay() throws InterruptedException {
            super.delay();
            // After the base delay, waits on this worker for DISCONNECT_CHECK; with five-minute
            // checks, an idle session can stay open for about ten to fifteen minutes before it is
            // closed.
            ThreadUtils.wait(this, DISCONNECT_CHECK);
        }

        @Override
        protected boolean handleException(Throwable e) {
            // Logs the exception with its stack trace before returning true.
            log.warn("Exception in SessionManagerWorker! " + e, e);
            return true;
        }
    }
}
