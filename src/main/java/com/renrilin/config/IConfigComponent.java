package com.renrilin.config;

import java.io.Serializable;

/**
 * A part of a configuration. ConfigXmlTransformer reads and writes its public ConfigItem, ConfigMap
 * and IConfigComponent fields.
 */
public interface IConfigComponent extends Serializable {
}
