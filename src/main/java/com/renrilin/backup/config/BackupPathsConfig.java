/*
 * Holds one backup set's path selection as config items: the path set to back up, user exclude
 * patterns, and deprecated exclude and watch lists, each stored in XML through its pattern or
 * path-set transformer. BackupConfig.getPathSelectionRules combines pathSet and userExcludes with
 * the system-wide excludes. Equality, clearing and toString cover only lastModified, pathSet and
 * userExcludes.
 */
package com.renrilin.backup.config;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.io.path.PathSetXmlTransformer;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

public final class BackupPathsConfig implements IConfigComponent {
	private static final long serialVersionUID = 5277998237050161347L;

	// The last time the configuration was modified.
	@ConfigId("lastModified")
	public ConfigItem<Long> lastModified = new ConfigItem<Long>(new Long(1));

	@ConfigId("pathset")
	@XmlTransformer(PathSetXmlTransformer.class)
	public PathSetConfigItem pathSet = new PathSetConfigItem();

	@ConfigId("excludeUser")
	@XmlTransformer(PatternListXmlTransformer.class)
	public PatternListConfigItem userExcludes = new PatternListConfigItem();

	@ConfigId("visibleSystemExcludes")
	@XmlTransformer(PatternListXmlTransformer.class)
	@Deprecated
	public PatternListConfigItem visibleSystemExcludes = new PatternListConfigItem();

	/**
	 * Shares the id "excludeSystem" with BackupConfig.systemExcludes, but getPathSelectionRules
	 * reads the BackupConfig copy, not this one.
	 */
	@ConfigId("excludeSystem")
	@XmlTransformer(PatternListXmlTransformer.class)
	@Deprecated
	public PatternListConfigItem systemExcludes = new PatternListConfigItem();

	/**
	 * A user defined set of path patterns to watch manually (without watchers).
	 * These will be scanned individually. This happens outside of a full scan.
	 */
	@ConfigId("manualFileWatchPatterns")
	@XmlTransformer(PatternListXmlTransformer.class)
	@Deprecated
	public PatternListConfigItem manualFileWatchPatterns = new PatternListConfigItem();

	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj instanceof BackupPathsConfig) {
			BackupPathsConfig p = (BackupPathsConfig) obj;
			// The deprecated lists take no part, so two configs that differ only in them compare
			// equal.
			equal = (lastModified.equals(p.lastModified)) && (pathSet.equals(p.pathSet))
					&& (userExcludes.equals(p.userExcludes));
		} else {
			equal = super.equals(obj);
		}
		return equal;
	}

	/**
	 * Resets only the active selection; lastModified keeps its value, so callers that need a new
	 * change stamp also call setLastModifiedToNow.
	 */
	public void clear() {
		userExcludes.clear();
		pathSet.clear();
	}

	public void setLastModifiedToNow() {
		// A wall-clock millisecond value replaces the default of 1, so a stamped config never
		// equals an untouched one.
		lastModified.setValue(new Long(System.currentTimeMillis()));
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("BackupPathsConfig[");
		sb.append("lastModified = " + lastModified);
		sb.append(", pathset = " + pathSet);
		sb.append(", userExcludes = " + userExcludes);
		sb.append("]");
		return sb.toString();
	}

	public interface Events {
		public static class PathSetModifiedEvent extends AConfigItemModifiedEvent {}

		public static class UserExcludesModifiedEvent extends AConfigItemModifiedEvent {}
	}
}
