package com.renrilin.nio;

import java.nio.channels.SelectionKey;
import java.util.Set;

/**
 * Handles the keys a SelectorEngine's select reported ready.
 */
public interface SelectorListener {
	void processKeys(Set<SelectionKey> keys);
}
