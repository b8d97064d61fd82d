package com.renrilin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An IXmlTransformer whose reading and writing depend on IXmlProperties.
 */
public interface IXmlTransformerWithProperties extends IXmlTransformer {

	public Object fromXml(Object object, Node node, IXmlProperties properties) throws Exception;

	public void toXml(Object object, Document doc, Node node, IXmlProperties properties) throws Exception;
}
