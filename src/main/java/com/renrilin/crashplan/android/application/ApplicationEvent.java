/*
 * Events for the service being disabled or re-enabled by connectivity, network or power settings.
 */
package com.renrilin.crashplan.android.application;

public enum ApplicationEvent {
  SERVICE_DISABLED_NO_CONNECTION, SERVICE_DISABLED_NETWORK_SETTING, SERVICE_DISABLED_POWER_SETTING, SERVICE_ENABLED_NETWORK_SETTING, SERVICE_ENABLED_POWER_SETTING;

}
