/*
 * Models one entry of a device's backup file tree. It is built from a server JSON object and
 * written back with toJSON using the same keys, so a saved node can be read in again. Identity is
 * the case-folded device GUID plus node id, together with the type, and equals and hashCode use
 * only these. That lets a node stay equal to itself while its download and server fields change in
 * place. Server refreshes arrive as another Node or as NodeMetadata and overwrite only the
 * server-side fields, while the integer state constants track download progress and decide whether
 * a download may start.
 */
package com.renrilin.crashplan.android.data;

import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class Node {
	/**
	 * Type string the comparators check to place directories before files.
	 */
	public static final String DIRECTORY = "directory";
	public static final String FILE = "file";
	/**
	 * Download state codes kept in state; the constructor falls back to NOT_DOWNLOADED (0) when
	 * the JSON has no state.
	 */
	public static int NOT_DOWNLOADED = 0;
	public static int DOWNLOAD_QUEUED_STATE = 1;
	public static int DOWNLOAD_PREPARING_STATE = 2;
	public static int DOWNLOAD_WORKING_STATE = 3;
	public static int DOWNLOAD_COMPLETED_STATE = 4;
	public static int DOWNLOAD_FAILED_STATE = 5;
	public static int DOWNLOAD_MISSING_STATE = 6;
	public static int UPDATE_AVAILABLE_STATE = 7;
	/**
	 * States from which canStartDownload allows a new download: not downloaded, failed, missing,
	 * or with an update available.
	 */
	private static final Set<Integer> CAN_START_DOWNLOAD_STATES = 
		new HashSet<Integer>(Utils.typedList(NOT_DOWNLOADED, DOWNLOAD_FAILED_STATE, UPDATE_AVAILABLE_STATE, DOWNLOAD_MISSING_STATE));

	public String TAG = getClass().getSimpleName();

	private final String deviceGuid;
	private final String id;
	private final String type;
	private String filename;
	private String path;
	// This is the lastModified value from the server; NOT the disk persisted local lastModified value
	private long lastModified;
	private Integer downloadStatus;
	private int state;
	private long downloadSizeBytes;
	private String ownerId;
	private String savedAsPath;
	private long downloadTime;
	
	/**
	 * Joins guid and id with two colons and lower-cases the result, so lookups ignore case. For
	 * example, guid "G1" and id "AbC" give "g1::abc"; a null part is concatenated as the text
	 * null.
	 */
	public static String buildUuid(String id, String guid) {
		return (guid + "::" + id).toLowerCase();
	}

	/**
	 * Orders directories before everything else and then by filename ignoring case. For example,
	 * directory "b" comes before file "A", and file "a" comes before file "B".
	 */
	public static class NodeComparator implements Comparator<Node> {
		public int compare(Node object1, Node object2) {
			// Only a null argument fails instanceof here, and such a pair compares as equal.
			if (!(object1 instanceof Node) || !(object2 instanceof Node)) {
				return 0;
			}
			
			if (object1.getType().equals(DIRECTORY) && !object2.getType().equals(DIRECTORY)) {
				return -1;
			}

			if (!object1.getType().equals(DIRECTORY) && object2.getType().equals(DIRECTORY)) {
				return 1;
			}
			
			return object1.getFilename().toLowerCase().compareTo(object2.getFilename().toLowerCase()); 
		}
	}

	public static class NodeDownloadTimeComparator implements Comparator<Node> {
		public int compare(Node object1, Node object2) {
			if (!(object1 instanceof Node) || !(object2 instanceof Node)) {
				return 0;
			}

			// Sorts newest first: a larger downloadTime yields -1, so a node at 200 comes before
			// one at 100.
			return object1.downloadTime > object2.downloadTime ? -1 : (object1.downloadTime == object2.downloadTime ? 0 : 1);
		}
	}

	/**
	 * id, type, lastModified and path are required, and getString/getLong throw JSONException when
	 * one is missing. deviceGuid and ownerId come from the caller rather than from the JSON.
	 */
	public Node(JSONObject dataObj, String deviceGuid, String ownerId) throws JSONException {
		this.id = dataObj.getString("id");
		this.type = dataObj.getString("type");
		this.lastModified = dataObj.getLong("lastModified");
		this.path = dataObj.getString("path");
		if (dataObj.has("filename")) {
			this.filename = dataObj.getString("filename");
		} else {
			// a root node has no filename, so it is named "ROOT"
			this.filename = "ROOT";
		}

		// these may not be present for a simple Node
		this.state = dataObj.optInt("state");
		this.downloadStatus = dataObj.optInt("downloadStatus");
		this.downloadSizeBytes = dataObj.optLong("downloadSizeBytes");
		this.savedAsPath = dataObj.optString("savedAsPath");
		// A stored node keeps its recorded downloadTime, while a node without one is stamped with
		// the current time in milliseconds, which puts it first under NodeDownloadTimeComparator.
		this.downloadTime = dataObj.optLong("downloadTime", System.currentTimeMillis());

		this.deviceGuid = deviceGuid;
		this.ownerId = ownerId;
	}

	/**
	 * Builds the JSON in two chained groups; any exception is logged and the object filled so far
	 * is returned instead of throwing. The device GUID is written under guid, which the
	 * constructor does not read back.
	 */
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();		
		try {
			obj.put("id", id)
				.put("type", type)
				.put("lastModified", new Long(this.lastModified))
				.put("path", path)
				.put("filename", filename)
				.put("state", state);
			
			obj.put("downloadStatus", downloadStatus)
			    .put("downloadSizeBytes", downloadSizeBytes)
			    .put("ownerId", ownerId)
			    .put("guid", deviceGuid)
			    .put("savedAsPath", savedAsPath)
			    .put("ownerId", ownerId)
			    .put("downloadTime", downloadTime);
		} catch (Exception ex) {
			CPLog.e(TAG, "JSON Exception in Node filename: " + filename + " Exception: " + ex.getMessage());
		}
		
		return obj;
	}
	
	/**
	 * Copies only fields the server owns, leaving downloadStatus, state, savedAsPath and
	 * downloadTime, which track the local download, untouched.
	 */
	public void updateServerPropertiesFrom(Node newNode) {
		this.filename = newNode.filename;
		this.path = newNode.path;
		this.lastModified = newNode.lastModified;
		this.downloadSizeBytes = newNode.downloadSizeBytes;
		this.ownerId = newNode.ownerId;
	}
	
	/**
	 * Applies the two server values a metadata record carries: its lastModified, and its
	 * sourceLength as the download size.
	 */
	public void updateServerPropertiesFrom(NodeMetadata newMetadata) {
		this.lastModified = newMetadata.lastModified;
		this.downloadSizeBytes = newMetadata.sourceLength;
	}
	
	/**
	 * Copies every mutable field, so only the final id, type and deviceGuid stay from this node.
	 * Those alone feed equals and hashCode, so the node keeps its place in sets and maps.
	 */
	public void updateFrom(Node newNode) {
		this.filename = newNode.filename;
		this.path = newNode.path;
		this.lastModified = newNode.lastModified;
		this.downloadStatus = newNode.downloadStatus;
		this.state = newNode.state;
		this.downloadSizeBytes = newNode.downloadSizeBytes;
		this.ownerId = newNode.ownerId;
		this.savedAsPath = newNode.savedAsPath;
		this.downloadTime = newNode.downloadTime;
	}
	
	@Override
	public String toString() {
		return getFilename();
	}

	/**
	 * Hashes the same two values equals compares, uuid and type, keeping the two methods
	 * consistent.
	 */
	@Override
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + getUuid().hashCode();
	    result = prime * result + ((type == null) ? 0 : type.hashCode());
	    return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
	    if (obj == null || getClass() != obj.getClass()) return false;
	    
	    final Node other = (Node) obj;
	    String uuid = this.getUuid();
	    String otherUuid = other.getUuid();
	    if (uuid == null) {
	    	if (otherUuid != null) {
	    		return false;
	    	}
	    }
	    else if (!uuid.equals(otherUuid)) {
	    	return false;
	    }
	    if (type == null) {
	    	if (other.type != null) return false;
	    } else if (!type.equals(other.type)) {
	    	return false;
	    }
	    
	    return true;
	}
	
	public String getUuid() {
		return Node.buildUuid(this.id, this.deviceGuid);
	}

	public String getFilename() {
		return filename;
	}

	public Node setFilename(String filename) {
		this.filename = filename;
		return this;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getPath() {
		return path;
	}

	public Node setDownloadStatus(Integer downloadStatus) {
		this.downloadStatus = downloadStatus;
		return this;
	}

	public Integer getDownloadStatus() {
		return downloadStatus;
	}

	public int getState() {
		return state;
	}

	public Node setState(int state) {
		// Logs each transition with the old and new state before overwriting it.
		CPLog.d(TAG, String.format("Changing node state from %1$d to %2$d", this.state, state));
		this.state = state;
		return this;
	}

	public long getDownloadSizeBytes() {
		return downloadSizeBytes;
	}

	public Node setDownloadSizeBytes(long downloadSizeBytes) {
		this.downloadSizeBytes = downloadSizeBytes;
		return this;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public Node setOwnerId(String ownerId) {
		this.ownerId = ownerId;
		return this;
	}

	public String getDeviceGuid() {
		return deviceGuid;
	}
	
	public Node setSavedAsPath(final String savedAsPath) {
		this.savedAsPath = savedAsPath;
		return this;
	}
	
	public String getSavedAsPath() {
		return this.savedAsPath;
	}
	
	/**
	 * Boxes state and looks it up in CAN_START_DOWNLOAD_STATES. For example, DOWNLOAD_FAILED_STATE
	 * (5) returns true and DOWNLOAD_WORKING_STATE (3) returns false.
	 */
	public boolean canStartDownload() {
		return CAN_START_DOWNLOAD_STATES.contains(this.state);
	}

	public long getDownloadTime() {
		return downloadTime;
	}

	public void setDownloadTime(long downloadTime) {
		this.downloadTime = downloadTime;
	}

	/**
	 * Server metadata for one node; every field is required in the JSON and read with
	 * getString/getLong, which throw JSONException when a key is absent.
	 */
	public static class NodeMetadata {
		public final long lastModified;
		public final String nodeId;
		public final long sourceLength;
		public final String sourceChecksum;
		public final String parentId;
		public final long sourceLastModified;
		public final String deviceGuid;
		
		public NodeMetadata(JSONObject obj, String deviceGuid) throws JSONException {
			this.nodeId = obj.getString("id");
			this.lastModified = obj.getLong("lastModified");
			this.parentId = obj.getString("parentId");
			this.sourceChecksum = obj.getString("sourceChecksum");
			this.sourceLastModified = obj.getLong("sourceLastModified");
			this.sourceLength = obj.getLong("sourceLength");
			this.deviceGuid = deviceGuid;
		}
		
		/**
		 * Uses the same buildUuid as Node, so a metadata record can be matched by uuid to the Node
		 * it updates.
		 */
		public String getUuid() {
			return Node.buildUuid(this.nodeId, this.deviceGuid);
		}
	}
}
