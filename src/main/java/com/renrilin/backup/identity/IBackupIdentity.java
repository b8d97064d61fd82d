package com.renrilin.backup.identity;

/**
 * Properties that are specific to backup-type (per-source) identities.
 */
public interface IBackupIdentity extends Identity {

    /**
     * Return the source guid for this identity.
     */
    Long getSourceGuid();

    /**
     * Return the parent guid.
     */
    @Override
    Long getParentGuid();

    /**
     * This is how much space is allotted for this account (source).
     */
    long getAllotted();

    /**
     * Set how much data can be backed up/stored.
     * 
     * @param allotted
     * @param isAllottedForAllRelated If true, indicates that traffic should be allotted for all related source guids as
     *            well. If set {@link #getAllotted()} will return the total amount of space allotted.
     */
    void setAllotted(long allotted, boolean isAllottedForAllRelated);

    /**
     * Returns true if {@link #getAllotted()} returns the total of allotted traffic.
     */
    boolean isAllottedForAllRelated();

    /**
     * Return true if this identity hosts sources.
     */
    boolean isTarget();

    /**
     * Return true if this source is a cpc.
     */
    boolean isCpc();

    /**
     * Return true if this is a source.
     */
    boolean isSource();

    /**
     * Return true if this is hosted.
     */
    boolean isHosted();

    /**
     * Path for the archive dir that will be loaded.
     */
    String getManifestPath();

    /**
     * Set archive dir that will be loaded.
     */
    void setManifestPath(String manifestPath);

    /**
     * Redeclared from Identity with the same contract: false when this identity is the parent
     * itself.
     */
    @Override
    boolean isChild();

}
