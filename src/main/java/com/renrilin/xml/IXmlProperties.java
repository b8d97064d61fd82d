package com.renrilin.xml;

/**
 * Options handed to an IXmlTransformerWithProperties; each transformer reads the kinds it knows
 * (e.g. ConfigProperties).
 */
public interface IXmlProperties {
}
