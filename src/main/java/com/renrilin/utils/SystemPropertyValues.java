/*
 * Lists the string values the build environment property is expected to hold, as constants for
 * comparing against a read value.
 */
package com.renrilin.utils;

/**
 * Known values of the system properties.
 */
public interface SystemPropertyValues {

    public static final String BUILD_ENV_DEV = "dev";

    public static final String BUILD_ENV_STG = "stg";

    public static final String BUILD_ENV_PRD = "prd";

    public static final String BUILD_ENV_BETA = "beta";

    public static final String BUILD_ENV_JUNIT = "junit";
}
