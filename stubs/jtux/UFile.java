// Stand-in for jtux.UFile of the jtux POSIX binding (JNI), which no registry serves. Own code with only the
// members the project needs (lstat into s_stat, statvfs into s_statvfs); the work goes to java.nio file
// attributes ("unix" view) and the FileStore.
package jtux;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UFile {

	/** The stat fields the project reads; times are whole seconds. */
	public static class s_stat {
		public int st_mode;
		public long st_size;
		public long st_atime;
		public long st_mtime;
		public long st_ctime;
	}

	/** The statvfs fields the project reads; counts are in f_frsize units. */
	public static class s_statvfs {
		public long f_frsize;
		public long f_blocks;
		public long f_bfree;
		public long f_bavail;
	}

	/**
	 * Fills buf with the status of path itself (a symlink is not followed).
	 * 
	 * @throws IOException
	 *             when the path does not exist or the platform has no unix attributes
	 */
	public static void lstat(String path, s_stat buf) throws IOException {
		final Map<String, Object> a;
		try {
			a = Files.readAttributes(Paths.get(path), "unix:mode,size,lastAccessTime,lastModifiedTime,ctime",
					LinkOption.NOFOLLOW_LINKS);
		} catch (UnsupportedOperationException | IllegalArgumentException e) {
			throw new IOException("lstat unsupported here: " + path, e);
		}
		buf.st_mode = (Integer) a.get("mode");
		buf.st_size = (Long) a.get("size");
		buf.st_atime = seconds(a.get("lastAccessTime"));
		buf.st_mtime = seconds(a.get("lastModifiedTime"));
		buf.st_ctime = seconds(a.get("ctime"));
	}

	/**
	 * Fills buf with the sizes of the file system that holds path.
	 */
	public static void statvfs(String path, s_statvfs buf) throws IOException {
		final Path p = Paths.get(path);
		final FileStore store = Files.getFileStore(p);
		final long frsize;
		try {
			frsize = store.getBlockSize();
		} catch (UnsupportedOperationException e) {
			throw new IOException("statvfs unsupported here: " + path, e);
		}
		buf.f_frsize = frsize;
		buf.f_blocks = store.getTotalSpace() / frsize;
		buf.f_bfree = store.getUnallocatedSpace() / frsize;
		buf.f_bavail = store.getUsableSpace() / frsize;
	}

	private static long seconds(Object time) {
		return ((FileTime) time).to(TimeUnit.SECONDS);
	}
}
