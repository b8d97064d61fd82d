/*
 * Holds file versions either as a sorted set or as the flattened byte arrays from
 * FileVersion.toBytes, converting between them lazily. rebuild turns the flattened form into the
 * set on first use, and any add drops the cached flattened form so that toBytes flattens again.
 */
package com.renrilin.backup.manifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

public class FileVersionSet {

    private TreeSet<FileVersion> fileVersions;

    /**
     * Cache of toBytes or the input given to the constructor; set to null by every add.
     */
    private Object[] flattened;

    public FileVersionSet() {

    }

    public FileVersionSet(Object[] flattened) {
        this.flattened = flattened;
    }

    public synchronized void add(FileVersion fileVersion) {
        rebuild();
        fileVersions.add(fileVersion);
        flattened = null;
    }

    public synchronized void add(FileVersionSet fileVersionSet) {
        addAll(fileVersionSet.getFileVersions());
    }

    public synchronized void addAll(Collection<FileVersion> fileVersions) {
        rebuild();
        this.fileVersions.addAll(fileVersions);
        flattened = null;
    }

    public synchronized List<FileVersion> getFileVersions() {
        rebuild();
        // Returns a copy, so changes to the list do not reach this set.
        return new ArrayList<FileVersion>(fileVersions);
    }

    public synchronized int size() {
        rebuild();
        return fileVersions.size();
    }

    /**
     * Once set, the flattened form is cached and returned as is until versions are added.
     */
    public synchronized Object[] toBytes() {
        // Before any add or read, fileVersions may still be null; with no flattened form either,
        // FileVersion.toBytes gives an empty array.
        if (flattened == null) {
            flattened = FileVersion.toBytes(fileVersions);
        }
        return flattened;
    }

    private synchronized void rebuild() {
        // Runs only once; later calls keep the existing set.
        if (fileVersions == null) {
            if (flattened != null) {
                fileVersions = FileVersion.fromBytes(flattened);
            } else {
                fileVersions = new TreeSet<FileVersion>();
            }
        }
    }

}
