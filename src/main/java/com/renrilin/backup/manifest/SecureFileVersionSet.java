package com.renrilin.backup.manifest;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * A container to hold encrypted versions discovered from an encrypted manifest.
 * Think of a SecureFileVersion as being a concretion of FileVersion, rather than
 * an extension. A SecureFileVersion is and encryption aware FileVersion object.
 * This differs from FileVersionSet in that it can hold serialized (via toBytes
 * and fromBytes) versions.
 * 
 */
public class SecureFileVersionSet
{
	/**
	 * Built lazily from flattened by rebuild; stays null until first use.
	 */
	private TreeSet<SecureFileVersion> fileVersions;
	
	/**
	 * Serialized form from the constructor or from the latest toBytes call.
	 */
	private Object[] flattened;


	public SecureFileVersionSet()
	{
		super();
	}


	/**
	 * Constructor called internally to construct the instance from persitence.
	 * 
	 * @param flattened
	 *            the flattened data as returned from toBytes().
	 */
	public SecureFileVersionSet(Object[] flattened)
	{
		super();
		// Parsing is deferred until the versions are first needed.
		this.flattened = flattened;		
	}


	/**
	 * Returns the FileVersion representation of this SecureFileVersionSet with
	 * raw source paths.
	 * 
	 * @param cipher
	 *            The payload cipher that will be used to decrypt the payload
	 * @return the new set.
	 */
	public FileVersionSet toFileVersionSet(ICipherPair cipher)
			throws CryptoException
	{
		FileVersionSet set = new FileVersionSet();
		// Works on a copy, so the loop does not hold this set's lock.
		List<SecureFileVersion> entries = getFileVersions();

		for (SecureFileVersion entry : entries)
		{
			set.add(entry.toFileVersion(cipher));
		}

		return set;
	}


	/**
	 * Adds a file version to this set
	 * 
	 * @param fileVersion the file version to add.
	 */	
	public synchronized void add(SecureFileVersion fileVersion)
	{
		rebuild();
		this.fileVersions.add(fileVersion);
		flattened = null;
	}

	
	/**
	 * Adds the contents of fileVersionSet to this set
	 * 
	 * @param fileVersionSet the SecureFileVersionSet to add.
	 */
	public synchronized void add(SecureFileVersionSet fileVersionSet)
	{
		addAll(fileVersionSet.getFileVersions());
	}

	
	/**
	 * Adds the contents of fileVersions to this set.
	 * 
	 * @param fileVersions the FileVersions to add.
	 */
	public synchronized void addAll(Collection<SecureFileVersion> fileVersions)
	{
		rebuild();
		this.fileVersions.addAll(fileVersions);
		flattened = null;
	}


	/**
	 * @return the SecureFileVersions whose backup file has a secured source 
	 * path, each of which may also be in a secure format.
	 */
	public synchronized List<SecureFileVersion> getFileVersions()
	{
		rebuild();
		// Returns a copy; changing the list does not change the set.
		return new ArrayList<SecureFileVersion>(fileVersions);
	}


	public synchronized int size()
	{
		rebuild();
		return fileVersions.size();
	}

	
	/**
	 * Returns the SERIALIZED, flattened set.
	 * 
	 * @return the SERIALIZED, flattened set.
	 */
	public synchronized Object[] toBytes()
	{
		// With neither form present, this yields an empty array. Once computed, the flat form is
		// returned as is on later calls until versions are added.
		if (flattened == null)
			flattened = SecureFileVersion.toBytes(fileVersions);
		return flattened;
	}

		
	/**
	 * Rebuilds file versions from the flat representation on first use, or
	 * starts an empty set if there is none.
	 */
	private synchronized void rebuild()
	{
		// Builds the set once; later calls keep the existing set.
		if (fileVersions == null)
		{
			if (flattened != null)
			{
				fileVersions = SecureFileVersion.fromBytes(flattened);
			}
			else
			{
				fileVersions = new TreeSet<SecureFileVersion>();
			}
		}
	}
}
