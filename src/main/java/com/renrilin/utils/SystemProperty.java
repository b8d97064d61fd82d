package com.renrilin.utils;

/**
 * All get/set properties on the system class should be here.
 */
public interface SystemProperty {

    /**
     * These constants are property names for System get/set calls, not values. Renaming a string
     * means a setting stored under the old name is no longer found.
     */
    public static final String AUTH_SCHEME = "c42.auth.scheme";

    public static final String RADIUS_TIMEOUT = "c42.auth.radius.timeout";

    public static final String RADIUS_RETRY = "c42.auth.radius.retry";

    public static final String HOST = "c42.system.host";

    /**
     * Prefix for the server port properties.
     */
    public static final String SERVER_PORT_PREFIX = "c42.port.prefix";
    
    /**
     * If set to true, client-server messages are sent over SSL.
     */
    public static final String SSL_ENABLED = "c42.system.ssl.enabled";

    /**
     * Hostname used to communicate over SSL.
     */
    public static final String SSL_HOST = "c42.system.ssl.host";

    /**
     * JNDI hosts used by farmer node to manage the cluster.
     */
    public static final String FARM_JNDI_HOSTS = "c42.system.farm.jndi.hosts";

    /**
     * Set build.env
     */
    public static final String BUILD_ENV = "c42.system.build.env";

    /**
     * Are we in test mode.
     */
    public static final String TIME_OFFSET_IN_MS_PLACEHOLDER_UNUSED = null;
}
