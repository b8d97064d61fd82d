package com.renrilin.os.file;

import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.Serializable;

import jtux.UFile;

/**
 * Attempts to get file attributes using native util calls where supported. Otherwise it uses pure Java. No locking is
 * used, so fully consistent results are not guaranteed.
 * 
 * Concrete methods that have no equivalent in File: 
 * {@link #getPath()} - Path corresponding to this FileStat's File 
 * {@link #getFileType(File)} - Enumerated type of the given File 
 * {@link #isSymlink(File)} - Whether the given File is a symlink
 */
public final class FileStat implements Serializable {

	private static final long serialVersionUID = 6618806062914189932L;

	private final File file;
	private final String safePath;

	private final boolean exists;
	private final byte fileType;
	private final long length;
	private final long lastModified;
	private final long lastAccess;
	private final long created;

	/**
	 * Constructor for file that does not exist
	 */
	private FileStat(final File file, final String safePath, boolean exists) {
		this.file = file;
		this.safePath = safePath;

		this.exists = exists;
		// A missing file still reports FILE, so isFile() can be true while exists() is false.
		this.fileType = Type.FILE;
		this.length = 0L;
		this.lastModified = 0L;
		this.lastAccess = 0L;
		this.created = 0L;
	}

	/**
	 * Constructor for a file that exists, with all of its stat values.
	 */
	private FileStat(final File file, final String safePath, boolean exists, final byte fileType, final long length,
			final long lastModified, final long lastAccess, final long created) {
		this.file = file;
		this.safePath = safePath;

		this.exists = exists;
		this.fileType = fileType;
		this.length = length;
		this.lastModified = lastModified;
		this.lastAccess = lastAccess;
		this.created = created;
	}

	public File getFile() {
		return this.file;
	}

	public String getSafePath() {
		return this.safePath;
	}

	public Path getPath() {
		return new Path(this.safePath, this.isDirectory());
	}

	public boolean exists() {
		return this.exists;
	}

	/**
	 * @return Cached immutable File type value for this FileStat
	 */
	public byte getFileType() {
		return this.fileType;
	}

	public long length() {
		return this.length;
	}

	public long lastModified() {
		return this.lastModified;
	}

	public long lastAccess() {
		return this.lastAccess;
	}

	public long created() {
		return this.created;
	}

	public boolean isFile() {
		return isFile(this.fileType);
	}

	public boolean isDirectory() {
		return isDirectory(this.fileType);
	}

	public boolean isSymlink() {
		return isSymlink(this.fileType);
	}

	public boolean isResourceFile() {
		return isResourceFile(this.fileType);
	}

	public boolean isFIFO() {
		return isFIFO(this.fileType);
	}

	public boolean isBlockDevice() {
		return isBlockDevice(this.fileType);
	}

	public boolean isCharacterDevice() {
		return isCharacterDevice(this.fileType);
	}

	public boolean isSocket() {
		return isSocket(this.fileType);
	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder();
		buffer.append("FileStat[");
		buffer.append(this.safePath);
		buffer.append(", exists = ").append(this.exists);
		buffer.append(", fileType = ").append(this.fileType);
		buffer.append(", length = ").append(this.length);
		buffer.append(", lastModified = ").append(this.lastModified);
		buffer.append(", lastAccess = ").append(this.lastAccess);
		buffer.append(", created = ").append(this.created);
		buffer.append("]");

		return buffer.toString();
	}

	public static final FileStat getFileStat(final String path) {
		return getFileStat(new File(path));
	}

	public static final FileStat getFileStat(final File file) {
		return getFileStat(file, Type.UNKNOWN);
	}

	public static final FileStat getFileStat(final File file, byte fileType) {
		final String safePath = FileUtility.getSafePath(file);

		if (!SystemProperties.isOs(Os.Windows)) {
			final UFile.s_stat stat = PosixFileCommands.lstat(file);
			if (stat != null) {
				// return right from jtux.s_stat call using posix lstat
				if (fileType == Type.UNKNOWN) {
					// A type supplied by the caller is kept as given. Only UNKNOWN is worked out
					// from the file or its mode.
					if (file instanceof ResourceForkFile) {
						fileType = Type.MAC_RSRC;
					}
					else {
						// S_IFMT mask
						int type = stat.st_mode & 0xf000;
						// The S_IF* constants are octal in POSIX and written here in decimal, e.g.
						// 0100000 = 32768 for S_IFREG. A mode matching no case leaves fileType as
						// UNKNOWN.
						switch (type) {
							case 32768: // S_IFREG
								fileType = Type.FILE;
								break;
							case 16384: // S_IFDIR
								fileType = Type.DIR;
								break;
							case 40960: // S_IFLNK
								fileType = Type.SYMLINK;
								break;
							case 4096: // S_IFIFO
								fileType = Type.FIFO;
								break;
							case 49152: // S_IFSOCK
								fileType = Type.SOCKET;
								break;
							case 8192: // S_IFCHR
								fileType = Type.CHAR_DEVICE;
								break;
							case 24576: // S_IFBLK
								fileType = Type.BLOCK_DEVICE;
								break;
						}
					}
				}

				// length will be 0 for anything but a regular file or a resource file
				final long fileLength = (fileType == Type.FILE || isResourceFile(fileType)) ? stat.st_size : 0;
				// stat times are whole seconds and are scaled to milliseconds to match
				// File.lastModified(), e.g. 1700000000 becomes 1700000000000.
				final long lastModified = stat.st_mtime * 1000L;
				final long lastAccess = stat.st_atime * 1000L;
				final long created = stat.st_ctime * 1000L;

				// exists is true whenever lstat returned a stat. Because lstat does not follow
				// links, a symlink whose target is gone still counts as existing.
				return new FileStat(file, safePath, true, fileType, fileLength, lastModified, lastAccess, created);
			}
		}

		// pure Java for windows and fall-through for posix (if posix lstat call fails)
		return !file.exists() ? new FileStat(file, safePath, false) : getFromFile(file, safePath, fileType);
	}

	/*
	 * Will be called for posix systems only if lstat fails to get a stat (for whatever reason), or for windows systems
	 */
	private static final FileStat getFromFile(final File file, final String safePath, byte fileType) {
		if (fileType == Type.UNKNOWN) {
			fileType = getFileType(file);
		}

		// length will be 0 for anything but a regular file or a resource file
		final long fileLength = (fileType == Type.FILE || isResourceFile(fileType)) ? file.length() : 0;
		final long lastModified = file.lastModified();
		// File offers no access or creation time, so both repeat lastModified.
		final long lastAccess = lastModified;
		final long created = lastModified;

		return new FileStat(file, safePath, true, fileType, fileLength, lastModified, lastAccess, created);
	}

	/**
	 * Best effort File type.
	 */
	public static byte getFileType(final File file) {
		// Order matters here. The symlink test runs first so a link to a directory reports
		// SYMLINK, and the stream and fork subclasses are tested before the directory check.
		return isSymlink(file) ? Type.SYMLINK : (file instanceof NamedStreamFile) ? Type.WIN_NDS
				: (file instanceof ResourceForkFile) ? Type.MAC_RSRC : FileUtility.isDirectory(file) ? Type.DIR
						: Type.FILE;
	}

	/**
	 * @return Always <code>false</code> under Windows.
	 */
	public static boolean isSymlink(final File file) {
		return SystemProperties.isOs(Os.Windows) ? false : PosixFileCommands.isSymlink(file);
	}

	public static boolean isFile(byte fileType) {
		return fileType == Type.FILE;
	}

	public static boolean isDirectory(byte fileType) {
		return fileType == Type.DIR;
	}

	public static boolean isSymlink(byte fileType) {
		return fileType == Type.SYMLINK;
	}

	public static boolean isResourceFile(byte fileType) {
		return fileType == Type.MAC_RSRC || fileType == Type.WIN_NDS;
	}

	public static boolean isSpecialFile(byte fileType) {
		// This relies on FIFO through SOCKET being the contiguous range 5..8, so both device types
		// count as special and SYMLINK (4) does not.
		return fileType >= Type.FIFO && fileType <= Type.SOCKET;
	}

	public static boolean isFIFO(byte fileType) {
		return fileType == Type.FIFO;
	}

	public static boolean isDevice(byte fileType) {
		return isBlockDevice(fileType) || isCharacterDevice(fileType);
	}

	public static boolean isBlockDevice(byte fileType) {
		return fileType == Type.BLOCK_DEVICE;
	}

	public static boolean isCharacterDevice(byte fileType) {
		return fileType == Type.CHAR_DEVICE;
	}

	public static boolean isSocket(byte fileType) {
		return fileType == Type.SOCKET;
	}

	public static boolean isValidType(byte fileType) {
		// Valid codes are -1..8. A new type code must keep SOCKET as the upper bound or this check
		// must change.
		return fileType >= Type.UNKNOWN && fileType <= Type.SOCKET;
	}

	public static File getFile(byte type, String path, long length) {
		// length is used only for WIN_NDS. Other types ignore it.
		return type == Type.WIN_NDS ? new NamedStreamFile(path, length) : type == Type.MAC_RSRC ? new ResourceForkFile(
				path) : new File(path);
	}

	public interface Type {

		public static final byte UNKNOWN = -1;
		public static final byte FILE = 0;
		public static final byte DIR = 1;
		public static final byte WIN_NDS = 2;
		public static final byte MAC_RSRC = 3;
		public static final byte SYMLINK = 4;
		public static final byte FIFO = 5;
		public static final byte BLOCK_DEVICE = 6;
		public static final byte CHAR_DEVICE = 7;
		public static final byte SOCKET = 8;

	}

}
