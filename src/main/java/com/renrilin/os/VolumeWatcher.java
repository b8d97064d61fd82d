/*
 * Polls the root volumes on a worker thread and tells registered handlers which volumes appeared
 * or vanished. initialize fills a map of volumes keyed by root directory and hands every handler
 * the full list. Each doWork pass snapshots that map, refills it from a new scan, and diffs the
 * two by key before calling changedVolumes. Between passes, delay waits on this object for the
 * current delay, which setDelay changes. Handlers and volumes are guarded by separate locks, and
 * handlers are called on a copy of the handler set.
 */
package com.renrilin.os;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VolumeWatcher extends AWorker {

	public interface IVolumeHandler {

		public void initialVolumes(Collection<Volume> volumes);

		public void changedVolumes(Collection<Volume> added, Collection<Volume> removed);
	}

	/**
	 * Poll interval in milliseconds, also used when setDelay gets zero or a negative value.
	 */
	private static final long          DEFAULT_DELAY = 10000l;
	private static final Logger        log           = Logger.getLogger(VolumeWatcher.class.getName());

	private final Set<IVolumeHandler>  handlers      = new HashSet<>();
	private final Map<File, Volume>    volumes       = new HashMap<>();
	private final long                 originalDelay;

	private long                       delay;

	public VolumeWatcher(long delay) {
		super("VolumeWatcher");
		this.originalDelay = delay;
		this.delay = delay;
	}

	public VolumeWatcher() {
		this(DEFAULT_DELAY);
	}

	public void setDelay(long delay) {
		// A non-positive delay falls back to ten seconds rather than zero, which Object.wait would
		// treat as waiting with no time limit.
		this.delay = delay <= 0l ? DEFAULT_DELAY : delay;
		wakeup();
	}

	/**
	 * Takes effect at the next wait, since unlike setDelay it does not wake the worker.
	 */
	public void resetDelay() {
		delay = originalDelay;
	}

	@Override
	public synchronized void start() {
		super.start();
	}

	@Override
	public synchronized void stop() {
		super.stop();
	}

	@Override
	public void wakeup() {
		super.wakeup();
	}

	public final synchronized void addHandler(IVolumeHandler handler) {
		handlers.add(handler);
	}

	public final synchronized void removeHandler(IVolumeHandler handler) {
		handlers.remove(handler);
	}

	private final synchronized List<IVolumeHandler> getHandlers() {
		return new ArrayList<>(handlers);
	}

	protected List<Volume> getVolumes() {
		return RootPaths.getRootFiles();
	}

	public List<Volume> getCachedVolumes() {
		synchronized (volumes) {
			return new ArrayList<Volume>(volumes.values());
		}
	}

	/**
	 * A null scan leaves the cached map as it was and returns false; an empty list still clears
	 * the map and counts as populated.
	 */
	private final boolean populateVolumes() {
		boolean populated;
		List<Volume> toWatch = getVolumes();
		if (toWatch != null) {
			synchronized (volumes) {
				volumes.clear();
				for (Volume volume : toWatch) {
					volumes.put(volume.getRootDir(), volume);
				}
				populated = true;
			}
		} else {
			populated = false;
		}
		return populated;
	}

	public synchronized void log() {
		synchronized (volumes) {
			log.info("VolumeWatcher.volumes=" + volumes);
		}
	}

	@Override
	protected void initialize() throws Exception {
		super.initialize();
		populateVolumes();

		List<Volume> copy;
		copy = getCachedVolumes();

		for (IVolumeHandler handler : getHandlers()) {
			handler.initialVolumes(copy);
		}
	}

	@Override
	protected void doWork() throws Throwable {
		Map<File, Volume> removed;
		synchronized (volumes) {
			removed = new HashMap<File, Volume>(volumes);
		}
		boolean validList = populateVolumes();
		if (!validList) {
			log.info("VW:: Empty volume list, skipping check");
		} else {
			List<Volume> added = new ArrayList<Volume>();
			synchronized (volumes) {

				for (Volume v : volumes.values()) {
					// Volumes whose root directory was absent from the snapshot are new; matching
					// is by File key, so a volume that shows up again at the same root directory
					// counts as unchanged.
					if (!removed.containsKey(v.getRootDir())) {
						added.add(v);
					}
				}

				// Pruning every root that is still present leaves only the removed volumes in the
				// snapshot, as their old Volume objects.
				Iterator<File> iterator = removed.keySet().iterator();
				while (iterator.hasNext()) {
					File oldFile = iterator.next();
					if (volumes.containsKey(oldFile)) {
						iterator.remove();
					}
				}
			}

			// Handlers run only when something changed, outside the volumes lock, and receive the
			// added list and a live view of the snapshot's values.
			if (added.size() > 0 || removed.size() > 0) {

				List<IVolumeHandler> copy;
				copy = getHandlers();

				Collection<Volume> values;
				values = removed.values();

				log.info("VW:: Changed - added=" + added + ", removed=" + values);

				for (IVolumeHandler handler : copy) {
					handler.changedVolumes(added, values);
				}
			}
		}
	}

	@Override
	protected void delay() throws InterruptedException {
		synchronized (this) {
			try {
				// An interrupt ends the wait early and the flag is cleared, so delay returns
				// normally instead of throwing.
				wait(delay);
			}
			catch (InterruptedException e) {
				Thread.interrupted();
			}
		}
	}

	@Override
	protected boolean handleException(Throwable e) {
		// Each failed pass is logged as a warning wrapped in a DebugException.
		DebugException d = new DebugException("Exception in NetworkInterfaceWatcher! " + e, e);
		log.warn(d.getMessage(), d);
		return true;
	}
}
