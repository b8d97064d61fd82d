package com.renrilin.os.posix;

import com.renrilin.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

import jtux.UFile;

/**
 * POSIX file calls: stat and statvfs through jtux, links and owners through java.nio. The stat
 * calls give null where the platform cannot answer.
 */
public class PosixFileCommands {
	private static final Logger log = Logger.getLogger(PosixFileCommands.class.getName());

	/** S_IFMT and S_IFLNK of st_mode. */
	private static final int S_IFMT = 0xf000;
	private static final int S_IFLNK = 0xa000;

	/** The status of the file itself (a symlink is not followed), or null if it cannot be read. */
	public static UFile.s_stat lstat(File file) {
		UFile.s_stat stat = new UFile.s_stat();
		try {
			UFile.lstat(file.getPath(), stat);
			return stat;
		} catch (IOException e) {
			log.trace("lstat failed for " + file + ", " + e);
			return null;
		}
	}

	/** The sizes of the file system holding the file, or null if they cannot be read. */
	public static UFile.s_statvfs statvfs(File file) {
		UFile.s_statvfs stat = new UFile.s_statvfs();
		try {
			UFile.statvfs(file.getPath(), stat);
			return stat;
		} catch (IOException e) {
			log.trace("statvfs failed for " + file + ", " + e);
			return null;
		}
	}

	public static boolean isSymlink(File file) {
		UFile.s_stat stat = lstat(file);
		return stat != null && (stat.st_mode & S_IFMT) == S_IFLNK;
	}

	/** True if the file is a symlink, whether or not its target exists. */
	public static boolean symlinkExists(File file) {
		return isSymlink(file);
	}

	/** What the symlink points to, or null if it is no symlink or cannot be read. */
	public static String readlink(File file) {
		try {
			return Files.readSymbolicLink(file.toPath()).toString();
		} catch (Exception e) {
			log.trace("readlink failed for " + file + ", " + e);
			return null;
		}
	}

	/** Makes linkPath a symlink to target, replacing whatever linkPath was. */
	public static void symlink(String target, String linkPath) throws IOException {
		java.nio.file.Path link = Paths.get(linkPath);
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, Paths.get(target));
	}

	/** Sets owner and group of the file itself (a symlink is not followed); a failure is only logged. */
	public static void lchown(File file, long uid, long gid) {
		try {
			Files.setAttribute(file.toPath(), "unix:uid", Integer.valueOf((int) uid), LinkOption.NOFOLLOW_LINKS);
			Files.setAttribute(file.toPath(), "unix:gid", Integer.valueOf((int) gid), LinkOption.NOFOLLOW_LINKS);
		} catch (Exception e) {
			log.debug("lchown failed for " + file + " to " + uid + "/" + gid + ", " + e);
		}
	}
}
