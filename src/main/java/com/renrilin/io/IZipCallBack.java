/*
 * Callback receiving added byte counts and started files, polled for cancellation.
 */
package com.renrilin.io;

import java.io.File;

public interface IZipCallBack {
	void zipUpdate(long bytesAdded);

	void fileStarted(File currentFile);

	boolean isCanceled();
}
