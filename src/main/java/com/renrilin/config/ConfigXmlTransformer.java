package com.renrilin.config;

import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.annotation.ConfigSystem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ConfigXmlTransformer implements IXmlTransformer {

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // fields & constructors
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private static final Logger log = Logger.getLogger(ConfigXmlTransformer.class.getName());

    /**
     * Its flags are read on every call, so changes take effect on the next transform.
     */
    private final ConfigProperties configProperties;

    public ConfigXmlTransformer(ConfigProperties configProperties) {
        this.configProperties = configProperties;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // IXmlTransformer methods
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Object fromXml(Object object, Node node) throws Exception {
        // The node must be the whole Document, not an element.
        AConfig config = (AConfig)object;
        Element iEle = ((Document)node).getDocumentElement();
        // The version comes from the root element before any field is read.
        config.setVersion(XmlTool.getLong(iEle, Xml.VERSION));
        fromXml(config, iEle, false);
        return object;
    }

    @Override
    public void toXml(Object object, Document doc, Node node) throws Exception {
        // The root is always added to doc itself; the node argument is not used.
        Element iEle = (Element)XmlTool.add(doc, doc, Xml.CONFIG);
        if (object instanceof AConfig) {
            AConfig config = (AConfig)object;
            XmlTool.set(iEle, Xml.ID, config.getConfigId());
            XmlTool.setLong(iEle, Xml.VERSION, config.getVersion());
            // Records the time of writing, not the time of the last change.
            XmlTool.setDate(iEle, Xml.MODIFIED, new Date());
        }
        // The object must be an IConfigComponent even when it is not an AConfig.
        toXml((IConfigComponent)object, doc, iEle);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // ConfigComponent toXml methods
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private void toXml(IConfigComponent comp, Document doc, Element parent) throws Exception {
        // getFields returns only public fields, inherited ones included; only public fields take
        // part.
        Field[] fields = comp.getClass().getFields();
        for (Field f : fields) {
            Deprecated deprecated = f.getAnnotation(Deprecated.class);
            // Deprecated fields are never written, but fromXml still reads them.
            if (isValid(f) && deprecated == null) {
                Class<ConfigItem> configItemClass = ConfigItem.class;
                Class<?> fieldType = f.getType();
                // ConfigItem is tested first, so a ConfigItem field never reaches the later
                // branches.
                if (configItemClass.isAssignableFrom(fieldType)) {
                    toXmlConfigItem(comp, f, doc, parent);
                }
                else if (IConfigComponent.class.isAssignableFrom(fieldType)) {
                    toXmlConfigComponent(comp, f, doc, parent);
                }
                else if (ConfigMap.class.isAssignableFrom(fieldType)) {
                    toXmlConfigMap(comp, f, doc, parent);
                }
            }
        }
    }

    private void toXmlConfigComponent(IConfigComponent comp, Field f, Document doc, Element parent) throws Exception {
        IConfigComponent childComp = (IConfigComponent)f.get(comp);
        String id = getConfigId(f);
        if (id != null) {
            Element e = XmlTool.create(doc, id);
            toXml(childComp, doc, e);
            XmlTool.append(parent, e);
        } else {
            log.warn(msg("toXml: ConfigId MISSING for component!", comp, f));
        }
    }

    private void toXmlConfigMap(IConfigComponent comp, Field f, Document doc, Element parent) throws Exception {
        ConfigCollectionId annotation = f.getAnnotation(ConfigCollectionId.class);
        // A map field without ConfigCollectionId is skipped without a warning.
        if (annotation != null) {
            String id = annotation.id();
            Element e = XmlTool.create(doc, id);
            @SuppressWarnings("unchecked")
            ConfigMap<Object, AConfigMapComponent<Object>> map = (ConfigMap)f.get(comp);
            // Only true flags are written, so a missing attribute must read as false.
            toXmlAConfigItemAttributes(map, e);
            if (map.isCleared()) {
                setCleared(e, true);
            }
            List<AConfigMapComponent<Object>> copy = map.values();
            for (AConfigMapComponent<Object> childComp : copy) {
                // Every entry uses the same child tag from the annotation.
                String childId = annotation.childId();
                Element child = XmlTool.create(doc, childId);
                toXmlAConfigMapComponentAttributes(childComp, child);
                toXml(childComp, doc, child);
                XmlTool.append(e, child);
            }
            XmlTool.append(parent, e);
        }
    }

    private void toXmlConfigItem(IConfigComponent comp, Field f, Document doc, Element parent) throws Exception {
        String id = getConfigId(f);
        if (id != null) {
            Element e = XmlTool.create(doc, id);
            ConfigItem<?> configItem = (ConfigItem)f.get(comp);
            toXmlAConfigItemAttributes(configItem, e);

            Serializable value = configItem.getValue();
            if (value != null) {
                if (XmlTool.hasCustomTransformer(f)) {
                    XmlTool.transformFieldToXml(doc, f, e, value, configProperties);
                }
                else {
                    String text = value.toString();
                    // toString would not round-trip; fromDateXml expects this format.
                    if (value instanceof Date) {
                        text = XmlTool.toDateXml((Date)value);
                    }
                    e.setTextContent(text);
                }

                // set any system property mapped to this field
                setSystemProperty(f, value);
            }
            else {
                // Written as an explicit nil, so reading clears the value instead of keeping the
                // old one.
                XmlTool.setNull(e);
            }
            XmlTool.append(parent, e);
        }
        else {
            log.warn(msg("toXml: ConfigId MISSING for config item!", comp, f));
        }
    }

    private void toXmlAConfigItemAttributes(AConfigItem configItem, Element e) {
        if (configItem.isLocked()) {
            setLocked(e, configItem.isLocked());
        }
        if (configItem.isPublish()) {
            setPublish(e, configItem.isPublish());
        }
    }

    private void toXmlAConfigMapComponentAttributes(AConfigMapComponent mapEntry, Element e) {
        XmlTool.set(e, Xml.ID, mapEntry.getId().toString());
        if (mapEntry.isLocked()) {
            setLocked(e, true);
        }
        if (mapEntry.isPublish()) {
            setPublish(e, true);
        }
        if (mapEntry.isRemoved()) {
            setRemoved(e, true);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // ConfigComponent fromXml methods
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private void fromXml(IConfigComponent comp, Element parent, boolean forcePublish) throws Exception {
        Field[] fields = comp.getClass().getFields();
        for (Field f : fields) {
            if (isValid(f)) {
                Class<AConfigItem> aConfigItemClass = AConfigItem.class;
                Class<?> fieldType = f.getType();
                // AConfigItem covers both ConfigItem and ConfigMap, so maps are read through
                // fromXmlAConfigItem. Deprecated fields are still read here, though they are never
                // written.
                if (aConfigItemClass.isAssignableFrom(fieldType)) {
                    fromXmlAConfigItem(comp, f, parent, forcePublish);
                }
                else if (IConfigComponent.class.isAssignableFrom(fieldType)) {
                    fromXmlConfigComponent(comp, f, parent, forcePublish);
                }
            }
        }
    }

    private void fromXmlAConfigItem(IConfigComponent comp, Field f, Element parent, boolean forcePublish)
            throws Exception {
        // get the xml element that contains the data for this component
        Element ciElement = getElement(comp, f, parent);
        // A missing element leaves the current value and lock state as they are.
        if (ciElement == null) {
            if (log.isTraceEnabled()) {
                log.trace(msg("fromXml: Element not found.", comp, f));
            }
            return;
        }

        AConfigItem configItem = (AConfigItem)f.get(comp);
        boolean originalLocked = configItem.isLocked();
        Class<ConfigItem> configItemClass = ConfigItem.class;
        Class<?> fieldType = f.getType();
        boolean isConfigItem = configItemClass.isAssignableFrom(fieldType);

        // by default, set the locked state to whatever is in the xml.
        boolean elementLocked = isLocked(ciElement);
        // A locked element counts as published when publishing defaults. Example: locked="true"
        // with no publish attribute is treated as published.
        boolean elementPublished = forcePublish || isPublished(ciElement) || (configProperties.isPublishDefaults()
                && elementLocked);

        // sanity check: should we consume this element?
        // by default, this is true, but if any condition occurs where the data should not be consumed,
        // then set this to false.
        boolean okToSet = true;

        // by default, the lock state can be changed from whatever it was, but if any condition occurs where the lock
        // state shouldn't change, then immediately set this to false.
        boolean okToChangeLocked = true;

        // sanity check: is enforceLocked in effect?
        if (configProperties.isEnforceLocked() && !configProperties.isPublishMode()) {
            // if the current value is locked, then ignore the consumption of the value,
            // but still reset the lock state afterwards.
            if (originalLocked) {
                if (log.isTraceEnabled()) {
                    log.trace(msg("fromXml: Locked Xml Element ignored: " + configItem, comp, f));
                }
                okToSet = false;
            }
        }

        // Sanity check: are we in publish mode, and is this xml element published?
        if (configProperties.isPublishMode() && !elementPublished) {
            // If the value is coming from a publish-only channel update,
            // then ignore the value of the Xml Element...
            if (configItemClass.isAssignableFrom(fieldType)) {
                if (log.isTraceEnabled()) {
                    log.trace(msg("fromXml: Xml Element is NOT marked publish during publish only mode: " + configItem,
                                  comp, f));
                }
                // ...but when publishing defaults, still apply the element's lock state
                if (configProperties.isPublishDefaults()) {
                    // okToChangeLocked is still true at this point, so this always applies the
                    // element's lock.
                    configItem.setLocked(okToChangeLocked ? elementLocked : originalLocked);
                }
                okToSet = false;
            }
            // otherwise, this is a config map or config component, and the lock state should not change.
            else {
                // Maps are still consumed here, because their children apply their own publish
                // rules; only the map's lock is kept.
                okToChangeLocked = false;
            }
        }

        // Sanity check: are we applying defaults,
        // and do we have the explicit intent to ignore the application of the Xml Element if this is the case?
        if (configProperties.isApplyingDefaults() && f.isAnnotationPresent(ConfigIgnoreDefaults.class)) {
            if (log.isTraceEnabled()) {
                log.trace(msg("fromXml: Xml Element is ignored when applying defaults: " + configItem, comp, f));
            }
            okToSet = false;
        }

        // Sanity check: are we parsing the server side xml AND do we have client-side only properties?
        // If so, then ignore the apply of the xml element.
        if (configProperties.isClientOnly() && f.isAnnotationPresent(ConfigClientOnly.class)) {
            if (log.isTraceEnabled()) {
                log.trace(msg("fromXml: Client-side only Xml Element is ignored when applying server xml: "
                    + configItem, comp, f));
            }
            okToSet = false;
        }

        // Any one veto skips the element. The order of the checks above only affects which trace
        // messages appear.
        if (!okToSet) {
            if (log.isTraceEnabled()) {
                log.trace(msg("fromXml: The value not ok to set. - okToSet=" + okToSet, comp, f));
            }
            return;
        }

        // consume the element...
        try {
            // Unlocked while the value is applied. The finally block always relocks, even when the
            // apply throws.
            configItem.setLocked(false);
            // Publish is only ever set to true here, never cleared.
            if (elementPublished && configProperties.isPreservePublish()) {
                configItem.setPublish(true);
            }

            if (isConfigItem) {
                fromXmlConfigItem(ciElement, comp, f, parent);
            }
            else if (ConfigMap.class.isAssignableFrom(fieldType)) {
                fromXmlConfigMap(ciElement, comp, f, parent, forcePublish);
            }
        }
        finally {
            // this finally block *may* restore the lock state of the component before the final application
            if (!okToChangeLocked) {
                elementLocked = originalLocked;
            }
            // The element's lock replaces the original unless a rule above vetoed lock changes.
            configItem.setLocked(elementLocked);
        }
    }

    private void fromXmlConfigItem(Element ciElement, IConfigComponent comp, Field f, Element parent) throws Exception {

        ConfigItem configItem = (ConfigItem)f.get(comp);

        // An explicit nil clears the value; a missing value or an unparseable one keeps it.
        if (XmlTool.isNull(ciElement)) {
            if (log.isTraceEnabled()) {
                log.trace(msg("fromXml: value is nil.", comp, f));
            }
            // an explicit nil in the xml overrides any existing value.
            configItem.setValue(null);
        }
        else {
            // a custom transformer handles the value itself, so no type lookup is needed
            if (XmlTool.hasCustomTransformer(f)) {
                Serializable value = (Serializable)XmlTool.transformFieldFromXml(f,
                                                                                 ciElement,
                                                                                 configItem.getValue(),
                                                                                 configProperties);
                // A null from the custom transformer keeps the existing value, unlike an explicit
                // nil.
                if (value != null) {
                    configItem.setValue(value);
                }
            }
            else {
                // Takes the first type argument, e.g. ConfigItem<Integer> gives Integer. A raw
                // field type gives null.
                Class<?> type = getParameterizedType(f);
                if (type != null) {
                    String text = ciElement.getTextContent();
                    Serializable value = (Serializable)getTypedValue(type, text);

                    if (value != null) {
                        configItem.setValue(value);

                        // set any system property mapped to this field
                        setSystemProperty(f, value);
                    }
                    else if (log.isTraceEnabled()) {
                        log.trace(msg("fromXml: No value for type=" + type, comp, f));
                    }
                }
                else {
                    log.warn(msg("fromXml: Unable to get parameterized type.", comp, f));
                }
            }
        }
    }

    private void fromXmlConfigComponent(IConfigComponent comp, Field f, Element parent, boolean forcePublish)
            throws Exception {
        IConfigComponent childComp = (IConfigComponent)f.get(comp);
        String id = getConfigId(f);
        if (id != null) {
            Element e = XmlTool.getElement(parent, id);
            if (e != null) {
                fromXml(childComp, e, forcePublish);
            }
            else if (log.isTraceEnabled()) {
                log.trace(msg("fromXml: child component NOT FOUND. id=" + id, comp, f));
            }
        }
        else {
            log.warn(msg("fromXml: ConfigId MISSING for component!", comp, f));
        }
    }

    /**
     * Uses the children named tagName, or every child when there are none. When not strict and the
     * first child with element children has no id, its first element grandchild decides the
     * result. If that grandchild has an id, the child's own children become the list. Example:
     * items/wrapper/item id=1 yields the item elements.
     */
    public static XmlTool.ElementList getMapChildElements(Element e, String tagName, boolean strict) {

        // if tagName is defined in xml, use those elements,
        // else use all children; when not strict, make sure they have an "id" specified.

        XmlTool.ElementList list = XmlTool.getElements(e, tagName);
        if (list == null || list.size() <= 0) {
            list = new XmlTool.ElementList(e.getChildNodes());
        }

        if (!strict) { // fall back to the grandchildren if they carry the ids
            for (Element childElem : list) {
                String idString = XmlTool.get(childElem, Xml.ID);
                if (LangUtils.hasValue(idString)) {
                    return list;
                }
                NodeList nl = childElem.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        if (LangUtils.hasValue(XmlTool.get((Element)n, Xml.ID))) {
                            list = new XmlTool.ElementList(nl);
                        }
                        else {
                            log.warn("getMapChildElements() Couldn't find children for " + tagName);
                        }
                        return list;
                    }
                }
            }

        }

        return list;

    }

    @SuppressWarnings("unchecked")
    private void fromXmlConfigMap(Element e, IConfigComponent comp, Field f, Element parent, boolean forcePublish)
            throws Exception {
        ConfigCollectionId annotation = f.getAnnotation(ConfigCollectionId.class);
        if (annotation != null) {
            // get the map set from the comp.
            ConfigMap<Object, AConfigMapComponent<Object>> map =
                    (ConfigMap<Object, AConfigMapComponent<Object>>)f.get(comp);

            // know whether the element of the map is published - used for the map items if they
            // are explicitly listed in the "items" of publish or if they don't have publish and the
            // default values of the map do and the map is locked.
            boolean mapElementLocked = isLocked(e);
            boolean mapElementPublished = isPublished(e);
            mapElementPublished |= (configProperties.isPublishDefaults() && mapElementLocked);

            // apply any clearing of the map...
            if (isCleared(e)) {
                // Clearing is only ever switched on from the xml, never reset.
                map.setCleared(true);
            }

            // track changes
            boolean changed = false;

            // loop through the xml children and sync the map
            Set xmlIds = new HashSet();
            String childId = annotation.childId();
            boolean publishMode = configProperties.isPublishMode();
            boolean strict = configProperties.isStrict();
            for (Element childElem : getMapChildElements(e, childId, strict)) {

                try {
                    String idString = XmlTool.get(childElem, Xml.ID);

                    // Without an id attribute, the text of the child element named by
                    // alternativeItemId becomes the id.
                    if (!LangUtils.hasValue(idString)) {
                        String alternativeItemId = annotation.alternativeItemId();
                        if (LangUtils.hasValue(alternativeItemId)) {
                            try {
                                @SuppressWarnings("deprecation")
                                Element element = XmlTool.getElement(childElem, alternativeItemId);
                                if (element != null) {
                                    idString = element.getTextContent();
                                }
                                else {
                                    idString = null;
                                }
                            }
                            catch (Exception ex) {
                                DebugException d = new DebugException("Exception getting alternative item id! alternativeItemId="
                                    + alternativeItemId + ", childElem=" + childElem + ", " + ex, ex);
                                log.warn(d.getMessage(), d);
                            }
                        }
                        if (!LangUtils.hasValue(idString)) {
                            log.warn("fromXml: Map of config components has an item with an invalid id=" + idString
                                + ", childElem=" + childElem);
                            continue; // move to the next childElem
                        }
                    }

                    // The id is converted to the map's key type. An id that is unparseable or of
                    // an unsupported type makes this child be skipped.
                    Object itemId = getTypedValue(map.getKeyType(), idString);
                    if (itemId == null) {
                        log.warn("fromXml: Map of config components has an item with an invalid id=" + idString
                            + ", type=" + map.getKeyType());
                        continue; // move to the next childElem
                    }

                    // know whether the entries are locked or published in the xml
                    boolean elementLocked = isLocked(childElem);
                    boolean elementPublished = forcePublish || isPublished(childElem);
                    boolean elementRemoved = isRemoved(childElem);

                    // sanity check: does the element want to change the state of the component, or not?
                    boolean okToChange = true;
                    elementPublished |= (configProperties.isPublishDefaults() && elementLocked);
                    if (publishMode && !elementPublished) { // follow rules of publishMode
                        okToChange = false;
                    }

                    // track that this item was found in the xml.
                    xmlIds.add(itemId);

                    // get the existing item from the map, if any
                    AConfigMapComponent<Object> existingItem = map.get(itemId);

                    if (existingItem != null) {
                        // we found the item...

                        // Special case: remove the item because of a remove config update.
                        if (publishMode && okToChange && elementRemoved) {
                            changed |= map.removeFromXml(existingItem.getId());
                            continue; // no further application to be done
                        }

                        boolean originalLocked = existingItem.isLocked();
                        try {
                            existingItem.setLocked(false, elementPublished);

                            // existing element exists in map and in xml
                            fromXml(existingItem, childElem, elementPublished);

                        }
                        finally {
                            if (!okToChange) {
                                // okToChange is false, but we found the Xml element: keep the original lock.
                                elementLocked = originalLocked;
                            }
                            existingItem.setLocked(elementLocked, elementPublished);

                            if (elementPublished && configProperties.isPreservePublish()) {
                                existingItem.setPublish(true);
                            }

                            // The removed flag is always copied from the xml, even when the
                            // element may not change the lock.
                            existingItem.setRemoved(elementRemoved);
                        }
                    }
                    // the item is not in the map yet; add it if the element may change the map
                    else if (okToChange || mapElementPublished) {
                        // if we have a removal on the client side only, then do not
                        // create the new item and start populating it. Just ignore it.
                        if (elementRemoved && configProperties.isClientOnly()) {
                            // On the client side, a removed item that is not yet in the map is
                            // never created.
                            continue;
                        }

                        // The value type needs an accessible no-arg constructor. Checked
                        // exceptions from newInstance are not RuntimeExceptions, so they escape
                        // the loop and abort the rest of the map.
                        AConfigMapComponent<Object> newItem = (AConfigMapComponent<Object>)map.getValueType().newInstance();
                        newItem.setId(itemId);
                        newItem.setRemoved(elementRemoved);

                        // The item is added before it is populated, and the add counts as a
                        // change.
                        changed |= map.addFromXml(newItem);

                        // explicitly apply the xml as published if either the element or the map is published
                        fromXml(newItem, childElem, elementPublished || mapElementPublished);

                        newItem.setLocked(elementLocked,
                                          (elementPublished && configProperties.isPreservePublish()));
                        if (elementPublished && configProperties.isPreservePublish()) {
                            newItem.setPublish(true);
                        }
                    }
                }
                catch (RuntimeException e1) {
                    DebugException d = new DebugException("Exception creating a new IConfigComponent instance. comp="
                        + comp + ", childId=" + childId + ", " + e1, e1);
                    log.warn(d.getMessage(), d);
                }
            }

            // do a general cleanup of the map if we are not in publish mode OR the map is locked
            // and published AND we are only processing publish xml
            if (!publishMode || (mapElementLocked && mapElementPublished && configProperties.isPublishMode())) {
                List<Object> keys = map.keySet();
                // remove the map entries that are not present in the xml
                for (Object key : keys) {
                    if (!xmlIds.contains(key)) {
                        changed |= map.removeFromXml(key);
                    }
                }
            }

            // if something changed flag the updateFromXml.
            if (changed) {
                // Listeners are notified once per map, not once per item.
                map.notifyUpdateFromXml();
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // utility methods
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private Class<?> getParameterizedType(Field f) {
        // find the parameterized type of the config item so a Serializable
        // value can be derived from the text() of the element.
        Type type = f.getGenericType();
        if (type instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType)type).getActualTypeArguments();
            for (Type t : types) {
                return (Class<?>)t;
            }
        }
        return null;
    }

    /**
     * Returns null for an unsupported type or a parse failure, so callers keep the old value. A
     * null s gives null for String and numeric types alike.
     */
    private Object getTypedValue(Class<?> type, String s) {
        Object o = s;
        try {
            if (type.equals(String.class)) {
                // return a string value
                return o;
            }
            else if (type.equals(int.class) || type.equals(Integer.class)) {
                return new Integer(s);
            }
            else if (type.equals(long.class) || type.equals(Long.class)) {
                return new Long(s);
            }
            else if (type.equals(short.class) || type.equals(Short.class)) {
                return new Short(s);
            }
            else if (type.equals(float.class) || type.equals(Float.class)) {
                return new Float(s);
            }
            else if (type.equals(double.class) || type.equals(Double.class)) {
                return new Double(s);
            }
            else if (type.equals(byte.class) || type.equals(Byte.class)) {
                return new Byte(s);
            }
            else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
                // Never null: any text other than "true", in any case, gives false.
                return new Boolean(s);
            }
            else if (type.equals(char.class) || type.equals(Character.class)) {
                // Text of any length other than 1 becomes a space, e.g. "ab" gives ' '.
                return new Character(s.length() == 1 ? s.charAt(0) : ' ');
            }
            else if (type.equals(Date.class)) {
                // Reads the format written by toDateXml in toXmlConfigItem.
                return XmlTool.fromDateXml((String)o);
            }
            else if (type.equals(File.class)) {
                return new File((String)o);
            }
            log.info("fromXml: Unsupported type=" + type);
        }
        catch (Exception e) {
            // fail gracefully.
            log.warn("Exception parsing value=" + s + ", type=" + type + ", " + e);
        }
        s = null;
        return null;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // special attribute to element operators
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isLocked(Element e) {
        return XmlTool.getBoolean(e, Xml.LOCKED);

    }

    private void setLocked(Element e, boolean locked) {
        XmlTool.setBoolean(e, Xml.LOCKED, locked);
    }

    private boolean isPublished(Element e) {
        return XmlTool.getBoolean(e, Xml.PUBLISH);

    }

    private void setPublish(Element e, boolean publish) {
        XmlTool.setBoolean(e, Xml.PUBLISH, publish);
    }

    private boolean isRemoved(Element e) {
        return XmlTool.getBoolean(e, Xml.REMOVED);
    }

    private void setRemoved(Element e, boolean removed) {
        XmlTool.setBoolean(e, Xml.REMOVED, removed);
    }

    private boolean isCleared(Element e) {
        return XmlTool.getBoolean(e, Xml.CLEARED);
    }

    private void setCleared(Element e, boolean removed) {
        XmlTool.setBoolean(e, Xml.CLEARED, removed);
    }

    /**
     * Runs only when system properties are enabled and the field carries ConfigSystem; the value
     * is stored as its string form.
     */
    private void setSystemProperty(Field f, Object value) {
        if (configProperties.isSystemProperties()) {
            ConfigSystem cs = f.getAnnotation(ConfigSystem.class);
            if (cs != null) {
                String key = cs.value();
                log.trace("Setting system property for field=" + f + ": " + key + "=" + value);
                System.setProperty(key, "" + value);
            }
        }
    }

    /**
     * Field types other than ConfigItem and ConfigMap have no element and give null.
     */
    private Element getElement(IConfigComponent comp, Field f, Element parent) {
        Element element;
        String id = null;
        Class<ConfigItem> configItemClass = ConfigItem.class;
        Class<?> fieldType = f.getType();
        if (configItemClass.isAssignableFrom(fieldType)) {
            id = getConfigId(f);
            if (id == null) {
                log.warn(msg("fromXml: ConfigId MISSING for config item!", comp, f));
                return null;
            }
        }
        else if (ConfigMap.class.isAssignableFrom(fieldType)) {
            ConfigCollectionId annotation = f.getAnnotation(ConfigCollectionId.class);
            if (annotation == null) {
                log.warn(msg("fromXml: Annotation MISSING for config item!", comp, f));
                return null;
            }
            id = annotation.id();
        }
        element = null;
        if (id != null) {
            element = XmlTool.getElement(parent, id);
        }
        return element;
    }

    private String getConfigId(Field f) {
        ConfigId cid = f.getAnnotation(ConfigId.class);
        return (cid != null ? cid.value() : null);
    }

    /**
     * Fields marked ConfigDev are read and written only in a dev environment.
     */
    private boolean isValid(Field f) {
        // check the annotation is there...
        return f.isAnnotationPresent(ConfigDev.class)
        // if it is, are we a dev env
        ? SystemProperties.isDevEnv()
        // otherwise, this is a valid field.
        : true;
    }

    private static String msg(String msg, IConfigComponent comp, Field f) {
        return msg + (comp != null ? "; component=" + comp : "") + (f != null ? "; field=" + f : "");
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // inner classes
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private interface Xml {
        /**
         * Element and attribute names of the stored xml; renaming them stops existing files from
         * being read.
         */
        String CONFIG = "config";

        String ID = "id";
        String VERSION = "version";
        String MODIFIED = "modified";

        String LOCKED = "locked";
        String PUBLISH = "publish";
        String REMOVED = "removed";
        String CLEARED = "cleared";
    }

}
