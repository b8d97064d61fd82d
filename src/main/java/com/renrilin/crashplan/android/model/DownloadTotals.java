/*
 * Pair of totals for downloads on disk: a file count and a byte count.
 */
package com.renrilin.crashplan.android.model;

public class DownloadTotals {
	public final long totalDownloadedFilesOnDisk;
	public final long totalDownloadedBytesOnDisk;
	public DownloadTotals(long totalFiles, long totalBytes){
		totalDownloadedFilesOnDisk = totalFiles;
		totalDownloadedBytesOnDisk = totalBytes;
	}
}
