/*
 * Holds configuration components in a sorted map keyed by each component's own id, and turns adds,
 * removes and clears into inherited change events. Public mutators go through
 * addEntry/removeEntry, which log and refuse while the item is locked and report true only when
 * the map changed; the XML variants use the same helpers but publish nothing, so a loader can
 * apply many edits and then call notifyUpdateFromXml once. The cleared flag marks that the map was
 * emptied, and the next successful add resets it.
 */
package com.renrilin.config;

import com.renrilin.logging.Logger;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class ConfigMap<K, V extends AConfigMapComponent<K>> extends AConfigItem {
	private static final long serialVersionUID = -8609386149839469999L;
	private final static Logger log = Logger.getLogger(ConfigMap.class.getName());

	private boolean cleared = false;
	final private Map<K, V> map;

	public ConfigMap(Comparator<K> comparator) {
		// A null comparator makes the TreeMap use the keys' natural order, so the no-arg
		// constructor needs Comparable keys.
		map = new TreeMap<>(comparator);
	}

	public ConfigMap() {
		this(null);
	}

	public boolean isCleared() {
		return cleared;
	}

	void setCleared(boolean cleared) {
		this.cleared = cleared;
	}

	public synchronized boolean containsKey(K k) {
		boolean r = map.containsKey(k);
		return r;
	}

	public synchronized V get(K k) {
		V v = map.get(k);
		return v;
	}

	/**
	 * A component without an id is rejected: with assertions enabled this throws, otherwise it
	 * returns false and publishes nothing.
	 */
	public synchronized boolean add(V v) {
		boolean added;
		if (v.getId() == null) {
			assert false;
			added = false;
		}
		else {
			added = addEntry(v);
			if (added) {
				publishChangeEvents();
			}
		}
		return added;
	}

	public void remove(V v) {
		remove(v.getId());
	}

	public synchronized boolean remove(K k) {
		boolean removed = removeEntry(k);
		if (removed) {
			publishChangeEvents();
		}
		return removed;
	}

	// non-public variants that do not publish change events.
	boolean addFromXml(V v) {
		boolean added = addEntry(v);
		return added;
	}

	boolean removeFromXml(K k) {
		boolean removed = removeEntry(k);
		return removed;
	}

	synchronized protected boolean addEntry(V v) {
		boolean added = false;
		if (isLocked()) {
			log.warn("ConfigMap is locked when adding value=" + v + ", " + this);
		}
		else {
			// put replaces an entry with the same id but leaves added false, so a replacement
			// publishes no event and leaves cleared untouched.
			V prev = map.put(v.getId(), v);
			if(prev == null) {
				added = true;
			}
			if (added) {
				cleared = false;
			}
		}
		return added;
	}

	synchronized private boolean removeEntry(K k) {
		boolean removed = true;
		if (isLocked()) {
			log.warn("ConfigMap is locked when removing key=" + k + ", " + this);
			removed = false;
		}
		else {
			Object o = map.remove(k);
			if (o == null) {
				removed = false;
			}
			if (!removed) {
				removed = false;
			}
			else {
				// since we just removed it from an un-locked state we're good indicate cleared.
				if (map.isEmpty()) {
					cleared = true;
				}
			}
		}
		return removed;
	}

	// this allow custom changes to object to be published
	void notifyUpdateFromXml() {
		super.publishChangeEvents();
	}

	synchronized public void clear() {
		if (isLocked()) {
			log.warn("ConfigMap is locked when clearing, " + this);
		}
		else if (!map.isEmpty()) {
			map.clear();
			cleared = true;
			publishChangeEvents();
		}
	}

	synchronized public int size() {
		return map.size();
	}

	synchronized public boolean isEmpty() {
		return map.isEmpty();
	}

	synchronized public List<K> keySet() {
		// Copies the keys in comparator order while holding the lock, so callers can iterate the
		// list without holding it.
		return new ArrayList<>(map.keySet());
	}

	synchronized public List<V> values() {
		return new ArrayList<>(map.values());
	}

	public Class<K> getKeyType() {
		return (Class<K>) getParameterizedTypes()[0];
	}

	public Class<V> getValueType() {
		return (Class<V>) getParameterizedTypes()[1];
	}

	/**
	 * Reads the type arguments of the runtime class's direct generic superclass, so a subclass
	 * declared as extends ConfigMap<String, X> yields String at index 0 and X at index 1.
	 */
	private Type[] getParameterizedTypes() {
		Type t = getClass().getGenericSuperclass();
		assert (t instanceof ParameterizedType);
		Type[] types = ((ParameterizedType) t).getActualTypeArguments();
		assert (types.length == 2);
		return types;
	}

	@Override
	public ConfigMap<K, V> setLocked(boolean locked) {
		return (ConfigMap<K, V>) super.setLocked(locked);
	}

	@Override
	public ConfigMap<K, V> setPublish(boolean publish) {
		return (ConfigMap<K, V>) super.setPublish(publish);
	}

	@Override
	public boolean equals(Object obj) {
		boolean equals;
		// Equality compares only the entries; the cleared flag is ignored.
		if (obj instanceof ConfigMap) {
			ConfigMap them = (ConfigMap) obj;
			equals = map.equals(them.map);
		}
		else {
			equals = super.equals(obj);
		}
		return equals;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		buffer.append("map = ").append(map);
		if (cleared) {
			buffer.append("cleared = true");
		}
		buffer.append("]");
		return buffer.toString();
	}
}
