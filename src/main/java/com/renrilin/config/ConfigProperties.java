/*
 * Carries a set of boolean switches through the IXmlProperties interface; each setter returns the
 * same instance, so calls can be chained, e.g. new
 * ConfigProperties().setStrict(false).setFormat(false).
 */
package com.renrilin.config;

import com.renrilin.xml.IXmlProperties;

/**
 * The fields are plain unsynchronized booleans, so a change made on one thread has no visibility
 * guarantee for another thread reading the same instance.
 */
public class ConfigProperties implements IXmlProperties {
	/**
	 * format and strict start true and every other flag in this declaration starts false;
	 * applyPost below also starts true.
	 */
	private boolean systemProperties, publishMode, preservePublish, applyingDefaults, clientOnly, enforceLocked, format = true,
			strict = true, publishDefaults;
	private boolean applyPost = true;

	public boolean isSystemProperties() {
		return systemProperties;
	}

	public ConfigProperties setSystemProperties(boolean systemProperties) {
		this.systemProperties = systemProperties;
		return this;
	}

	public boolean isPublishMode() {
		return publishMode;
	}

	public ConfigProperties setPublishMode(boolean publishMode) {
		this.publishMode = publishMode;
		return this;
	}

	public boolean isApplyingDefaults() {
		return applyingDefaults;
	}

	public ConfigProperties setApplyingDefaults(boolean applyingDefaults) {
		this.applyingDefaults = applyingDefaults;
		return this;
	}

	public boolean isClientOnly() {
		return clientOnly;
	}

	public ConfigProperties setClientOnly(boolean clientOnly) {
		this.clientOnly = clientOnly;
		return this;
	}

	public boolean isFormat() {
		return format;
	}

	public ConfigProperties setFormat(boolean format) {
		this.format = format;
		return this;
	}

	public ConfigProperties setEnforceLocked(boolean enforceLocked) {
		this.enforceLocked = enforceLocked;
		return this;
	}

	public boolean isEnforceLocked() {
		return enforceLocked;
	}

	public ConfigProperties setStrict(boolean strict) {
		this.strict = strict;
		return this;
	}

	public boolean isStrict() {
		return strict;
	}

	public boolean isPreservePublish() {
		return preservePublish;
	}

	public ConfigProperties setPreservePublish(boolean preservePublish) {
		this.preservePublish = preservePublish;
		return this;
	}

	public boolean isPublishDefaults() {
		return publishDefaults;
	}

	/**
	 * This setter writes the publishDefaults field, which isPublishDefaults reads back.
	 */
	public ConfigProperties setLockedPolicies(boolean publishDefaults) {
		this.publishDefaults = publishDefaults;
		return this;
	}

	public boolean isApplyPost() {
		return applyPost;
	}

	public ConfigProperties setApplyPost(boolean applyPost) {
		this.applyPost = applyPost;
		return this;
	}

	@Override
	public String toString() {
		// Builds a one-line list of name=value pairs in field order, e.g. ConfigProperties[
		// systemProperties=false, publishMode=false, ... applyPost=true ].
		StringBuilder buffer = new StringBuilder();
		buffer.append("ConfigProperties[ ");
		buffer.append("systemProperties=").append(systemProperties);
		buffer.append(", publishMode=").append(publishMode);
		buffer.append(", preservePublish=").append(preservePublish);
		buffer.append(", applyingDefaults=").append(applyingDefaults);
		buffer.append(", clientOnly=").append(clientOnly);
		buffer.append(", enforceLocked=").append(enforceLocked);
		buffer.append(", format=").append(format);
		buffer.append(", strict=").append(strict);
		buffer.append(", applyPost=").append(applyPost);
		buffer.append(" ]");
		return buffer.toString();
	}
}
