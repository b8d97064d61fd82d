package com.renrilin.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Converts an object to and from xml.
 */
public interface IXmlTransformer {

	/**
	 * Reads the object from the node.
	 * 
	 * @param object the current object, which the transformer may fill or replace
	 * @return the object read
	 */
	public Object fromXml(Object object, Node node) throws Exception;

	/**
	 * Writes the object into the document, under the node.
	 */
	public void toXml(Object object, Document doc, Node node) throws Exception;
}
