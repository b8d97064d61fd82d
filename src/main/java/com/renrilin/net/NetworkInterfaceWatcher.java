/*
 * Keeps a set of every address on every local interface. On each worker pass it compares a fresh
 * snapshot with the previous one and tells each registered handler which addresses appeared and
 * which vanished. One shared instance is created and started lazily by getInstance. The handler
 * set is guarded by the instance lock and the address set by its own lock; handlers are called
 * outside both, on a copied list, so a handler may add or remove handlers. initialize and finish
 * fill and clear the address set, and until initialize has run, getAddresses fills it on demand.
 */
package com.renrilin.net;

import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Layout42;
import com.renrilin.utils.AWorker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * NetworkInterfaceWatcher allows an observer to be notified of changes to this computer's available inet addresses.
 * When users modify this information (i.e. unplugging an ethernet card) the inet addresses we are available on
 * will change. The observers are notified when that change occurs providing both addresses that were added
 * and removed.
 *
 * This NetworkInterfaceWatcher polls {@link NetworkInterface} for the available addresses every 10 seconds and
 * compares it to the last time it was called to see what has changed. A singleton is normally used and managed
 * with {@link #getInstance}. When a watcher is obtained the caller then uses {@link #addHandler(INetworkInterfaceHandler)} to
 * add an observer.
 *
 */
public class NetworkInterfaceWatcher extends AWorker {

    private static final Logger log = Logger.getLogger(NetworkInterfaceWatcher.class.getName());
    /**
     * Created by the first getInstance call and never reset afterwards.
     */
    private static NetworkInterfaceWatcher instance;
    /**
     * Pause between polls in milliseconds: 10 * 1000 = 10,000 ms, or 10 seconds.
     */
    private static final long DELAY = 10 * 1000;
    private final Set<INetworkInterfaceHandler> handlers;
    private final Set<InetAddress> addresses;
    /**
     * Set by initialize and cleared by finish; while it is false, getAddresses reads the
     * interfaces itself.
     */
    private boolean initialized;

    private NetworkInterfaceWatcher() {
        super("NIWatcher");
        this.handlers = new HashSet<INetworkInterfaceHandler>();
        this.addresses = new HashSet<InetAddress>();
    }

    public static synchronized NetworkInterfaceWatcher getInstance() {
        if (instance == null) {
            instance = new NetworkInterfaceWatcher();
            // Creating and starting under the class lock means concurrent first calls still
            // produce only one watcher.
            instance.start(true);
        }
        return instance;
    }

    public void start() {
        super.start();
    }

    public void stop() {
        super.stop();
    }

    /**
     * Handlers are kept in a HashSet, so adding the same handler twice keeps a single entry.
     */
    public final synchronized void addHandler(INetworkInterfaceHandler handler) {
        handlers.add(handler);
    }

    public final synchronized void removeHandler(INetworkInterfaceHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Returns a copy so doWork can notify handlers without holding the lock while other threads
     * register or unregister.
     */
    private final synchronized List<INetworkInterfaceHandler> getHandlers() {
        return new ArrayList<INetworkInterfaceHandler>(handlers);
    }

    public Set<InetAddress> getAddresses() {
        synchronized (addresses) {
            // Before initialize has run, a caller gets a freshly read set rather than an empty
            // one.
            if (!initialized) {
                populateAddresses();
            }
            // A copy is returned, so neither callers nor doWork see later refills of the shared
            // set.
            return new HashSet<InetAddress>(addresses);
        }
    }

    private void populateAddresses() {
        try {
            // The interface list is fetched before taking the lock; the clear and refill then
            // happen under it, so readers never see a half-built set.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            synchronized (addresses) {
                addresses.clear();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface itef = interfaces.nextElement();
                    Enumeration<InetAddress> ie = itef.getInetAddresses();
                    while (ie.hasMoreElements()) {
                        InetAddress addr = ie.nextElement();
                        addresses.add(addr);
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace("Done populating inet addresses: " + addresses);
                }
            }
        } catch (SocketException e) {
            DebugException d = new DebugException("SocketException getting network interfaces! " + e, e);
            // If fetching the list fails, the set keeps its old contents, because the clear only
            // happens after the fetch succeeds.
            log.warn(d.getMessage(), d);
        }
    }

    protected void initialize() throws Exception {
        super.initialize();
        populateAddresses();
        initialized = true;
    }

    protected void doWork() throws Throwable {
        // Snapshot of the previous addresses; once addresses that are still present are taken out,
        // it becomes the removed set.
        Set<InetAddress> removed = getAddresses();
        populateAddresses();

        List<InetAddress> added = new ArrayList<InetAddress>();
        synchronized (addresses) {
            // Example: previous {A, B} and current {B, C} give added [C] and removed {A}; B is
            // left out of both.
            for (InetAddress addr : addresses) {
                if (!removed.contains(addr)) {
                    added.add(addr);
                }
            }
            for (Iterator<InetAddress> it = removed.iterator(); it.hasNext();) {
                InetAddress addr = it.next();
                if (addresses.contains(addr)) {
                    it.remove();
                }
            }
        }

        // Handlers are called only when something changed, so at least one of the two collections
        // they receive is non-empty.
        if (added.size() > 0 || removed.size() > 0) {
            List<INetworkInterfaceHandler> copy = getHandlers();
            log.info("NIW:: Changed - added: " + added + ", removed=" + removed );
            for (INetworkInterfaceHandler handler : copy) {
                handler.changedAddresses(added, removed);
            }
        }
    }

    protected void delay() throws InterruptedException {
        super.delay();
        long delay = DELAY;
        // The pause between polls is DELAY, passed to ThreadUtils.wait with this watcher.
        ThreadUtils.wait(this, delay);
    }

    protected void finish() throws Exception {
        super.finish();
        synchronized (addresses) {
            addresses.clear();
        }
        // Clearing the flag makes later getAddresses calls read the interfaces again until the
        // watcher is initialized anew.
        initialized = false;
    }

    protected boolean handleException(Throwable e) {
        // SocketExceptions are logged at INFO and everything else at WARN.
        Level lvl = Level.WARN;
        if (e instanceof SocketException) {
            lvl = Level.INFO;
        }
        DebugException d = new DebugException("NIW:: Exception in NetworkInterfaceWatcher! " + e, e);
        log.log(lvl, d.getMessage(), d);
        boolean retry;
        // An Error returns false at once; any other Throwable waits 5 * 60 * 1000 = 300,000 ms
        // (five minutes) on this watcher and then returns true.
        if (e instanceof Error) {
            retry = false;
        } else {
            ThreadUtils.wait(this, 5 * 60 * 1000);
            retry = true;
        }
        return retry;
    }

    /**
     * Manual check: prints the initial address set, logs each change, restarts the watcher after
     * the first line of input and stops it after the second.
     */
    public static void main(String[] args) {
        try {
            Layout42.configureConsoleOnly(Level.DEBUG);
            NetworkInterfaceWatcher watcher = NetworkInterfaceWatcher.getInstance();
            Collection<InetAddress> addresses = watcher.getAddresses();
            System.out.println("Initial addresses=" + addresses);

            watcher.addHandler(new INetworkInterfaceHandler() {
                public void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed) {
                    log.info("TEST: added=" + added);
                    log.info("TEST: removed=" + removed);
                }
            });

            watcher.start();
            waitForInput();

            log.info("Restarting watcher!");
            watcher.stop();
            watcher.start();
            waitForInput();

            log.info("Stopping watcher");
            watcher.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until a line or end of input arrives on standard input.
     */
    private static void waitForInput() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        in.readLine();
    }

    /**
     * Callback that receives the addresses that appeared and those that disappeared since the
     * previous poll.
     */
    public interface INetworkInterfaceHandler {
        void changedAddresses(Collection<InetAddress> added, Collection<InetAddress> removed);
    }
}
