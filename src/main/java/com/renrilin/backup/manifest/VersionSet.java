package com.renrilin.backup.manifest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Keeps versions either as raw flattened bytes or as a sorted set. The set is built only when
 * first needed, so a VersionSet can be passed along without deserializing.
 */
public class VersionSet {

    private TreeSet<Version> versions;

    // stores the original version bytes, so we can transport them without deserialization
    // and build later
    private Object[] flattened;

    public VersionSet() {
        // Entry point to provide empty set.
    }

    /**
     * Explicitly built from a passed in object.
     * 
     * @param flattened
     */
    public VersionSet(final Object[] flattened) {
        this.flattened = flattened;
    }

    public synchronized void add(final Version version) {
        rebuild();
        versions.add(version);
        this.flattened = null;
    }

    public synchronized void addAll(final Collection<Version> versions) {
        rebuild();
        this.versions.addAll(versions);
        this.flattened = null;
    }

    /**
     * Returns an ordered list of {@link Version}s from the set.
     */
    public synchronized List<Version> getVersions() {
        rebuild();
        return new ArrayList<Version>(versions);
    }

    /**
     * Returns the last {@link Version} in the set's ordering, or null if the set is empty.
     */
    public synchronized Version getLastVersion() {
        rebuild();
        return versions.isEmpty() ? null : versions.last();
    }

    public synchronized Object[] toBytes() {
        if (this.flattened == null) {
            this.flattened = Version.toBytes(this.versions);
        }
        return this.flattened;
    }

    /**
     * Runs its body at most once. After it returns, versions is non-null, and it is empty when
     * there were no flattened bytes.
     */
    private synchronized void rebuild() {
        if (this.versions == null) {
            this.versions = new TreeSet<Version>();
            if (this.flattened != null) {
                Version.fromBytesToTarget(this.flattened, this.versions);
            }
        }
    }

}
