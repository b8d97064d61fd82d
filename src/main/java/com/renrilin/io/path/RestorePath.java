package com.renrilin.io.path;

/**
 * A path to restore, carrying the id it has in the archive (which may be a legacy id).
 */
public class RestorePath extends Path {
	private static final long serialVersionUID = -4390176514738315402L;

	private final FileId fileId;

	public RestorePath(String path, boolean directory, FileId fileId) {
		super(path, directory);
		this.fileId = fileId;
	}

	@Override
	public FileId getFileId() {
		return fileId;
	}
}
