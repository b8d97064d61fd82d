/*
 * Adds remote and local paths, an owner id and a download progress value to the base node, and
 * turns the node into a ContentValues row. The remote path string is normalized with java.io.File
 * and Path.getSafePath, then wrapped in a Path that is marked as a directory when the file type is
 * 1. That Path supplies both the stored safe path and the file name. fromBaseNode rebuilds a node
 * from a BaseNode plus the two paths, copying only the fields the constructor takes.
 */
package com.renrilin.crashplan.android.model;

import android.content.ContentValues;

import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;

import java.io.File;
import java.util.Date;

public class BrowseNode extends BaseNode{    
    private final Path remoteSafePath;
    private final String localSafePath;
    private String ownerId;
    /**
     * Starts at 0 and is not included in toContentValues.
     */
    private transient int downloadProgress = 0; 

    public BrowseNode(FileId fileId, DestinationUsage usage, FileId parentFileId, 
            	String remotePath, String localPath, int fileType, int state, 
            	Date lastBackedUp, long fileSizeInBytes){
        super(fileId, usage, parentFileId, fileType, state, lastBackedUp, fileSizeInBytes);    
        // remotePath must be non-null; File.getPath removes doubled and trailing separators before
        // the safe-path conversion, so a path such as a//b/ becomes a/b.
        this.remoteSafePath = new Path(Path.getSafePath(new File(remotePath).getPath()), fileType == 1);
        this.localSafePath = localPath;
    }    
    
    public static BrowseNode fromBaseNode(BaseNode base, String remotePath, String localPath){    
    	// A new DestinationUsage is built from the base's two guids; the deleted-on-source and
    	// children-initialized flags are not passed on.
    	return new BrowseNode(
    			base.fileId, 
    			new DestinationUsage(base.deviceGuid, base.getDestinationGuid()),
    			base.parentFileId,
    			remotePath,
    			localPath,
    			base.fileType,
    			base.state,
    			base.lastBackedUp,
    			base.fileSizeInBytes);
    }
    
    public ContentValues toContentValues() {
    	ContentValues rowData = new ContentValues();
    	// File ids are stored as hex strings. lastBackedUp must be non-null because getTime is
    	// called on it, while ownerId may be null.
    	rowData.put("file_id_hex", fileId.asHex());
    	rowData.put("parent_file_id_hex", getParentFileId().asHex());
    	rowData.put("device_guid", deviceGuid);
    	rowData.put("remote_filename", remoteSafePath.getName());
    	rowData.put("remote_safe_path", remoteSafePath.getSafePath());
    	rowData.put("local_safe_path", localSafePath);
    	rowData.put("file_type", fileType);
    	rowData.put("state", state);
    	// Stored as epoch milliseconds.
    	rowData.put("last_backed_up", lastBackedUp.getTime());
    	rowData.put("file_size", fileSizeInBytes);
    	rowData.put("owner_id", ownerId);
    	rowData.put("destination_guid", getDestinationGuid());	
    	return rowData;
    }
    
	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	public int getDownloadProgress() {
		return downloadProgress;
	}
	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}
    public String getRemoteSafePath(){
        return remoteSafePath.getSafePath();
    }
    
	public String getLocalSafePath() {
		return localSafePath;
	}
	
	public String getFileName() {
		return remoteSafePath.getName();
	}
	
	public boolean isDirectory() {
		// Uses the same type value 1 that marks the remote Path as a directory in the constructor.
		return getFileType() == 1;
	}
	
}
