package com.renrilin.xml;

import com.renrilin.utils.Os;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the xml transformers. Values are kept in attributes: get returns null for a
 * missing attribute, getBoolean false and getLong 0. Child lookups look only at direct children.
 */
public final class XmlTool {

	/** Attribute that marks an element whose value is an explicit null. */
	private static final String NIL = "nil";

	/** Format of dates in the xml; toDateXml writes it and fromDateXml reads it. */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	private static final String ENCODING = "UTF-8";

	private XmlTool() {
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// documents
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Parses the file and lets the transformer read the object from the whole Document.
	 */
	public static Object fromXml(File file, Object object, IXmlTransformer transformer) throws Exception {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return fromXml(in, object, transformer);
		} finally {
			in.close();
		}
	}

	public static Object fromXml(InputStream in, Object object, IXmlTransformer transformer) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = factory.newDocumentBuilder().parse(in);
		return transformer.fromXml(object, doc);
	}

	/**
	 * Lets the transformer write the object into a new Document and writes that to the file.
	 */
	public static void toXml(File file, Object object, IXmlTransformer transformer, boolean format) throws Exception {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try {
			toXml(out, object, transformer, format);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes UTF-8; with format the elements are indented one per line.
	 */
	public static void toXml(OutputStream out, Object object, IXmlTransformer transformer, boolean format)
			throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		transformer.toXml(object, doc, doc);

		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, ENCODING);
		if (format) {
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		}
		t.transform(new DOMSource(doc), new StreamResult(out));
		out.flush();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// elements
	// ////////////////////////////////////////////////////////////////////////////////////////////

	public static Element create(Document doc, String name) {
		return doc.createElement(name);
	}

	public static void append(Element parent, Element child) {
		parent.appendChild(child);
	}

	/**
	 * Creates an element and appends it to parent, which may be the Document itself.
	 */
	public static Element add(Document doc, Node parent, String name) {
		Element e = doc.createElement(name);
		parent.appendChild(e);
		return e;
	}

	/**
	 * @return the first child element with that name, or null
	 */
	public static Element getElement(Element parent, String name) {
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				return (Element)n;
			}
		}
		return null;
	}

	/**
	 * @return the child elements with that name, possibly none
	 */
	public static ElementList getElements(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				list.add((Element)n);
			}
		}
		return new ElementList(list);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// attribute values
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return the attribute's value, or null if the element has no such attribute
	 */
	public static String get(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/**
	 * A null value removes the attribute.
	 */
	public static void set(Element e, String name, String value) {
		if (value == null) {
			e.removeAttribute(name);
		} else {
			e.setAttribute(name, value);
		}
	}

	/**
	 * Only "true", in any case, is true; a missing attribute is false.
	 */
	public static boolean getBoolean(Element e, String name) {
		return Boolean.parseBoolean(get(e, name));
	}

	public static void setBoolean(Element e, String name, boolean value) {
		set(e, name, String.valueOf(value));
	}

	/**
	 * A missing or unparseable value gives 0.
	 */
	public static long getLong(Element e, String name) {
		String s = get(e, name);
		if (s != null) {
			try {
				return Long.parseLong(s.trim());
			} catch (NumberFormatException ex) {
				// fall through to 0
			}
		}
		return 0;
	}

	public static void setLong(Element e, String name, long value) {
		set(e, name, String.valueOf(value));
	}

	public static void setDate(Element e, String name, Date date) {
		set(e, name, (date != null ? toDateXml(date) : null));
	}

	/**
	 * Marks the element as holding an explicit null.
	 */
	public static void setNull(Element e) {
		setBoolean(e, NIL, true);
	}

	public static boolean isNull(Element e) {
		return getBoolean(e, NIL);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// dates and os
	// ////////////////////////////////////////////////////////////////////////////////////////////

	public static String toDateXml(Date date) {
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/**
	 * Reads what toDateXml writes.
	 * 
	 * @return the Date
	 * @throws ParseException if the text is not in that format
	 */
	public static Object fromDateXml(String s) throws ParseException {
		return new SimpleDateFormat(DATE_FORMAT).parse(s);
	}

	/**
	 * The name of the element that groups the patterns of an Os: its code, e.g. "win". Os.Other
	 * has none, so null.
	 */
	public static String getOsString(Os os) {
		return (os == null || os == Os.Other) ? null : os.getCode();
	}

	/**
	 * @return the Os whose group element this is (see getOsString), or null
	 */
	public static Os getOs(Element e) {
		String name = e.getNodeName();
		for (Os os : Os.values()) {
			if (name.equals(getOsString(os))) {
				return os;
			}
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// custom field transformers
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * @return true if the field names its transformer with the XmlTransformer annotation
	 */
	public static boolean hasCustomTransformer(Field f) {
		return f.isAnnotationPresent(XmlTransformer.class);
	}

	/**
	 * Writes the value with the field's transformer under the element.
	 */
	public static void transformFieldToXml(Document doc, Field f, Element e, Serializable value,
			IXmlProperties properties) throws Exception {
		IXmlTransformer transformer = newTransformer(f);
		if (transformer instanceof IXmlTransformerWithProperties) {
			((IXmlTransformerWithProperties)transformer).toXml(value, doc, e, properties);
		} else {
			transformer.toXml(value, doc, e);
		}
	}

	/**
	 * Reads the field's value from the element with the field's transformer.
	 * 
	 * @param value the current value, which the transformer may fill or replace
	 */
	public static Object transformFieldFromXml(Field f, Element e, Serializable value, IXmlProperties properties)
			throws Exception {
		IXmlTransformer transformer = newTransformer(f);
		if (transformer instanceof IXmlTransformerWithProperties) {
			return ((IXmlTransformerWithProperties)transformer).fromXml(value, e, properties);
		}
		return transformer.fromXml(value, e);
	}

	private static IXmlTransformer newTransformer(Field f) throws Exception {
		return f.getAnnotation(XmlTransformer.class).value().newInstance();
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// inner classes
	// ////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The elements of a NodeList; other nodes (text, comments) are left out.
	 */
	public static final class ElementList implements Iterable<Element> {

		private final List<Element> elements;

		public ElementList(NodeList nl) {
			elements = new ArrayList<Element>();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					elements.add((Element)n);
				}
			}
		}

		private ElementList(List<Element> elements) {
			this.elements = elements;
		}

		public int size() {
			return elements.size();
		}

		public Iterator<Element> iterator() {
			return elements.iterator();
		}
	}
}
