/*
 * Reports the total, free and used space of the file system that holds a file, read through a
 * POSIX statvfs call. Each static query builds a fresh DiskSpace. When statvfs returns null, all
 * three sizes stay at -1 and the capacity ratio is -1 too.
 */
package com.renrilin.os;

import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;

import java.io.File;
import java.text.DecimalFormat;

import jtux.UFile;

@SuppressWarnings("restriction")
public class DiskSpace {

	/**
	 * Marker for a size that could not be read; every size field starts at it.
	 */
	public static int UNKNOWN_VALUE = -1;

	private long       totalSpace   = UNKNOWN_VALUE;
	private long       freeSpace    = UNKNOWN_VALUE;
	private long       usedSpace    = UNKNOWN_VALUE;

	private final File file;

	private DiskSpace(File file) {
		this.file = file;
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	public long getTotalSpace() {
		return totalSpace;
	}

	public long getUsedSpace() {
		return usedSpace;
	}

	/**
	 * Ratio of occupied to total space, where free counts only the blocks available to
	 * unprivileged callers; e.g. total 100 and free 25 give getRatio(75, 100). Returns -1 when
	 * either size is unknown.
	 */
	public double getCapacityRatio() {
		return totalSpace > -1 && freeSpace > -1 ? MathUtils.getRatio(totalSpace - freeSpace, totalSpace) : -1;
	}

	public static DiskSpace getDiskSpace(File file) {
		return getMacLinuxDiskSpace(file);
	}

	public static long getFreeSpace(File file) {
		return getMacLinuxDiskSpace(file).freeSpace;
	}

	public static long getTotalSpace(File file) {
		return getMacLinuxDiskSpace(file).totalSpace;
	}

	@SuppressWarnings("deprecation")
	private static DiskSpace getMacLinuxDiskSpace(File file) {
		DiskSpace ds = new DiskSpace(file);
		UFile.s_statvfs statfs = PosixFileCommands.statvfs(file);
		if (statfs != null) {
			// Sizes are block counts multiplied by the fragment size f_frsize; e.g. 4096-byte
			// fragments and 1000 available blocks give 4,096,000 free bytes.
			long fBlock = statfs.f_frsize;
			long totalBlocks = statfs.f_blocks;
			long availBlocks = statfs.f_bavail;
			ds.totalSpace = fBlock * totalBlocks;
			ds.freeSpace = fBlock * availBlocks;
			// Used space counts from f_bfree, which includes blocks reserved for the superuser,
			// while free space uses f_bavail, so used plus free can be less than total.
			ds.usedSpace = (statfs.f_blocks - statfs.f_bfree) * fBlock;
		}
		return ds;
	}

	private static void test(String path) {
		File test = new File(path);
		System.out.println("====== " + test);
		long freeSpace = getFreeSpace(test);
		System.out.println("freeSpace=" + freeSpace);
		DiskSpace ds = getDiskSpace(test);
		System.out.println("diskSpace=" + ds);
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("DiskSpace[");
		buffer.append("file = ").append(this.file);
		buffer.append(", totalSpace = ").append(Formatter.getFileSizeString(totalSpace));
		buffer.append(", freeSpace = ").append(Formatter.getFileSizeString(freeSpace));
		buffer.append(", usedSpace = ").append(Formatter.getFileSizeString(usedSpace));
		double capacity = getCapacityRatio();
		// Capacity is appended only when both sizes are known.
		if (capacity > -1) {
			buffer.append(", capacity = ").append(new DecimalFormat("0.00%").format(capacity));
		}
		buffer.append("]");
		return buffer.toString();
	}

}
