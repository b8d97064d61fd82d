/*
 * Converts a PathSet to and from a "paths" XML element whose children describe included or
 * excluded paths. fromXml always parses into a fresh PathSet first. It then either appends those
 * paths to the set it was given (publish mode on an unlocked element) or returns the fresh set in
 * its place. Strictness and publish mode come only from a ConfigProperties instance, and both are
 * false otherwise. toXml writes the OS, the cleared flag and one "path" child per path, in the
 * shape fromXml reads back.
 */
package com.renrilin.io.path;

import com.renrilin.config.ConfigProperties;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.xml.IXmlProperties;
import com.renrilin.xml.IXmlTransformerWithProperties;
import com.renrilin.xml.XmlTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PathSetXmlTransformer implements IXmlTransformerWithProperties {

	private static final Logger log = Logger.getLogger(PathSetXmlTransformer.class.getName());

	public Object fromXml(Object object, Node parent) throws Exception {
		// With null properties, strict and publish mode are both false, so lookup falls back to
		// the lenient search and the freshly parsed set is returned.
		return fromXml(object, parent, null);
	}

	/**
	 * Load a PathSet updating with any new information based on a given config properties.
	 */
	@SuppressWarnings("unchecked")
	public Object fromXml(Object object, Node parentNode, IXmlProperties properties) throws Exception {

		Element parent = (Element) parentNode;
		boolean strict = isStrict(properties);

		PathSet pathSet = (PathSet) object;
		PathSet pathSetNew = new PathSet();

		// A null result skips parsing, leaving pathSetNew empty with its default OS.
		Element pathsElem = this.findPathsElement(parent, strict);

		if (pathsElem != null) {
			String osString = XmlTool.get(pathsElem, Xml.OS);
			if (LangUtils.hasValue(osString)) {
				try {
					// An unparseable value is logged and the default OS is kept rather than
					// failing the load.
					Os os = Os.valueOf(osString);
					pathSetNew.setOs(os);
				} catch (Exception e) {
					log.warn("Invalid PathSet Os value - osString=" + osString + ", " + e);
				}
			}

			if (XmlTool.getBoolean(pathsElem, Xml.CLEARED)) {
				pathSetNew.setCleared(true);
			}

			for (Element pathElem : findPathNodes(pathsElem, strict)) {

				// This must follow the OS step above, because relative paths are resolved with
				// pathSetNew's OS.
				Path path = pathFromXml(pathElem, pathSetNew.getOs());
				if (path != null) {
					pathSetNew.addPath(path);
				}
			}
		}

		boolean elementLocked = isLocked(parent);
		boolean publishMode = isPublishMode(properties);

		// For example, in publish mode with no locked="true" on the parent, the parsed paths are
		// added to the existing set and its OS and cleared flag stay untouched. In every other
		// case, including a null object, the passed set is discarded.
		if (publishMode && !elementLocked) {
			pathSet.addPaths(pathSetNew.getAllPaths());
		} else {
			pathSet = pathSetNew;
		}

		return pathSet;
	}

	private Element findPathsElement(Element parent, boolean strict) {
		Element paths = XmlTool.getElement(parent, Xml.PATHS);
		if (paths == null) {
			if (!strict) {
				// When not strict and there is no "paths" child, the first child element of any
				// name is treated as the paths element.
				NodeList nl = parent.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					Node n = nl.item(i);
					if (n.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					Element e = (Element) n;
					return e;
				}
			}
			paths = null;
		}
		return paths;
	}

	/**
	 * When not strict, this will fall through to any element that possesses an "include" or "exclude" value.
	 */
	@SuppressWarnings("unchecked")
	private Iterable<Element> findPathNodes(Element parent, boolean strict) {
		// Non-strict search recurses into any element lacking include and exclude values. For
		// example, <group><path include="/a/"/></group> yields the inner path, and the group
		// itself is dropped.
		Iterable elements;
		if (strict) {
			elements = XmlTool.getElements(parent, Xml.PATH);
		} else {
			List<Element> rv = new ArrayList<Element>();
			NodeList nl = parent.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element e = (Element) n;
				String include = XmlTool.get(e, Xml.PATH_INCLUDE);
				String exclude = XmlTool.get(e, Xml.PATH_EXCLUDE);
				if (!(LangUtils.hasValue(include) || LangUtils.hasValue(exclude))) {
					Iterable<Element> children = findPathNodes(e, strict);
					for (Element c : children) {
						rv.add(c);
					}
					continue;
				}
				rv.add(e);
			}
			elements = rv;
		}
		return elements;
	}

	private boolean isLocked(Element e) {
		return XmlTool.getBoolean(e, Xml.LOCKED);
	}

	private boolean isPublishMode(IXmlProperties p) {
		return (p != null && (p instanceof ConfigProperties)) ? ((ConfigProperties) p).isPublishMode() : false;
	}

	private boolean isStrict(IXmlProperties p) {
		return (p != null && (p instanceof ConfigProperties)) ? ((ConfigProperties) p).isStrict() : false;
	}

	public void toXml(Object object, Document doc, Node parent) throws Exception {
		toXml(object, doc, parent, null);
	}

	/**
	 * Store a PathSet info in a new paths element.
	 */
	public void toXml(Object object, Document doc, Node parent, IXmlProperties properties) throws Exception {
		PathSet pathSet = (PathSet) object;
		Element pathsElem = XmlTool.add(doc, parent, Xml.PATHS);
		XmlTool.set(pathsElem, Xml.OS, pathSet.getOs().toString());
		if (pathSet.isCleared()) {
			XmlTool.setBoolean(pathsElem, Xml.CLEARED, true);
		}

		for (Path path : pathSet.getAllPaths()) {
			pathToXml(doc, pathsElem, path);
		}

	}

	private Path pathFromXml(Element pathElem, Os os) {
		Path path = null;
		String include = XmlTool.get(pathElem, Xml.PATH_INCLUDE);
		// Include takes precedence, so an element carrying both values is read as an include.
		if (include != null) {
			include = include.trim();
			String type = XmlTool.get(pathElem, Xml.PATH_TYPE);
			boolean watch = false;
			// A missing type, or the value "w", means watched, matching pathToXml, which writes a
			// type only for unwatched selected paths.
			if (type == null || Xml.PATH_TYPE_WATCH.equals(type)) {
				watch = true;
			}
			if (XmlTool.getBoolean(pathElem, Xml.RELATIVE)) {
				// A relative include is resolved against the working directory, then normalised to
				// compare form with a directory marker taken from the file system.
				File file = new File(include).getAbsoluteFile();
				include = Path.getComparePath(FileUtility.getSafePath(file, os), file.isDirectory());
			}
			// A trailing "/" marks the path as a directory.
			path = new Path(include, include.endsWith("/"));
			path.setWatch(watch);
		} else {
			String exclude = XmlTool.get(pathElem, Xml.PATH_EXCLUDE);
			if (exclude != null) {
				exclude = exclude.trim();
				path = new Path(exclude, exclude.endsWith("/"));
				path.setSelected(false).setWatch(false);
			} else {
				log.warn("fromXml: 'path' element w/o valid include or exclude value - path=" + pathElem);
			}
		}

		if (path != null) {
			boolean undetermined = XmlTool.getBoolean(pathElem, Xml.PATH_UNDETERMINED);
			if (undetermined) {
				path.setUndetermined(true);
			}
		}

		return path;
	}

	private void pathToXml(Document doc, Element parent, Path path) {
		Element e = XmlTool.add(doc, parent, Xml.PATH);
		// Selected paths are stored as include and unselected ones as exclude, which is the split
		// pathFromXml uses to restore the selected flag.
		XmlTool.set(e, (path.isSelected() ? Xml.PATH_INCLUDE : Xml.PATH_EXCLUDE), path.getComparePath());
		if (path.isUndetermined()) {
			XmlTool.setBoolean(e, Xml.PATH_UNDETERMINED, true);
		}
		if (!path.isWatch() && path.isSelected()) { // excluded paths are never watched, so no type is written for them
			XmlTool.set(e, Xml.PATH_TYPE, path.getType());
		}
	}

	/**
	 * Attribute and element names shared by reading and writing; changing one breaks loading of
	 * previously written XML.
	 */
	private interface Xml {
		String OS = "os";
		String LOCKED = "locked";
		String CLEARED = "cleared";
		String PATHS = "paths";
		String PATH = "path";
		String PATH_INCLUDE = "include";
		String PATH_EXCLUDE = "exclude";
		String PATH_UNDETERMINED = "und";
		String PATH_TYPE = "type";
		String PATH_TYPE_WATCH = "w";
		String RELATIVE = "relative";
	}
}
