package com.renrilin.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a config item to a system property; the property is set from the value when system properties are enabled (ConfigProperties.isSystemProperties).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigSystem {

	/**
	 * Name of the system property.
	 */
	String value();
}
