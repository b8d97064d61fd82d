package com.renrilin.nio.net;

import com.renrilin.nio.ISelectionKeyProxy;

/**
 * One channel's keys in the connect, read and write engines of a MultiSelectorEngine, seen as one
 * key: each interest goes to the key of its engine.
 */
class MultiSelectionKeyProxy implements ISelectionKeyProxy {

	private final ISelectionKeyProxy connectKey;

	private final ISelectionKeyProxy readKey;

	private final ISelectionKeyProxy writeKey;

	MultiSelectionKeyProxy(ISelectionKeyProxy connectKey, ISelectionKeyProxy readKey, ISelectionKeyProxy writeKey) {
		this.connectKey = connectKey;
		this.readKey = readKey;
		this.writeKey = writeKey;
	}

	@Override
	public void cancelKey() {
		connectKey.cancelKey();
		readKey.cancelKey();
		writeKey.cancelKey();
	}

	@Override
	public boolean hasReadInterest() {
		return readKey.hasReadInterest();
	}

	@Override
	public void addReadInterest() {
		readKey.addReadInterest();
	}

	@Override
	public void removeReadInterest() {
		readKey.removeReadInterest();
	}

	@Override
	public boolean hasWriteInterest() {
		return writeKey.hasWriteInterest();
	}

	@Override
	public void addWriteInterest() {
		writeKey.addWriteInterest();
	}

	@Override
	public void removeWriteInterest() {
		writeKey.removeWriteInterest();
	}

	@Override
	public void removeConnectInterest() {
		connectKey.removeConnectInterest();
	}
}
