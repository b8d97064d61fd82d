package com.renrilin.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link DeltaList} of the common entries, plus one delta list for each operating system.
 */
public class OsDeltaList<T> extends DeltaList<T> {
	private static final long serialVersionUID = 6017542925049498212L;

	private final Map<Os, DeltaList<T>> osDeltaLists = new HashMap<Os, DeltaList<T>>();

	/** Starts with the additions and removals of the common delta list. */
	public OsDeltaList(DeltaList<T> common) {
		getAdditions().addAll(common.getAdditions());
		getRemovals().addAll(common.getRemovals());
	}

	public void setDeltaList(Os os, DeltaList<T> deltaList) {
		osDeltaLists.put(os, deltaList);
	}

	public Map<Os, DeltaList<T>> getOsDeltaLists() {
		return osDeltaLists;
	}

	@Override
	public String toString() {
		return super.toString() + osDeltaLists;
	}
}
