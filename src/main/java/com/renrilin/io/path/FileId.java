package com.renrilin.io.path;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The 16 byte id of a file path in a backup archive: the MD5 of the path's safe form (forward
 * slashes, no trailing '/' except on a root such as "/" or "C:/"). Legacy ids were the MD5 of the
 * path's UTF-16 characters; current ids are the MD5 of its UTF-8 bytes.
 */
public class FileId extends MD5Value {
	private static final long serialVersionUID = 4005419530620727826L;

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset UTF16 = Charset.forName("UTF-16BE");

	/** No file: 16 zero bytes. */
	public static final FileId NULL_ID = new FileId(MD5Value.NULL);
	/** The archive root, the parent of the top level paths such as "/" and "C:/": the id of the empty path. */
	public static final FileId ROOT_ID = getFileId("");
	public static final FileId SLASH_ID = getFileId(FileUtility.SEP);
	public static final FileId SLASH_ID_LEGACY = getFileIdLegacy(FileUtility.SEP);
	/** "/Volumes" on Mac OS X. */
	public static final FileId VOLUMES_ID = getFileId(Path.getSafePath(FileUtility.VOLUMES));
	public static final FileId VOLUMES_ID_LEGACY = getFileIdLegacy(Path.getSafePath(FileUtility.VOLUMES));

	public FileId(byte[] array) {
		super(array);
	}

	public FileId(MD5Value md5) {
		this(md5.array());
	}

	/** The id of the given safe path. */
	public static FileId getFileId(String safePath) {
		return new FileId(md5(safePath.getBytes(UTF8)));
	}

	/** The id the given safe path had in archives written by older versions. */
	public static FileId getFileIdLegacy(String safePath) {
		return new FileId(md5(safePath.getBytes(UTF16)));
	}

	public static FileId getFileId(File file) {
		return getFileId(Path.getSafePath(FileUtility.getSafePath(file)));
	}

	/** The id of the file's parent directory, or ROOT_ID for a top level path. */
	public static FileId getParentFileId(File file) {
		String parent = Path.getParentPath(FileUtility.getSafePath(file));
		return parent == null ? ROOT_ID : getFileId(Path.getSafePath(parent));
	}

	private static byte[] md5(byte[] bytes) {
		try {
			return MessageDigest.getInstance("MD5").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
