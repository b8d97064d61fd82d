/*
 * Keeps an in-memory map from peer GUID to a short connect id and wipes the whole map on a timer.
 * Guids marked not discovered get a sentinel value instead of an id. start() launches a background
 * CleanupWorker that checks on each cycle whether more than the configured clear interval has
 * passed since the last clear, and if so clears the map. clear() resets that timestamp, and stop()
 * halts the worker and then clears. All map access goes through the synchronized methods of the
 * inner ConnectCache.
 */
package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.SystemProperties;

import java.util.HashMap;
import java.util.Map;

final class PeerConnectStateCache {
	
	private static final Logger log = Logger.getLogger(PeerConnectStateCache.class.getName());
	private interface Property {
		boolean ENABLED_DEFAULT = true;
		String ENABLED = "c42.peerconnectcache.enabled";
		String CLEAR_INTERVAL = "c42.peerconnectcache.clearinterval";
		long CLEAR_INTERVAL_DEFAULT = 604800000L; // 7 days
	}
	public interface Discovery {
		/**
		 * Sentinel stored as the value for guids that were not discovered, so contains() still
		 * reports true for them.
		 */
		short NotDiscovered = Short.MIN_VALUE;
	}
	private static final int CACHE_INIT_CAPACITY = 10000;
	private static final float CACHE_LOAD_FACTOR = (float) 0.90;

	/**
	 * Reads the system property on every call, so a changed setting shows up without rebuilding
	 * the cache.
	 */
	boolean isEnabled() {
		final boolean enabled = SystemProperties.getOptionalBoolean(Property.ENABLED, Property.ENABLED_DEFAULT);
		return enabled;
	}

	private final ConnectCache connectCache;
	/**
	 * Time in epoch milliseconds of the last clear; the worker measures the clear interval from
	 * here.
	 */
	private long cacheClearedTz;
	private final CleanupWorker worker;
	
	PeerConnectStateCache() {
		this.connectCache = new ConnectCache();
		this.cacheClearedTz = System.currentTimeMillis();
		this.worker = new CleanupWorker();
		log.info("PCC:: PeerConnectStateCache CONSTRUCTED. enabled="+isEnabled());
	}

	void start() {
		worker.start(true);
	}
	
	void stop() {
		try {
			worker.stop();
			clear();
		}
		catch(Error e) {e.printStackTrace();}
	}


	void clear() {
		connectCache.clear();
		cacheClearedTz = System.currentTimeMillis();
		log.info(msg("PEER CACHE CLEARED"));
	}

	void log() {
		log.info("PCC.connectCache.size="+connectCache.size());
	}

	private String msg(String message) {
		return "PCC:: "+message+"; "+this;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("PeerConnectStateCache[");
		buffer.append("connectCache.size = ").append(connectCache.size());
		buffer.append(", cacheClearedTz = ").append(cacheClearedTz);
		buffer.append("]");
		return buffer.toString();
	}

	private static final long CLEANUP_INTERVAL = 2000L; // 2 seconds
	private final class CleanupWorker extends AWorker {

		public CleanupWorker() {
			super("PCC.CleanupWrk");
		}

		protected void doWork() throws Throwable {

			// Read on every cycle; for example, a setting of 30000 is under the one-minute floor
			// and becomes seven days.
			long clearInterval = SystemProperties.getOptionalLong(Property.CLEAR_INTERVAL, Property.CLEAR_INTERVAL_DEFAULT);
			// intervals under one minute fall back to the default
			if (clearInterval < 60000L)
				clearInterval = Property.CLEAR_INTERVAL_DEFAULT;

			// Example: cleared at time T with the default interval, so the first check later than
			// T + 604800000 ms clears the map.
			final boolean doClear = (System.currentTimeMillis() - cacheClearedTz > clearInterval);
			if (doClear) {
				log.info(msg("CLEARING CACHE. clearInterval="+clearInterval+", cacheClearedTz="+cacheClearedTz));
				clear();
			}
		}

		protected void delay() throws InterruptedException {
			super.delay();
			// wait() requires holding this object's monitor.
			synchronized (this) {
				final long delay = CLEANUP_INTERVAL;
				this.wait(delay);
			}
		}

		protected boolean handleException(final Throwable exception) {
			final DebugException d = new DebugException(msg("Exception in DiscoverCleanupWorker "+exception), exception);
			log.warn(d.getMessage(), d);
			return true;
		}

	}

	private final class ConnectCache {
		// MAP of GUID -> connect id; Discovery.NotDiscovered marks guids that were not discovered
		private final Map<Long, Short> cache;
		{
			// HashMap rounds 10000 up to 16384 buckets, so with a 0.90 load factor the first
			// resize comes after about 14745 entries.
			cache = new HashMap<Long, Short>(CACHE_INIT_CAPACITY, CACHE_LOAD_FACTOR);
		}
		synchronized void add(long guid, short id) {
			cache.put(guid, id);
		}
		synchronized short getId(long guid) {
			// The guid must already be present, so check contains() first; an absent guid returns
			// null, and unboxing it throws NullPointerException.
			return((Short) cache.get(guid)).shortValue();
		}
		synchronized boolean contains(long guid) {
			return(cache.containsKey(guid));
		}
		/**
		 * Only absent guids get the sentinel; a guid that already has an id keeps it.
		 */
		synchronized void notDiscovered(long guid) {
			final boolean exists = cache.containsKey(guid);
			if (!exists) {
				if (log.isDebugEnabled())
					log.debug(msg("cleanup(): NOT DISCOVERED. guid=" + guid));
				cache.put(guid, Discovery.NotDiscovered);
			}
			else {
				log.info(msg("cleanup(): guid now present. ignoring. guid=" + guid+", value="+cache.get(guid)));
			}
		}
		synchronized void clear() {
			cache.clear();
		}
		synchronized int size() {return(cache.size());}
	}
}
