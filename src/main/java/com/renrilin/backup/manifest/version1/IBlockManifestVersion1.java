package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.IBlockManifest;

/**
 * Marks the block manifests of the version 1 archive format.
 */
public interface IBlockManifestVersion1 extends IBlockManifest {
}
