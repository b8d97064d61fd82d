/*
 * Base for configuration objects that fill themselves from XML and write themselves out as XML,
 * with JSON support built on the XML path. Reading goes through XmlTool with a
 * ConfigXmlTransformer built from the given ConfigProperties, and then runs the fromXmlPost hook
 * when the properties ask for it. Writing runs toXmlPre first. JSON is converted to and from XML
 * with XMLSerializer, so toJSON goes config to XML string to JSON and fromJSON goes JSON to XML
 * string to fromXml.
 */
package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.utils.UniqueId;
import com.renrilin.xml.XmlTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.xml.XMLSerializer;

/**
 * <p>
 * This config provides subclass implementers with the logger, xml and json implementations.
 */
public abstract class AConfig implements IConfigComponent {
    private static final long serialVersionUID = 3652769562330393692L;
    private static final Logger log = Logger.getLogger(AConfig.class.getName());

    /** 
     * Id used for logging; a unique id is generated when none is given.
     */
    private final String logId;

    /**
     * A null id is replaced by a generated one, so getLogId never returns null.
     */
    public AConfig(String logId) {
        if (logId != null) {
            this.logId = logId;
        } else {
            this.logId = "uniqueId=" + UniqueId.generateId();
        }
    }

    public String getLogId() {
        return logId;
    }

    public void fromXml(File xmlFile, ConfigProperties properties) throws Exception {
        XmlTool.fromXml(xmlFile, this, new ConfigXmlTransformer(properties));
        // fromXmlPost runs only after the whole document has been read, and only when the
        // properties enable it.
        if (properties.isApplyPost()) {
            fromXmlPost();
        }
    }

    public void fromXml(InputStream in, ConfigProperties properties) throws Exception {
        XmlTool.fromXml(in, this, new ConfigXmlTransformer(properties));
        if (properties.isApplyPost()) {
            fromXmlPost();
        }
    }

    public void fromXml(String xml) throws Exception {
        fromXml(xml, new ConfigProperties());
    }

    public void fromXml(String xml, ConfigProperties properties) throws Exception {
        // Strings are encoded as UTF-8 bytes, matching the UTF-8 decoding in toXmlString.
        ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        fromXml(in, properties);
    }

    public void toXml(File configXmlFile, ConfigProperties properties) throws Exception {
        // toXmlPre runs before every serialization, from each toXml overload and so also from
        // toXmlString, toJSON and log.
        toXmlPre();
        XmlTool.toXml(configXmlFile, this, new ConfigXmlTransformer(properties), properties.isFormat());
    }

    public void toXml(OutputStream out, ConfigProperties properties) throws Exception {
        toXmlPre();
        XmlTool.toXml(out, this, new ConfigXmlTransformer(properties), properties.isFormat());
    }

    public String toXmlString() throws Exception {
        return toXmlString(new ConfigProperties());
    }

    public String toXmlString(ConfigProperties properties) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        toXml(out, properties);
        return out.toString("UTF-8");
    }

    public static String toXmlString(Map jsonMap) {
        JSON json = JSONObject.fromObject(jsonMap);
        return toXmlString(json);
    }

    public static String toXmlString(JSON json) {
        XMLSerializer xmlSerializer = new XMLSerializer();
        // Both type-hint settings are off here and in the reading serializer, so both conversions
        // use the same form.
        xmlSerializer.setTypeHintsCompatibility(false);
        xmlSerializer.setTypeHintsEnabled(false);

        // javascript and xml both use utf-8 as default encoding
        String xml = xmlSerializer.write(json, "UTF-8");
        return xml;
    }

    public JSON toJSON() throws Exception {
        return toJSON(new ConfigProperties());
    }

    public JSON toJSON(ConfigProperties properties) throws Exception {
        return toJSON(toXmlString(properties));
    }

    private static JSON toJSON(String xml) {
        XMLSerializer xmlSerializer = new XMLSerializer();
        xmlSerializer.setTypeHintsCompatibility(false);
        xmlSerializer.setTypeHintsEnabled(false);

        JSON json = xmlSerializer.read(xml);
        return json;
    }

    /** Sets up this from the json. */
    public void fromJSON(JSON json) throws Exception {
        fromJSON(json, new ConfigProperties());
    }

    /** Sets up this from the json using the specified ConfigProperties. */
    public void fromJSON(JSON json, ConfigProperties properties) throws Exception {
        // JSON reaches the config only as XML text, so it goes through the same transformer and
        // post hook as any XML.
        String xml = toXmlString(json);

        properties.setStrict(false); // parse the json-derived xml non-strictly
        // The caller's properties object keeps strict set to false after this call.
        fromXml(xml, properties);
    }

    public void log(ConfigProperties properties) {
        // Errors are logged, not thrown, so logging cannot break the caller.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            toXml(out, properties);
            log.info("CONFIG XML:\n" + out);
        } catch (Exception e) {
            log.warn("Exception logging AConfig xml! " + e, e);
        }
    }

    /**
     * <p>
     * Logs itself.
     */
    public void log() {
        log(new ConfigProperties());
    }

    /**
     * Hook called by fromXml after parsing, when the properties enable post processing.
     */
    public abstract void fromXmlPost();

    public abstract void fromXmlPostDefault();

    protected abstract String getConfigId();

    public abstract long getVersion();

    public abstract void setVersion(long version);

    /**
     * Hook called before each conversion to XML.
     */
    public abstract void toXmlPre();
}
