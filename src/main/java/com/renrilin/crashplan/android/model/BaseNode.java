/*
 * Holds the metadata of one backed-up file or folder: its id and parent id, device and destination
 * guids, type, state code, last backup time and size. These fields are final and set once in the
 * constructor. The state code is tested against the state sets in ArchiveProviderContracts.Nodes
 * to tell whether a download can start, is running, or the file is local. The deleted-on-source
 * and children-initialized flags are the only mutable state, and only their setters change them.
 * toUniqueNode joins device guid, file id and destination guid into one key object.
 */
package com.renrilin.crashplan.android.model;

import com.renrilin.crashplan.android.contentproviders.archive.ArchiveProviderContracts;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.io.path.FileId;

import java.util.Date;

//File object that only keeps references to essential file metadata entries
public class BaseNode {
	/**
	 * False until a caller sets it; the constructor never touches it.
	 */
	private boolean isDeletedOnSource = false;
	
	protected final FileId fileId;
	protected final long deviceGuid;
	protected final int fileType;
	protected final int state;
	protected final Date lastBackedUp;
	protected final long fileSizeInBytes;
	protected final FileId parentFileId;
	private final long destinationGuid;
	/**
	 * False until setInitializedChildren is called; nothing else in this class changes it.
	 */
	private boolean hasInitializedChildren;

	/**
	 * @param usage supplies the device guid and destination guid
	 * @param fileType 1 for a folder
	 */
	public BaseNode(FileId fileId, DestinationUsage usage, FileId parentFileId,
			int fileType, int state, Date lastBackedUp, long fileSizeInBytes) {
		this.fileId = fileId;
		// usage must be non-null; only its two guids are copied, and the usage object itself is
		// not kept.
		this.deviceGuid = usage.deviceGuid;
		this.fileType = fileType;
		this.state = state;
		this.lastBackedUp = lastBackedUp;
		this.fileSizeInBytes = fileSizeInBytes;
		this.parentFileId = parentFileId;
		this.destinationGuid = usage.destinationGuid;
	}

	public boolean canStartDownload() {
		// Each of these three checks is a set lookup on the state code, so they change only if the
		// sets in ArchiveProviderContracts.Nodes change.
		return ArchiveProviderContracts.Nodes.CAN_START_DOWNLOAD_STATES
				.contains(state);
	}

	public boolean isInDownloadingState(){
		return ArchiveProviderContracts.Nodes.IS_DOWNLOADING_STATES.contains(state);
	}

	public boolean isLocal() {
		return ArchiveProviderContracts.Nodes.IS_LOCAL_STATES.contains(state);
	}

	public UniqueNode toUniqueNode(){ 
		// Parent id, type, state and the flags are not part of this key.
		return new UniqueNode(deviceGuid, fileId, destinationGuid); 
	}

	public boolean isDeletedOnSource() {
		return isDeletedOnSource;
	}

	public void setDeletedOnSource(boolean isDeletedOnSource) {
		this.isDeletedOnSource = isDeletedOnSource;
	}

	public FileId getFileId() {
		return fileId;
	}

	public long getDeviceGuid() {
		return deviceGuid;
	}

	public int getFileType() {
		return fileType;
	}

	public int getState() {
		return state;
	}

	public Date getLastBackedUp() {
		return lastBackedUp;
	}

	public long getFileSizeInBytes() {
		return fileSizeInBytes;
	}

	public FileId getParentFileId() {
		return parentFileId;
	}

	public long getDestinationGuid() {
		return destinationGuid;
	}

	public void setInitializedChildren(boolean hasInitializedChildren) {
		this.hasInitializedChildren = hasInitializedChildren;
	}

	public boolean hasInitializedChildren() {
		return hasInitializedChildren;
	}

	@Override
	public String toString() {
		// Lists every field, including both mutable flags.
		return "BaseNode [fileId=" + fileId + ", deviceGuid=" + deviceGuid
				+ ", fileType=" + fileType + ", state=" + state
				+ ", lastBackedUp=" + lastBackedUp + ", fileSizeInBytes="
				+ fileSizeInBytes + ", parentFileId=" + parentFileId
				+ ", destinationGuid=" + destinationGuid
				+ ", hasInitializedChildren=" + hasInitializedChildren
				+ ", isDeletedOnSource=" + isDeletedOnSource + "]";
	}

}
