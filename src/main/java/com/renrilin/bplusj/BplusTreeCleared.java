package com.renrilin.bplusj;

import java.io.IOException;

/**
 * Thrown after a corrupt index file was wiped and recreated: every entry it held is gone.
 */
public class BplusTreeCleared extends IOException {
	private static final long serialVersionUID = -7104626390637245815L;

	public BplusTreeCleared(String path, Throwable cause) {
		super("BplusTree cleared: " + path, cause);
	}
}
