/*
 * Removes a manifest directory, either permanently or by renaming it aside, but only when its
 * absolute path ends in a numeric component. The overloads reduce their arguments to one nullable
 * SoftDeleteCode: null means recursive delete, non-null means a rename to "path.code.timestamp".
 * Problems are logged rather than thrown, except when no free soft delete name is found.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Time;

import java.io.File;
import java.util.regex.Pattern;

public class ManifestRemoval {
	private static final Logger log = Logger.getLogger(ManifestRemoval.class.getName());
	
	// matches paths ending in a numeric directory, e.g. .../1209598326
	public static final Pattern VALID_ARCHIVE_SUFFIX = Pattern.compile("/\\d+?$");

	public static void removeManifest(String manifestPath, boolean softDelete, boolean logNonExistence) {
		removeManifest(manifestPath, softDelete ? SoftDeleteCode.DELETED : null, logNonExistence);
	}

	/**
	 * The code is used only when softDelete is true; softDelete true with a null code still ends
	 * in a permanent delete.
	 */
	public static void removeManifest(String manifestPath, boolean softDelete, SoftDeleteCode softDeleteCode, boolean logNonExistence) {
		SoftDeleteCode code = null;
		if (softDelete) {
			code = softDeleteCode;
		}
		removeManifest(manifestPath, code, logNonExistence);
	}

	public static void removeManifest(String manifestPath, SoftDeleteCode softDeleteCode, boolean logNonExistence) {
		File manifestDir = new File(manifestPath).getAbsoluteFile();
		// Separators are normalised first so a backslash path such as "C:\\backups\\123" can match
		// the slash-based pattern.
		if (!VALID_ARCHIVE_SUFFIX.matcher(FileUtility.fixSeparators(manifestDir.getAbsolutePath())).find()) { 
			log.warn("Could not remove computer backup directory. It doesn't match our path format: " + manifestDir);
		} else if (!manifestDir.exists()) {
			if (logNonExistence) {
				log.warn("Could not remove computer backup directory.  It doesn't exist: " + manifestDir);
			}
		} else if (softDeleteCode != null) {
			softDelete(manifestDir, softDeleteCode);
		} else {
			if (FileUtility.deleteAll(manifestDir)) {
				log.info("Deleted backup directory: " + manifestDir);
			} else {
				log.warn("Could not delete backup directory: " + manifestDir);
			}
		}
	}
	
	protected static void softDelete(File manifestDir, SoftDeleteCode softDeleteCode) {
		if (manifestDir.exists()) {
			int count=0;
			long startTs = Time.getNowInMillis();
			File softDeleteDir;
			// Each try adds one millisecond to the start time, e.g. ".DELETED.1000", then
			// ".DELETED.1001"; 100 names are checked for existence, and building the 101st throws.
			do {
				softDeleteDir = new File(manifestDir+ "." + softDeleteCode + "." + startTs);
				count++;
				startTs++;
				if (count > 100) {
					throw new RuntimeException("Failed to get a soft delete dir! count=" + count + ", manifestDir=" + manifestDir + ", softDeleteCode=" + softDeleteCode);
				}
			} while (softDeleteDir.exists());
			
			// The rename is attempted only after FileUtility.ensurePath reports success for the
			// target path.
			if (!FileUtility.ensurePath(softDeleteDir)) {
				log.warn("Cannot move backup directory.  Failed to ensure soft delete dir: " + softDeleteDir);
			} else if (manifestDir.renameTo(softDeleteDir)) {
				log.info("Moved files from " + manifestDir + " to " + softDeleteDir);
			} else {
				log.warn("Backup directory move failed. Attemped to move from " + manifestDir + " to " + softDeleteDir);
			}
		}
	}
	
	public static void main(String[] args) {
		// "testmanifest" resolves to an absolute path without a numeric last component, so this
		// run only logs the path-format warning.
		removeManifest("testmanifest", SoftDeleteCode.DELETED, false);
	}
}
