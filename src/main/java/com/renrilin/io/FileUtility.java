package com.renrilin.io;

import com.renrilin.crypto.ByteBufferMD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.ReadBufferMD5;
import com.renrilin.logging.Logger;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.twmacinta.util.MD5;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Provides helper methods for performing file operations.
 * 
 * This is an expansion of io.File which provides some basic functionality that many developers are used to.
 * 
 */
public class FileUtility {

	private static final Logger log = Logger.getLogger(FileUtility.class.getName());
	public static final String WINDOWS_SHORTCUT_EXT = ".lnk";

	public static final String[] MAC_BUNDLE_EXTENSIONS = { ".oo3", ".rtfd", ".app", ".pages", ".service", ".pkg",
			".mpkg", ".bundle", ".component", ".kext", ".clr", ".slidesaver", ".key", ".graffle", ".bnz", ".svxsite" };
	public static final String[] WIN_BUNDLE_EXTENSIONS = {};

	private final static String ZIP_DIR_TERMINATOR = "/";
	public static final String SEP = "/";
	public static final char SEP_CHAR = '/';
	public static final String DRIVE = "//";
	public static final String VOLUMES = "/Volumes/";
	public static final String DOT = ".";
	public static final char DOT_CHAR = '.';
	public static final char COLON_CHAR = ':';
	public static final char LOWER_A_CHAR = 'a';
	public static final String EMPTY = "";
	public static final String COLON = ":";
	/**
	 * Upper bound on bytes moved by a single transferTo call in copyFile.
	 */
	private static final long MAX_FILE_TRANSFER_BLOCK_SIZE = 10485760L; // 10M
	public static final String MAC_DEFAULT_VOLUME_NAME = "Macintosh HD";
	private static final int MAX_SINGLE_PASS_SIZE = (5 * 1024 * 1024); // no more than 5MB for a single pass
	private static final int MINIMUM_MAP_SIZE = (1 * 1024 * 1024);

	/**
	 * Ensure that the file system supports storing the directories that make up the specified path.
	 * 
	 * @param path the path to verify/modify
	 * @return true if ensure was successful
	 */
	public static boolean ensurePath(String path) {
		return ensurePath(new File(path));
	}

	/**
	 * Ensure that the file system supports storing the directories that make up the specified file.
	 * 
	 * @param file the file whose parent directories to verify/create
	 * @return true if ensure was successful
	 */
	public static boolean ensurePath(File file) {
		boolean result = true;
		File parent = file.getParentFile();
		// A file with no parent component, or an existing parent, needs nothing and yields true.
		if (parent != null && !parent.exists()) {
			result = mkdirs(parent);
		}
		return result;
	}

	/**
	 * The specified file must exist and must be of the appropriate directory/file type. If it doesn't exist, attempt to
	 * create the appropriate file/directory (based on boolean argument). If it is not of the expected type afterwards,
	 * an IOException is thrown.
	 * 
	 * @param file file to verify
	 * @param dir true if checking for a directory (false if checking for a file)
	 * @throws IOException
	 */
	public static void ensureExists(File file, boolean dir) throws IOException {
		if (file == null) {
			throw new IOException(
					"FileUtility.ensureExists(): File reference was null; can't complete operation");
		}
		if (!file.exists()) {
			if (dir) {
				FileUtility.mkdirs(file);
			} else {
				file.createNewFile();
			}
		}
		// Throws only when something of the other type exists. If creation failed and nothing
		// exists, it returns normally.
		if ((dir && file.isFile()) || (!dir && file.isDirectory())) {
			throw new IOException("FileUtility.ensureExists(): File reference was not expected type; file="
					+ file.getAbsolutePath() + "; dir=" + dir);
		}
	}

	public static boolean mkdirs(File file) {
		// On Mac the custom variant refuses to create volume paths. Elsewhere plain File.mkdirs is
		// used.
		if (SystemProperties.isOs(Os.Macintosh)) {
			return mkdirsOnMac(file);
		} else {
			return file.mkdirs();
		}
	}

	public static boolean mkdirsOnMac(File file) {
		// First check if exists. If it does, actually return false.
		boolean result = false;
		boolean dirCreated = false;
		if (!file.exists()) {
			// Now, check if the path is a volume. If so, we're also sunk and should return false.
			File canonicalFile;
			try {
				canonicalFile = file.getCanonicalFile();
			} catch (IOException e) {
				return result;
			}
			String path = fixSeparators(canonicalFile.getAbsolutePath());
			// Volume roots (such as "/" or "/Volumes/Name") are never created, so a missing volume
			// does not become an ordinary directory.
			boolean pathIsVolume = isSafePathAVolume(path);
			if (!pathIsVolume) {
				// mkdir is tried first. Only if it fails are the parents created recursively,
				// followed by one retry. Because an existing parent returns false, the retry
				// happens only when a parent was actually created.
				if (canonicalFile.mkdir()) {
					result = true;
				} else { // create the missing parents first, then retry this directory
					File parentFile = canonicalFile.getParentFile();
					if (parentFile != null) {
						dirCreated = mkdirsOnMac(parentFile);
						if (dirCreated) {
							result = canonicalFile.mkdir();
						}
					}
				}
			}
		}
		return result;
	}

	public static boolean mkdir(File file) {
		if (SystemProperties.isOs(Os.Macintosh)) {
			return mkdirOnMac(file);
		} else {
			return file.mkdir();
		}
	}

	public static boolean mkdirOnMac(File file) {
		// First check if exists. If it does, actually return false.
		boolean result = false;
		if (!file.exists()) {
			// Now, check if the path is a volume. If so, we're also sunk and should return false.
			File canonicalFile;
			try {
				canonicalFile = file.getCanonicalFile();
			} catch (IOException e) {
				return result;
			}
			String path = fixSeparators(canonicalFile.getAbsolutePath());
			boolean pathIsVolume = isSafePathAVolume(path);
			if (!pathIsVolume) {
				result = canonicalFile.mkdir();
			} else {
				result = false;
			}
		}
		return result;
	}

	public static boolean isDirectory(File file) {
		boolean result = false;
		if (file != null) {
			try {
				File trueFile = file.getCanonicalFile();
				if (trueFile.exists()) {
					// handle case where file is drive name (e.g. "Someone's Mac Book")
					result = trueFile.getParentFile() == null ? true : file.isDirectory();
				}
			} catch (IOException e) {
				// just return false
			}
		}
		return result;
	}

	public static boolean isDirectoryEmpty(File file) {
		return isDirectory(file) && file.list().length == 0;
	}

	/**
	 * Returns the path's directory name. This is the part of the path that is after the last separator that isn't
	 * trailing. If there are no separators, then the entire path is returned. If the path is the root path (/) itself,
	 * then that is returned instead. Ex: For /Some/Path we should return "Path". For /Some/Path/ we should return
	 * "Path". For /Some/Path/To/ we should return "To".
	 */
	public static String getDirectoryName(String path) {
		// A one-character path such as "/" is returned unchanged. "/Some/Path/" yields "Path".
		if (path.length() != 1) {
			if (path.endsWith(SEP)) {
				path = path.substring(0, path.length() - 1);
			}
			int pos = path.lastIndexOf(SEP_CHAR);
			if (pos != -1)
				path = path.substring(pos + 1, path.length());
		}
		return path;
	}

	public static boolean existsWithExactName(File file) {
		boolean result = false;
		if (file.exists()) {
			try {
				// Any difference between absolute and canonical path, such as case, a symlink, or
				// a "." or ".." segment, gives false.
				String givenPath = fixSeparators(file.getAbsolutePath());
				String realPath = fixSeparators(file.getCanonicalPath());
				result = givenPath.equals(realPath);
			} catch (IOException e) {
				log.warn(e.getMessage(), e);
				// returns false by default
			}
		}
		return result;
	}

	public static boolean isLocked(File file) {
		boolean result = false;
		if (file.exists()) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(file, "rw");
				FileChannel fc = raf.getChannel();
				FileLock fileLock = fc.tryLock();
				// tryLock returns null when another process holds an overlapping lock. A lock
				// already held within this JVM throws OverlappingFileLockException instead, which
				// the Throwable catch logs and then reports as unlocked.
				result = fileLock == null ? true : false;
				if (fileLock != null) {
					fileLock.release();
				}
			} catch (FileNotFoundException e) {
				// the file exists but can't be opened for writing, so treat it as locked
				if (file.exists()) {
					result = true;
				} else {
					log.warn("FileNotFoundException testing if a file is locked! file=" + file);
				}
			} catch (Throwable e) {
				log.warn("Exception testing if a file is locked! file=" + file + ", " + e);
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (Throwable e) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the absolute path of the file with forward slashes as separators.
	 */
	public static String getSafePath(File file) {
		return getSafePath(file, SystemProperties.getOs());
	}

	public static String getSafePath(File file, Os os) {
		String s = file.getAbsolutePath();
		s = fixSeparators(s);
		if (Os.Windows.equals(os)) {
			// Windows drive letters are technically case-insensitive, so we upcase the letter to avoide bugs when
			// comparing paths
			if (s.charAt(0) >= LOWER_A_CHAR) {
				s = s.substring(0, 1).toUpperCase() + s.substring(1);
			}
		}
		return s;
	}

	public static int compareSafePaths(String path1, String path2) {
		String p1safe = fixSeparators(path1);
		String p2safe = fixSeparators(path2);
		return p1safe.compareTo(p2safe);
	}

	public static String fixSeparators(String path) {
		String result;
		if (path == null) {
			result = null;
		} else {
			// Backslashes are converted only when running on Windows. replaceBackSlashes converts
			// them on every platform.
			if (SystemProperties.isOs(Os.Windows)) {
				result = path.replace('\\', SEP_CHAR);
			} else {
				result = path;
			}
		}
		return result;
	}

	/**
	 * Replace back slashes with forward slashes for the given path, regardless of the current platform.
	 * 
	 * @param path The path to change separators in by replacing backslashes with forwardslashes
	 * @return The path with any backslashes replaced by forwardslashes
	 */
	public static String replaceBackSlashes(String path) {
		return path == null ? null : path.replace('\\', SEP_CHAR);
	}

	/**
	 * Direction depends on the target os, not the running one.
	 */
	public static String fixSeparatorsToOs(String path, Os os) {
		if (os.equals(Os.Windows)) {
			return path.replace(SEP_CHAR, '\\');
		} else {
			return path.replace('\\', SEP_CHAR);
		}
	}

	public static String nonAbsolute(String path) {
		String s = fixSeparators(path);
		// Removes only the first colon, then a leading "//" or "/". "C:/dir/f" becomes "C/dir/f",
		// "//host/share/f" becomes "host/share/f", and "/Users/x" becomes "Users/x".
		s = s.replaceFirst(COLON, EMPTY);
		if (s.indexOf(DRIVE) == 0) {
			s = s.substring(2);
		}
		if (s.indexOf(SEP_CHAR) == 0) {
			s = s.substring(1);
		}
		return s;
	}

	public static boolean isParent(File parentPath, File childPath) {
		return isParent(parentPath.getAbsolutePath(), childPath.getAbsolutePath());
	}

	public static boolean isParent(String parentPath, String childPath) {
		String parent = fixSeparators(parentPath);
		// The appended separator stops "/a/bc" from matching parent "/a/b". The length test makes
		// a path not its own parent.
		if (!parent.endsWith(SEP)) {
			parent = parent + SEP;
		}
		String child = fixSeparators(childPath);
		return child.length() > parent.length() && child.startsWith(parent);
	}

	public static void copyFiles(File toDir, File... files) throws IOException {
		mkdirs(toDir);
		if (toDir.exists() && toDir.isDirectory()) {
			for (File file : files) {
				try {
					copyFile(file, toDir);
				} catch (IOException e) {
					log.warn("File could not be copied: " + file.getAbsolutePath());
					throw e;
				}
			}
		} else {
			log.warn("copyFiles: toDir must be a valid directory!");
		}
	}

	/**
	 * Copies a file from one place to another, creating any necessary directories to complete the operation.
	 * 
	 * @param orig The original file to copy
	 * @param copy The destination for the copy, e.g. the destination filename. If it already exists and is a directory,
	 *            then the copy will be placed in that directory with the name orig.getName()
	 */
	public static File copyFile(File orig, File copy) throws IOException {
		// A missing source is created empty, so copying it yields an empty copy instead of a
		// FileNotFoundException.
		ensurePath(orig);
		orig.createNewFile();
		ensurePath(copy);
		File copyFile = copy;
		// An existing directory as destination receives the copy under the source's own name.
		if (copy.exists() && copy.isDirectory()) {
			copyFile = new File(copy.getAbsolutePath() + SEP + orig.getName());
		}
		FileChannel src = null;
		FileChannel dst = null;
		try {
			src = new FileInputStream(orig).getChannel();
			dst = new FileOutputStream(copyFile).getChannel();
			long pos = 0;
			long trans = 0;
			// Each transferTo moves at most 10 MB. The loop ends when a call moves nothing, which
			// happens at the end of the source.
			do {
				//do the file copy
				trans = src.transferTo(pos, MAX_FILE_TRANSFER_BLOCK_SIZE, dst);
				pos += trans;
			} while (trans > 0);
		} finally {
			IOUtil.close(src);
			IOUtil.close(dst);
		}
		return copyFile;
	}

	public static boolean isEmptyDirectory(File file) {
		boolean result = false;
		if (file.isDirectory()) {
			String[] files = file.list();
			// A directory that cannot be listed is treated as empty.
			if (files == null || files.length == 0) {
				result = true;
			}

		}
		return result;
	}

	/**
	 * Deletes the file as well as any children (is they exist).
	 * 
	 * @param file The root file to start with
	 * @return true if the file (and any children) was deleted successfully
	 */
	public static boolean deleteAll(File file) {
		return deleteAll(file, true);
	}

	public static boolean deleteAll(File file, boolean removeDir) {
		return deleteAll(file, removeDir, true);
	}

	public static boolean deleteAll(File file, boolean removeDirs, boolean removeTop) {
		boolean result = true;
		// Children are deleted depth-first, and the first failure returns false at once, leaving
		// the remaining children in place.
		if (isDirectory(file)) {
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (!deleteAll(files[i], removeDirs, true)) {
						result = false;
						return result;
					}
				}
			} // fall through if files is null
		} // fall through if not a directory
		if (removeTop) {
			// With removeDirs false only files are removed and every directory is kept. With
			// removeTop false the given file itself is kept.
			if (!isDirectory(file) || removeDirs) {
				result = file.delete();
			}
		}
		return result;
	}

	public static int deleteFiles(File directory, String patternRegex) {
		int numDeleted = 0;
		PatternFileFilter fileFilter = new PatternFileFilter(patternRegex);
		File[] children = directory.listFiles(fileFilter);
		if (children != null && children.length > 0) {
			for (File child : children) {
				if (child.delete()) {
					numDeleted++;
				}
			}
		}
		return numDeleted;
	}

	private static class CacheEntry {
		private final long lastMod;
		private final long length;
		private final MD5Value checksum;

		public CacheEntry(long timestamp, long length, MD5Value checksum) {
			lastMod = timestamp;
			this.length = length;
			this.checksum = checksum;
		}
	}

	/**
	 * Unbounded, keyed by absolute path, and only touched while holding its own monitor.
	 */
	private static final Map<String, CacheEntry> fileChecksumCache = new HashMap<String, CacheEntry>();

	public static MD5Value generateFileChecksum(File file) throws FileNotFoundException, IOException {
		return generateFileChecksum(file, false, false);
	}

	public static MD5Value generateFileChecksum(File file, boolean readBuffer, boolean cache)
			throws FileNotFoundException, IOException {
		// Every checksum, cached or not, is computed while holding this lock, so concurrent calls
		// run one at a time.
		synchronized (fileChecksumCache) {
			byte[] value;
			String absPath = file.getAbsolutePath();
			long lastMod = file.lastModified();
			long length = file.length();
			CacheEntry entry = null;
			if (cache) {
				entry = fileChecksumCache.get(absPath);
			}
			// A cached checksum is reused only while both modification time and length still match
			// the values recorded for that absolute path.
			if (cache && entry != null && entry.lastMod == lastMod && entry.length == length) {
				// cached checksum is still valid, no need to generate md5
			} else {
				if (isDirectory(file)) {
					MD5 md5 = new MD5();
					// A directory's checksum covers only its path string, never its contents or
					// metadata.
					md5.update(file.getPath()); // up to users to handle dates, metadata
					value = md5.getValue();
				} else {
					FileChannel fc = null;
					try {
						RandomAccessFile raf = new RandomAccessFile(file, "r");
						fc = raf.getChannel();
						if (readBuffer) {
							FileChannelReadBuffer buf = new FileChannelReadBuffer(fc);
							ReadBufferMD5 md5 = new ReadBufferMD5();
							md5.update(buf);
							value = md5.getValue();
						} else {
							ByteBufferMD5 bbMD5 = new ByteBufferMD5();
							ByteBuffer byteBuffer;
							long len = file.length();
							// Below 1 MB the file is read into a heap buffer, because mapping it
							// would cost more than it saves.
							if (len < MINIMUM_MAP_SIZE) {
								//we aren't going to get much of a performance gain just mapping this
								//directly into memory, we'll doing a single read instead of a read and a map.
								byteBuffer = ByteBuffer.allocate((int) len);
								fc.read(byteBuffer);
								byteBuffer.flip();
								bbMD5.update(byteBuffer);
							} else if (len > Integer.MAX_VALUE / 8) {
								//break the map of the file into chunks so we can calc md5 on huge files
								long pos = 0;
								while (pos < len) {
									long size = Integer.MAX_VALUE / 8;
									if (pos + size > len) {
										size = len - pos;
									}
									byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, pos, size);
									bbMD5.update(byteBuffer);
									pos += size;
								}
							} else {
								//anything smaller than a chunk can just map directly into memory
								byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, len);
								bbMD5.update(byteBuffer);
							}
							value = bbMD5.getValue();
						}
					} finally {
						if (fc != null) {
							fc.close();
						}
					}
				}
				// An entry is built even when caching is off, and then serves only to return the
				// checksum.
				entry = new CacheEntry(lastMod, length, new MD5Value(value));
				if (cache) {
					fileChecksumCache.put(absPath, entry);
				}
			}
			return entry.checksum;
		}
	}

	/**
	 * Creates a zip file out of the specified file. The new zip file's name will be the name of the original file with a
	 * .zip extension
	 * <p>
	 * convenience method to call {@link #zip(File[], File, FileFilter, IZipCallBack)} using the file passed in as the
	 * only element of the files array, no file filter and no callback
	 * 
	 * @param sFile the file to zip up which can be a file or directory
	 * @return the new zip file
	 * @throws IOException if there is a problem creating the zip file
	 */
	public static File zip(File sFile) throws IOException {
		return zip(new File[] { sFile }, new File(sFile.getAbsolutePath() + ".zip"), null, null);
	}

	/**
	 * Creates a zip file out of the specified file. The new zip file's name will be the name of the original file with a
	 * .zip extension
	 * <p>
	 * convenience method to call {@link #zip(File, File, IZipCallBack)} with that zip file as the destination
	 * 
	 * @param sFile the file to zip up which can be a file or directory
	 * @param callback notified as each file is started
	 * @return the new zip file
	 * @throws IOException if there is a problem creating the zip file
	 */
	public static File zip(File sFile, IZipCallBack callback) throws IOException {
		return zip(sFile, new File(sFile.getAbsolutePath() + ".zip"), callback);
	}

	/**
	 * Creates the zip file archiveName out of the specified file.
	 * <p>
	 * convenience method to call {@link #zip(File[], File, FileFilter, IZipCallBack)} using the file passed in as the
	 * only element of the files array and no file filter
	 * 
	 * @param sFile the file to zip up which can be a file or directory
	 * @param archiveName the zip file to create
	 * @param callback notified as each file is started
	 * @return the new zip file
	 * @throws IOException if there is a problem creating the zip file
	 */
	public static File zip(File sFile, File archiveName, IZipCallBack callback) throws IOException {
		return zip(new File[] { sFile }, archiveName, null, callback);
	}

	/**
	 * Creates the zip file archiveName out of the specified file.
	 * <p>
	 * convenience method to call {@link #zip(File[], File, FileFilter, IZipCallBack)} using the file passed in as the
	 * only element of the files array, no file filter and no callback
	 * 
	 * @param sFile the file to zip up which can be a file or directory
	 * @param archiveName the zip file to create
	 * @return the new zip file
	 * @throws IOException if there is a problem creating the zip file
	 */
	public static File zip(File sFile, File archiveName) throws IOException {
		return zip(new File[] { sFile }, archiveName, null, null);
	}

	/**
	 * This method allows to build a zip recursively from different source files and folders
	 * <p>
	 * convenience method to call {@link #zip(File[], File, FileFilter, IZipCallBack)} with no file filter and no
	 * callback.
	 * 
	 * @param sFiles the array of files to zip up which can be files or directories
	 * @param archiveName the zip file to create
	 * @return the new zip file
	 * @throws IOException if there is a problem creating the zip file
	 */
	public static File zip(File[] sFiles, File archiveName) throws IOException {
		return zip(sFiles, archiveName, null, null);
	}

	/**
	 * This method allows to build a zip recursively from different source files & folders
	 * 
	 * @param sFiles the array of files to zip up which can be files or directories
	 * @param archiveName the zip file to create
	 * @param filter the FileFilter to search within the directories
	 * @param callback notified as each file is started, may be null
	 * @return the new zip file
	 */
	public static File zip(File[] sFiles, File archiveName, FileFilter filter, IZipCallBack callback)
			throws IOException {
		C42ZipOutputStream zos = new C42ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archiveName)),
				callback);
		zos.setMethod(ZipOutputStream.DEFLATED);

		try {
			// loop through source files
			for (File sFile : sFiles) {
				// build zip entries for this file
				zip(zos, sFile, null, filter, callback);
			}
		} finally {
			// close the archive
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					throw e;
				}
			}
		}
		return archiveName;
	}

	private static void zip(ZipOutputStream zos, File sFile, String parentName, FileFilter filter,
			IZipCallBack callback) throws IOException {

		// Top-level sources get no prefix, and each level down adds "parentName/". The filter is
		// applied only to children listed here, never to the sources passed in.
		String relativeName = (parentName != null ? parentName + ZIP_DIR_TERMINATOR : "");
		zipFile(zos, sFile, relativeName);

		if (callback != null) {
			callback.fileStarted(sFile);
		}
		// check if the current file is a directory
		if (sFile.isDirectory()) {
			log.trace("DIRECTORY; file=" + sFile.getAbsolutePath());
			File[] children = sFile.listFiles(filter);

			if (children != null) {
				for (File child : children) {
					zip(zos, child, relativeName + sFile.getName(), filter, callback);
				}
			}
		} else {
			log.trace("GOOD FILE; file=" + sFile.getAbsolutePath());
		}
	}

	private static void zipFile(ZipOutputStream zos, File file, String parentName) throws IOException {
		try {
			if (file.isDirectory()) {
				// zip empty directories and child less directories (e.g. /dev/fd under Unix)
				File[] children = file.listFiles();
				// A directory gets its own entry (trailing "/") only when it has no children or
				// cannot be listed. Non-empty directories are implied by their children's entry
				// names.
				if (children == null || children.length == 0) {
					ZipEntry entry = new ZipEntry((parentName + file.getName() + "/"));
					entry.setMethod(ZipOutputStream.DEFLATED);
					zos.putNextEntry(entry);
				}
			} else {
				CRC32 crc = new CRC32();
				// Top-level files arrive with an empty prefix, which becomes "/". Their entries
				// are therefore named "/name", while nested ones are "dir/name".
				if (parentName == null || !parentName.endsWith(ZIP_DIR_TERMINATOR)) {
					parentName = parentName + ZIP_DIR_TERMINATOR;
				}
				ZipEntry entry = new ZipEntry((parentName + file.getName()));
				entry.setMethod(ZipOutputStream.DEFLATED);
				entry.setSize(file.length());
				// Files under 5 MB are read fully into memory once, for both the CRC and the data.
				// Larger files are read twice, first for the CRC and then to stream into the zip,
				// so memory stays at one 2048-byte buffer.
				if (file.length() < MAX_SINGLE_PASS_SIZE) {
					byte[] byteArray = readBytes(file.getAbsolutePath());
					int byteArraySize = byteArray.length;
					crc.update(byteArray, 0, byteArraySize);
					entry.setCrc(crc.getValue());
					zos.putNextEntry(entry);
					zos.write(byteArray, 0, byteArraySize);
				} else {
					// determine the crc value for set metadata in the zip file.
					BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file));
					byte byteArray[] = new byte[2048];
					int bytesRead;
					try {
						bytesRead = fis.read(byteArray);
						while (bytesRead >= 0) {
							crc.update(byteArray, 0, bytesRead);
							bytesRead = fis.read(byteArray);
						}
						entry.setCrc(crc.getValue());
						zos.putNextEntry(entry);
						fis.close();
						// stream through the file writing it to the zip file.
						fis = new BufferedInputStream(new FileInputStream(file));
						bytesRead = fis.read(byteArray);
						while (bytesRead >= 0) {
							zos.write(byteArray, 0, bytesRead);
							bytesRead = fis.read(byteArray);
						}
					} finally {
						if (fis != null) {
							fis.close();
						}
					}
				}
			}
		} catch (Throwable t) {
			ZipEntry entry = new ZipEntry((parentName + file.getName()));
			entry.setMethod(ZipOutputStream.DEFLATED);
			entry.setSize(file.length());
			zos.putNextEntry(entry);
			// continues on to the finally below to close the zip entry.
		} finally {
			// Runs on every path, so each call leaves the current entry closed before the next
			// putNextEntry.
			if (zos != null) {
				zos.closeEntry();
			}
		}
	}

	public static void unzip(File inputFile, File outputFolder) throws IOException {
		// These checks run only with assertions enabled.
		assert inputFile.canRead() && inputFile.isFile();
		assert outputFolder.canWrite() && FileUtility.isDirectory(outputFolder) && outputFolder.exists();

		FileInputStream fis = new FileInputStream(inputFile);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		ZipEntry entry;
		try {

		// loop through entries in the zip file handling directories specially
		while ((entry = zis.getNextEntry()) != null) {
			// Directory entries are skipped. Directories come from the parents of extracted files,
			// so empty ones are not recreated.
			if (!entry.isDirectory()) {
				int count;
				byte data[] = new byte[2048];

				// create destination filename for entry
				String outputFilename = getSafePath(outputFolder) + "/" + entry.getName();
				File outputFile = new File(outputFilename);

				// refuse entries that would be written outside the output folder
				if (!isParent(outputFolder.getCanonicalFile(), outputFile.getCanonicalFile())) {
					throw new IOException("Unable to extract files, entry outside output folder. file=" + outputFile);
				}

				// make sure target structure is in place
				boolean mkdirs = FileUtility.ensurePath(outputFile);
				if (!mkdirs) {
					throw new RuntimeException("Unable to extract files, failed to mkdirs. file=" + outputFile);
				}

				// write contents to file
				FileOutputStream fos = new FileOutputStream(outputFile);
				BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
				try {
					while ((count = zis.read(data, 0, 2048)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
				} finally {
					dest.close();
				}
			}
		}
		} finally {
			zis.close();
		}
	}

	public static void gzip(File inputFile, File outputFile) throws CompressionIOException {
		gzip(inputFile, outputFile, null);
	}

	public static void gzip(File inputFile, File outputFile, Control control) throws CompressionIOException {
		try {
			InputStream in = new FileInputStream(inputFile);
			try {
				GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(outputFile), 16384);
				try {
					transfer(in, out, control);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new CompressionIOException("IOException in gzip", e);
		}
	}

	public static void gunzip(File inputFile, File outputFile) throws CompressionIOException {
		gunzip(inputFile, outputFile, null);
	}

	public static void gunzip(File inputFile, File outputFile, Control control) throws CompressionIOException {
		try {
			FileInputStream fin = new FileInputStream(inputFile);
			InputStream in = fin;
			try {
				in = new GZIPInputStream(fin, 16384);
				OutputStream out = new FileOutputStream(outputFile);
				try {
					transfer(in, out, control);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new CompressionIOException("IOException in gunzip", e);
		}
	}

	private static void transfer(InputStream in, OutputStream out, Control control) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		int total = 0;
		// control.check() runs each time the running total passes the next 512 KiB mark. For
		// example, at 524,289 bytes it runs and the next mark becomes 1,048,577. With a null
		// control nothing is counted.
		int controlCheck = 512 * 1024;
		// Stops when read returns 0 or -1.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			if(control!=null){
				total+=len;
				if (total>controlCheck){
						controlCheck=total+512*1024;
						control.check();
				}
			}
		}
	}

	/**
	 * Injects a String within a filename before its file extension. If filename is non-extension then it is appended
	 * 
	 */
	public static String inject(String basename, String injection) {
		// The last dot marks the extension. "report.txt" with "_1" gives "report_1.txt", and
		// "name" gives "name_1".
		int ext = basename.lastIndexOf(DOT_CHAR);
		String s;
		if (ext > -1) {
			s = basename.substring(0, ext) + injection + basename.substring(ext);
		} else {
			s = basename + injection;
		}
		return s;
	}

	/**
	 * Prepends a String to the name of a file, but leaves it in the same parent directory
	 * 
	 */
	public static String prepend(File basePath, String prefix) {
		String parentPath = basePath.getParent();
		// A file with no parent yields the bare prefixed name.
		String prefixPath = parentPath != null ? parentPath + SEP : "";
		return prefixPath + prefix + basePath.getName();
	}

	public static void writeBytesParanoid(String path, byte[] bytesToWrite) throws FileNotFoundException, IOException {
		// An empty or null path returns without writing anything.
		if (LangUtils.hasValue(path) && LangUtils.hasValue(path)) {
			boolean success = false;
			try {
				// Up to 3 attempts, each a forced write followed by a read-back and byte
				// comparison. Only a failed attempt sleeps 1 second before the next, including the
				// last one before the exception.
				for (int i = 0; i < 3; i++) {
					int bytesWritten = writeBytesDurable(path, ByteBuffer.wrap(bytesToWrite));
					if (bytesWritten == bytesToWrite.length) {
						byte[] bytes = readBytes(path);
						if (ByteArray.equals(bytesToWrite, bytes)) {
							success = true;
							break;
						} else {
							log.warn("Unable to write bytes, verify mismatch. file=" + path);
						}
					} else {
						log.warn("Unable to write bytes, not all bytes written. file=" + path);
					}
					Thread.sleep(1000);
				}
				if (!success) {
					throw new IOException("Unable to write bytes, failed after 3 attempts. file=" + path);
				}
			} catch (InterruptedException e) {
				throw new IOException("Unable to write bytes, interrupted during retry. file=" + path);
			}
		}
	}

	public static int writeBytes(String path, byte[] bytesToWrite) throws FileNotFoundException, IOException {
		return writeBytes(path, ByteBuffer.wrap(bytesToWrite), false);
	}

	public static int writeBytes(String path, ByteBuffer bytesToWrite) throws FileNotFoundException, IOException {
		return writeBytes(path, bytesToWrite, false);
	}

	public static int writeBytesDurable(String path, byte[] bytesToWrite) throws FileNotFoundException, IOException {
		return writeBytes(path, ByteBuffer.wrap(bytesToWrite), true);
	}

	public static int writeBytesDurable(String path, ByteBuffer bytesToWrite) throws FileNotFoundException, IOException {
		return writeBytes(path, bytesToWrite, true);
	}

	private static int writeBytes(String path, ByteBuffer bytesToWrite, boolean force) throws FileNotFoundException,
			IOException {
		ensurePath(path);
		// Opening without append truncates any existing file, so each attempt rewrites it from the
		// start.
		FileOutputStream fileOutputStream = new FileOutputStream(path);
		FileChannel fc = fileOutputStream.getChannel();
		int totalBytesWritten = 0;
		try {
			int bytesWritten;
			do {
				// Loops until the buffer is drained or a write makes no progress. The count
				// returned is what was actually written.
				bytesWritten = fc.write(bytesToWrite);
				totalBytesWritten += bytesWritten;
			} while (bytesToWrite.hasRemaining() && bytesWritten > 0);
		} finally {
			// force(true) also flushes file metadata, and runs even if a write threw.
			try {
				if (force) {
					fc.force(true);
				}
			} finally {
				IOUtil.close(fc);
			}
		}
		return totalBytesWritten;
	}

	public static byte[] readBytes(String path) throws FileNotFoundException, IOException {
		FileInputStream fileInputStream = new FileInputStream(path);
		FileChannel chan = fileInputStream.getChannel();
		try {
			int len = (int) chan.size();
			ByteBuffer buf = ByteBuffer.allocate(len);
			chan.read(buf);
			return buf.array();
		} finally {
			IOUtil.close(chan);
		}
	}

	public static String readTextFile(String path) throws FileNotFoundException, IOException {
		File f = new File(path);
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new FileReader(f));
		try {
			String line = reader.readLine();
			while (line != null) {
				// Every line, including the last, ends with "\n" whatever the file's original line
				// endings.
				builder.append(line).append("\n");
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
		return builder.toString();
	}

	/**
	 * Characters that cannot be used when creating a file. The method must evaluate a character. If the character is
	 * valid in a filename, the method should return true.
	 */
	public static boolean isValidFilenameCharacter(char c, Os os) {
		boolean result = true;
		if (Os.Windows.equals(os)) {
			// Control characters 0 to 31 are invalid everywhere, and Windows also rejects its
			// reserved punctuation.
			if (c <= 31 || c == '<' || c == '>' || c == '"' || c == '/' || c == '\\' || c == '|' || c == ':' || c == '*'
					|| c == '?') {
				result = false;
			}
		} else {
			if (c <= 31 || c == '/') {
				result = false;
			}
		}
		return result;
	}

	public static void log(File file) {
		try {
			log.info(file + "");
			log.info("+ length=" + file.length());
			log.info("+ isAbsolute=" + file.isAbsolute());
			log.info("+ isDirectory=" + isDirectory(file));
			log.info("+ isFile=" + file.isFile());
			log.info("+ isHidden=" + file.isHidden());
			log.info("+ getParent=" + file.getParent());
			log.info("+ getName=" + file.getName());
			log.info("+ getPath=" + file.getPath());
			log.info("+ getAbsolutePath=" + file.getAbsolutePath());
			File absFile = file.getAbsoluteFile();
			log.info("+ absFile=" + absFile);
			log.info("+ absFile=" + absFile.getAbsoluteFile());
			log.info("+ getCanonicalPath=" + file.getCanonicalPath());
			log.info("+ getSafePath=" + getSafePath(file));
			log.info("+ nonAbsolute=" + nonAbsolute(file.getPath()));
			log.info("+ nonAbsolute safePath=" + nonAbsolute(getSafePath(file)));
			File[] files = file.listFiles();
			log
					.info("+ files="
							+ (files != null ? ("" + Arrays.asList(files)) : ""));
		} catch (IOException e) {
			log.warn("Exception logging file info " + e, e);
		}
	}

	/** Returns volumeName of path in a platform-specific manner */
	public static String getVolumeName(String path) {
		String result = null;
		String fixedPath = fixSeparators(path);
		if (!LangUtils.hasValue(fixedPath)) {
			result = null;
		} else if (fixedPath.startsWith(DRIVE)) {
			if (fixedPath.length() > 2) {
				int pos = fixedPath.indexOf(SEP_CHAR, 2);
				if (pos > 2) {
					result = fixedPath.substring(2, pos); // host is DRIVE until first slash after DRIVE
				} else {
					result = fixedPath.substring(2);
				}
			} else {
				log
						.warn("Unable to determine volume name, maybe its not a fully qualified path. path="
								+ fixedPath);
				result = SEP;
			}
		} else if (fixedPath.startsWith(SEP)) {
			result = getMacVolumeName(fixedPath);
			if (result == null) {
				result = SEP;
			}
		} else if (fixedPath.length() >= 2 && fixedPath.charAt(1) == COLON_CHAR) {
			result = fixedPath.substring(0, 1);
		} else {
			log
					.warn("Unable to determine volume name, maybe its not a fully qualified path. path="
							+ fixedPath);
			result = SEP;
		}
		return result;
	}

	/** If path is on a volume, return the volume name; otherwise null */
	public static String getMacVolumeName(String path) {
		String result = null;
		if (!path.startsWith(VOLUMES)) {
			result = null;
		} else {
			// "/Volumes/Data/x" and "/Volumes/Data" both yield "Data". "/Volumes/" yields null.
			int pos = path.indexOf(SEP_CHAR, VOLUMES.length());
			if (pos > VOLUMES.length()) {
				result = path.substring(VOLUMES.length(), pos);
			} else if (path.length() > VOLUMES.length()) {
				result = path.substring(VOLUMES.length());
			}
		}
		return result;
	}

	public static String getMacRootVolumeName() {
		if (SystemProperties.isOs(Os.Macintosh)) {
			File volumes = new File("/Volumes/");
			File[] drives = volumes.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.isDirectory() && pathname.exists() && !pathname.isHidden();
				}
			});
			for (File f : drives) {
				try {
					// The root volume is the entry under /Volumes whose canonical path resolves to
					// "/".
					if (f.getCanonicalPath().equals(SEP)) {
						return f.getName();
					}
				} catch (IOException e) {
					log.warn("" + e.getMessage(), e);
					continue;
				}
			}
		}
		return null;
	}

	public static boolean isSafePathAVolume(String path) {
		boolean result = true;
		if (path.equals(SEP)) {
			result = true;
		} else if (path.length() <= 3 && path.length() > 1 && path.charAt(1) == COLON_CHAR) {
			result = true;
		} else if (path.startsWith(VOLUMES) && path.length() > VOLUMES.length()) {
			int pos = path.indexOf(SEP_CHAR, VOLUMES.length());
			// "/Volumes/Name" and "/Volumes/Name/" are volumes, while "/Volumes/Name/x" is not.
			// "/Volumes/" alone fails the length test and falls to false.
			if (pos == -1 || pos == path.length() - 1) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	public static boolean isSafePathAValidPath(String safePath, Os os) {
		boolean result = true;
		if (Os.Windows.equals(os)) {
			if (safePath.length() <= 1 || safePath.charAt(1) != ':') {
				result = false;
			}
		} else {
			// A Windows path needs a drive colon at index 1, and any other OS path needs a leading
			// "/".
			if (safePath.length() <= 0 || safePath.charAt(0) != '/') {
				result = false;
			}
		}
		return result;
	}

	public static boolean isBundle(String path) {
		boolean result = true;
		if (SystemProperties.isOs(Os.Macintosh)) {
			for (String ext : MAC_BUNDLE_EXTENSIONS) {
				// Matches only when the extension is followed by "/", compared case-insensitively,
				// so "/x/Foo.app/" is a bundle and "/x/Foo.app" is not.
				if (path.toLowerCase().endsWith((ext + SEP).toLowerCase())) {
					return result;
				}

			}

		} else if (SystemProperties.isOs(Os.Windows)) {
			// WIN_BUNDLE_EXTENSIONS is empty, so on Windows this is always false.
			for (String ext : WIN_BUNDLE_EXTENSIONS) {
				if (path.toLowerCase().endsWith((ext + SEP))) {
					return result;
				}
			}
		}
		return false;
	}

	public static boolean isWindowsRoot(String safePath) {
		// True only for a drive root written exactly like "C:/".
		return safePath.length() == 3 && safePath.charAt(1) == COLON_CHAR && safePath.charAt(2) == SEP_CHAR;
	}

	public static long calcDiskUsage(File file) {
		long byteCount = 0;

		if (file != null && file.exists()) {
			if (file.isFile()) {
				// Counts file lengths only, with directories themselves adding 0.
				byteCount = file.length();
			} else if (file.isDirectory()) {
				// add the size of all the containing files
				String[] contents = file.list();
				if (contents != null) {
					for (String element : contents) {
						byteCount += calcDiskUsage(new File(file, element));
					}
				}
			}
		}

		return (byteCount);
	}

	public static void logFiles(File file) {
		LogStats stats = new LogStats();
		FileUtility.logFiles(file, stats);
		log.info(file + ": numDirs=" + stats.numDirs + ", numFiles=" + stats.numFiles + ", numBytes="
				+ stats.numBytes + (stats.numOther > 0 ? ", numOther=" + stats.numOther : ""));
	}

	private final static class LogStats {
		int numFiles;
		long numBytes;
		int numDirs;
		int numOther;
	}

	private static void logFiles(File file, LogStats stats) {
		if (file != null && file.exists()) {
			if (file.isFile()) {
				long len = file.length();
				stats.numFiles++;
				stats.numBytes += len;
				log.info("" + len + " " + (new Date(file.lastModified())) + " " + file.getAbsolutePath());
			} else if (file.isDirectory()) {
				stats.numDirs++;
				File[] children = file.listFiles();
				if (children != null && children.length > 0) {
					for (File child : children) {
						FileUtility.logFiles(child, stats);
					}
				}
			} else {
				// Counts things that exist but are neither file nor directory.
				stats.numOther++;
			}
		}
	}

	/**
	 * Returns the next file in a sequential file set
	 */
	public static File getNextFile(File file) {
		File newFile = null;
		if (file != null) {
			Integer nextSequence;
			File parent = file.getParentFile();
			String parentPath = (parent != null ? parent.getAbsolutePath() : "");
			String filename = file.getName();
			String basename;
			String extension = EMPTY;
			// index > 0 keeps a leading dot in the base name, so ".profile" has no extension.
			// "log.txt" becomes "log_N.txt".
			int index = filename.lastIndexOf(DOT);
			if (index > 0) {
				basename = filename.substring(0, index);
				extension = DOT + filename.substring(index + 1);
			} else {
				basename = filename;
			}
			nextSequence = getNextSequence(file);
			newFile = new File(parentPath + File.separator + basename + "_" + nextSequence + extension);
		}
		return newFile;
	}

	/**
	 * Returns the next sequence which can be used to extend the given file. This is only valid for the seqential file
	 * names.
	 */
	public static Integer getNextSequence(File file) {
		Integer nextSequence = null;
		if (file != null) {
			int counter = 0;
			File newFile;
			String parentPath;
			File parent = file.getParentFile();
			if (parent != null) {
				parentPath = parent.getAbsolutePath();
			} else {
				parentPath = EMPTY;
			}
			String filename = file.getName();
			String basename;
			String extension = EMPTY;
			int index = filename.lastIndexOf(DOT);
			if (index > 0) {
				basename = filename.substring(0, index);
				extension = DOT + filename.substring(index + 1);
			} else {
				basename = filename;
			}
			// Counting starts at 1 and returns the first unused number, filling gaps instead of
			// going past the highest one.
			counter++;
			newFile = new File(parentPath + File.separator + basename + "_" + counter + extension);
			while (newFile.exists()) {
				counter++;
				newFile = new File(parentPath + File.separator + basename + "_" + counter + extension);
			}
			nextSequence = counter;
		}
		return nextSequence;
	}

	public static boolean equals(String pathA, String pathB) {
		// File.equals compares path strings with no canonicalization, so "a/../b" and "b" differ.
		boolean equals = new File(pathA).equals(new File(pathB));
		return equals;
	}

	public static int compareTo(String pathA, String pathB) {
		int compare = new File(pathA).compareTo(new File(pathB));
		return compare;
	}

	/**
	 * Compares two files to see if they're on the same volume or drive (same for Unix but not Windows)
	 * 
	 * @param file1
	 * @param file2
	 * @return true if both files are on the same drive
	 */
	public static boolean isSameVolume(File file1, File file2) throws IOException {
		boolean sameVolume = true;
		if (SystemProperties.isOs(Os.Windows)) {
			String path1 = file1.getCanonicalPath();
			String path2 = file2.getCanonicalPath();
			// Compares only the first character of each canonical path. On other platforms
			// everything counts as one volume.
			char srcDrive = path1.charAt(0);
			char dstDrive = path2.charAt(0);
			if (srcDrive != dstDrive) {
				sameVolume = false;
			}
		}
		return sameVolume;
	}
}
