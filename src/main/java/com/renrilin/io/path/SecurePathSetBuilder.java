package com.renrilin.io.path;

/**
 * Builds the {@link SecurePathSet} sent to a destination from a backup set's {@link PathSet}.
 */
public class SecurePathSetBuilder {

	/** One secure path per path of the set: its compare path and whether it is selected. */
	public static SecurePathSet buildSecurePathSet(PathSet pathSet) {
		SecurePathSet securePathSet = new SecurePathSet();
		for (Path path : pathSet.getAllPaths()) {
			securePathSet.addSecurePath(new SecurePath(path.getComparePath(), path.isSelected()));
		}
		return securePathSet;
	}
}
