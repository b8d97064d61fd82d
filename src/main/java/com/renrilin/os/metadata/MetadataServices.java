package com.renrilin.os.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Map;

/**
 * Reads the POSIX metadata of a file (mode, owner, group, inode, link count) into bytes for the
 * backup, rebuilds it from those bytes at restore, and hands out the platform's metadata handler.
 * Where the platform has no POSIX attributes there are no metadata bytes.
 */
public class MetadataServices {
	private static final Logger log = Logger.getLogger(MetadataServices.class.getName());

	/** Format of the metadata bytes: this byte, then mode, uid, gid (ints), inode (long), link count (int). */
	private static final byte VERSION = 1;
	private static final int LENGTH = 1 + 4 + 4 + 4 + 8 + 4;

	private static final MetadataServices instance = new MetadataServices();

	private final IMetadataHandler handler = new PosixMetadataHandler();

	public static MetadataServices getInstance() {
		return instance;
	}

	public IMetadataHandler getHandler() {
		return handler;
	}

	/** The metadata bytes of the file itself (a symlink is not followed), or null if they cannot be read. */
	public byte[] getMetadataBytes(File file) {
		try {
			Map<String, Object> a = Files.readAttributes(file.toPath(), "unix:mode,uid,gid,ino,nlink", LinkOption.NOFOLLOW_LINKS);
			ByteBuffer buf = ByteBuffer.allocate(LENGTH);
			buf.put(VERSION);
			buf.putInt(((Number) a.get("mode")).intValue());
			buf.putInt(((Number) a.get("uid")).intValue());
			buf.putInt(((Number) a.get("gid")).intValue());
			buf.putLong(((Number) a.get("ino")).longValue());
			buf.putInt(((Number) a.get("nlink")).intValue());
			return buf.array();
		} catch (Exception e) {
			log.trace("No metadata for " + file + ", " + e);
			return null;
		}
	}

	/** Rebuilds the metadata from bytes written by {@link #getMetadataBytes(File)}. */
	public AMetadata buildMetadata(ByteBuffer buf) {
		byte version = buf.get();
		if (version != VERSION) {
			throw new IllegalArgumentException("Unknown metadata version=" + version);
		}
		return new PosixMetadata(buf.getInt(), buf.getInt(), buf.getInt(), buf.getLong(), buf.getInt());
	}

	static final class PosixMetadata extends AMetadata {
		final int mode;
		final int uid;
		final int gid;
		final long inode;
		final int nlink;

		PosixMetadata(int mode, int uid, int gid, long inode, int nlink) {
			this.mode = mode;
			this.uid = uid;
			this.gid = gid;
			this.inode = inode;
			this.nlink = nlink;
		}

		@Override
		public int getHardLinkCount() {
			return nlink;
		}

		@Override
		public long getInode() {
			return inode;
		}

		@Override
		public String toString() {
			return "PosixMetadata[mode=" + Integer.toOctalString(mode) + ", uid=" + uid + ", gid=" + gid + ", inode=" + inode
					+ ", nlink=" + nlink + "]";
		}
	}

	/**
	 * Applies mode bits, and owner and group when restoring to the original location. A directory's
	 * metadata is deferred the first time, so its children can still be written into it.
	 */
	static final class PosixMetadataHandler implements IMetadataHandler {

		public boolean isSupported(FileStat fileStat) {
			return !fileStat.isSocket();
		}

		public boolean isExcluded(FileStat fileStat) {
			return false;
		}

		/** The resource fork of a Mac file, if it has data; nothing elsewhere. */
		public File[] getResourceFiles(File file) {
			if (SystemProperties.isOs(Os.Macintosh) && file.isFile()) {
				File fork = new ResourceForkFile(file.getPath() + ResourceForkFile.FORK_SUFFIX);
				if (fork.length() > 0) {
					return new File[] { fork };
				}
			}
			return null;
		}

		public boolean createFIFO(MetadataItem item) {
			try {
				Process p = new ProcessBuilder("mkfifo", item.getOutputFile().getPath()).start();
				return p.waitFor() == 0;
			} catch (Exception e) {
				log.debug("mkfifo failed for " + item + ", " + e);
				return false;
			}
		}

		/** Making device files needs privileges the process does not have. */
		public boolean createDevice(MetadataItem item) {
			return false;
		}

		public boolean createHardlink(MetadataItem item, File existing) {
			try {
				Files.deleteIfExists(item.getOutputFile().toPath());
				Files.createLink(item.getOutputFile().toPath(), existing.toPath());
				return true;
			} catch (Exception e) {
				log.debug("Hard link failed for " + item + " to " + existing + ", " + e);
				return false;
			}
		}

		public void applyMetadata(MetadataItem item) {
			if (FileStat.isDirectory(item.getFileType()) && !item.wasDeferred()) {
				item.defer();
				return;
			}
			PosixMetadata md = (PosixMetadata) item.getMetadata();
			boolean applied = false;
			if (md != null && !FileStat.isSymlink(item.getFileType())) {
				try {
					java.nio.file.Path path = item.getOutputFile().toPath();
					Files.setAttribute(path, "unix:mode", Integer.valueOf(md.mode & 07777), LinkOption.NOFOLLOW_LINKS);
					if (item.isOriginalLocation()) {
						Files.setAttribute(path, "unix:uid", Integer.valueOf(md.uid), LinkOption.NOFOLLOW_LINKS);
						Files.setAttribute(path, "unix:gid", Integer.valueOf(md.gid), LinkOption.NOFOLLOW_LINKS);
					}
					applied = true;
				} catch (Exception e) {
					log.debug("Unable to apply metadata " + item + ", " + e);
				}
			}
			item.setApplied(applied);
		}
	}
}
