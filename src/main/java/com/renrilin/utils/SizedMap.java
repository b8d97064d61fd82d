/*
 * Keeps at most maxSize entries in insertion order: put() adds through the backing LinkedHashMap
 * and then drops the oldest entry if the limit is passed, while the other methods pass straight
 * through to the map.
 */
package com.renrilin.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Limits the maximum number of elements that can be manually added to the map. Not thread-safe.
 */
public class SizedMap<K, V> {

    private LinkedHashMap<K, V> items = new LinkedHashMap<K, V>();
    private int maxSize;

    public SizedMap(int maxSize) {
        this.maxSize = maxSize;
    }

    public void put(K key, V value) {
        // Putting a key that is already present replaces its value but keeps its original
        // position, so the size stays the same and nothing is evicted.
        items.put(key, value);

        // Example: with maxSize 2, putting a, b and then c makes the size 3, so a is removed. With
        // maxSize 0, each new entry is removed at once.
        if (items.size() > maxSize) {
            Iterator<Map.Entry<K, V>> i = items.entrySet().iterator();
            // Get the first object to be manually added
            i.next();
            i.remove();
        }
    }

    public V get(K key) {
        return items.get(key);
    }

    public void remove(K key) {
        items.remove(key);
    }

    public boolean contains(K key) {
        return items.containsKey(key);
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("SizedMap[");
        buffer.append("maxSize = ").append(maxSize);
        buffer.append(", items = ").append(items);
        buffer.append("]");
        return buffer.toString();
    }
}
