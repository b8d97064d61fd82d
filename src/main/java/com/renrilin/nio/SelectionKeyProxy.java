package com.renrilin.nio;

import java.nio.channels.SelectionKey;

/**
 * Proxy for a key of a SelectorEngine. Interest changes go through the engine, so they are made
 * under its monitor and the selector is woken up to see them.
 */
public class SelectionKeyProxy implements ISelectionKeyProxy {

	private final SelectorEngine engine;

	private final SelectionKey key;

	public SelectionKeyProxy(SelectorEngine engine, SelectionKey key) {
		this.engine = engine;
		this.key = key;
	}

	@Override
	public void cancelKey() {
		if (key != null) {
			key.cancel();
		}
	}

	@Override
	public boolean hasReadInterest() {
		return hasInterest(SelectionKey.OP_READ);
	}

	@Override
	public void addReadInterest() {
		engine.addInterestOp(key, SelectionKey.OP_READ);
	}

	@Override
	public void removeReadInterest() {
		engine.removeInterestOp(key, SelectionKey.OP_READ);
	}

	@Override
	public boolean hasWriteInterest() {
		return hasInterest(SelectionKey.OP_WRITE);
	}

	@Override
	public void addWriteInterest() {
		engine.addInterestOp(key, SelectionKey.OP_WRITE);
	}

	@Override
	public void removeWriteInterest() {
		engine.removeInterestOp(key, SelectionKey.OP_WRITE);
	}

	@Override
	public void removeConnectInterest() {
		engine.removeInterestOp(key, SelectionKey.OP_CONNECT);
	}

	private boolean hasInterest(int op) {
		try {
			return key != null && key.isValid() && (key.interestOps() & op) != 0;
		} catch (java.nio.channels.CancelledKeyException e) {
			return false;
		}
	}

	public String toString() {
		return "SelectionKeyProxy[" + key + "]";
	}
}
