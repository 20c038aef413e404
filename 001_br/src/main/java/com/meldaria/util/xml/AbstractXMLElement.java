/*
 * Base node of a tree that SimpleSAXParser builds while parsing. Children are grouped by element
 * name into lists, with a parallel map of identifiers per name that rejects duplicates among
 * children whose isUnique returns true. Property tags become name/value strings, and character
 * data is buffered and later normalized by formatContent. Subclasses supply getIdentifier and
 * handleElement, which the parser calls when a tag opens. Then come setContent, formatContent, the
 * parent's addChild and endElement, in that order.
 */
package com.meldaria.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class AbstractXMLElement implements Serializable {
	private AbstractXMLElement parent;
	/**
	 * Element name to a Collection of the children added under that name, in addChild order.
	 */
	private Map childs;
	/**
	 * Element name to a Map whose keys are the identifiers of unique children already added; its
	 * values are always null.
	 */
	private Map childsById;
	private Map properties;
	private StringBuffer content;

	public AbstractXMLElement() {
		properties = new HashMap();
		childs = new HashMap();
		childsById = new HashMap();
		content = new StringBuffer();
	}

	public abstract String getIdentifier();

	/**
	 * When no child of that name exists, returns a fresh empty ArrayList rather than null, so
	 * adding to it does not register anything.
	 */
	public Collection getChildByName(String name) {
		Collection<?> c = (Collection<?>) childs.get(name);
		return c == null ? new ArrayList() : c;
	}

	/**
	 * Returns the first child in insertion order whose identifier equals the given one, or null.
	 * Children with a null identifier never match.
	 */
	public AbstractXMLElement getChildByName(String name, String identifier) {
		AbstractXMLElement currentElement;
		AbstractXMLElement foundElement = null;
		Collection<?> childsCol = getChildByName(name);
		if (childsCol != null && childsCol.size() > 0) {
			Iterator<?> ite = childsCol.iterator();
			while (ite.hasNext()) {
				currentElement = (AbstractXMLElement) ite.next();
				String elementID = currentElement.getIdentifier();
				if (elementID != null && elementID.equals(identifier)) {
					foundElement = currentElement;
					break;
				}
			}
		}
		return foundElement;
	}

	public Map getChilds() {
		return childs;
	}

	public Map getProperties() {
		return properties;
	}

	public String getProperty(String name) {
		return (String) properties.get(name);
	}

	/**
	 * The name's list and its identifier map are created together, so ids is never null below. A
	 * duplicate identifier on a unique child throws before the add, leaving the tree unchanged.
	 * Non-unique children are not recorded, so the check compares only against earlier unique
	 * children.
	 */
	public void addChild(AbstractXMLElement childElement, String name) throws SAXException {
		Collection c = (Collection) childs.get(name);
		if (c == null) {
			c = new ArrayList();
			childs.put(name, c);
			childsById.put(name, new HashMap());
		}
		Map ids = (Map) childsById.get(name);
		if (childElement.isUnique()) {
			if (ids.containsKey(childElement.getIdentifier())) {
				throw new SAXException("Identificador \u00fanico violado no elemento '" + name + "': "
						+ childElement.getIdentifier());
			} else
				ids.put(childElement.getIdentifier(), null);
		}
		c.add(childElement);
	}

	public boolean isUnique() {
		return false;
	}

	public void addProperty(String name, String value) {
		properties.put(name, value);
	}

	public void endElement() {

	}

	public abstract void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException;

	public AbstractXMLElement getParent() {
		return parent;
	}

	public void setParent(AbstractXMLElement parent) {
		this.parent = parent;
	}

	private class ChildEntry {
		Collection childs;
		Map childsId;

		public ChildEntry() {
			childs = new ArrayList();
			childsId = new HashMap();
		}
	}

	public String getContent() {
		return content.toString();
	}

	/**
	 * Appends rather than replaces, because SAX may deliver an element's text in several chunks.
	 */
	public void setContent(char[] content, int start, int len) {
		this.content.append(content, start, len);
	}

	/**
	 * Walks a dotted identifier path through children that all share elementName. For example,
	 * "a.b" finds the child with identifier "a", then that child's child with identifier "b". It
	 * returns null as soon as any step has no match.
	 */
	public AbstractXMLElement searchByElement(String elementName, String path) {
		int dotIndex = path.indexOf('.');
		String thisNode = path.substring(0, dotIndex == -1 ? path.length() : dotIndex);
		AbstractXMLElement child = getChildByName(elementName, thisNode);
		if (child != null && dotIndex > -1)
			return child.searchByElement(elementName, path.substring(dotIndex + 1));
		return child;
	}

	/**
	 * Removes every newline and then trims. For example, "\n  x\n" becomes "x".
	 */
	public void formatContent() {
		if (content.length() > 0) {
			String text = content.toString();
			content.delete(0, content.length());
			content.append(text.replaceAll("\n", "").trim());
		}
	}
}
