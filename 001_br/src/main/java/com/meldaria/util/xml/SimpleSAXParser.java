/*
 * SAX handler that builds a tree of AbstractXMLElement objects. Each registered element name maps
 * to a class that is instantiated by reflection when its tag opens. Opening such a tag pushes the
 * current element onto a stack and makes the new instance current. Closing it normalizes the
 * content, pops the parent, attaches the child and restores the parent as current. Property tags
 * set values on the current element, and any other unregistered tag fails the parse. Required
 * names are tracked in a flag map that is reset before each parse and checked after it.
 */
package com.meldaria.util.xml;

import java.io.InputStream;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleSAXParser extends DefaultHandler {
	private AbstractXMLElement currentXMLElement;
	private AbstractXMLElement root;
	private Map xmlElements;
	/**
	 * Element name to a Boolean seen flag; only names registered as required have entries.
	 */
	private Map requiredXmlElements;
	private Stack elementsStack;

	public SimpleSAXParser() {
		xmlElements = new HashMap();
		requiredXmlElements = new HashMap();
	}

	public void registryXMLElementClass(String elementName, Class elementClass) {
		registryXMLElementClass(elementName, elementClass, false);
	}

	/**
	 * Registering a name again replaces its class. Passing required as false does not remove an
	 * earlier required entry.
	 */
	public void registryXMLElementClass(String elementName, Class elementClass, boolean required) {
		xmlElements.put(elementName, elementClass);
		if (required) {
			requiredXmlElements.put(elementName, Boolean.FALSE);
		}
	}

	public AbstractXMLElement getRoot() {
		return root;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Closing an unregistered tag, including property, leaves the tree and the current element
		// unchanged.
		if (xmlElements.get(qName) != null) {
			AbstractXMLElement parent = null;
			try {
				// The stack is empty when the outermost registered element closes without a
				// parentElement. That element is then only finished, not attached, and it stays
				// current.
				parent = (AbstractXMLElement) elementsStack.pop();
			} catch (EmptyStackException ese) {

			}

			currentXMLElement.formatContent();

			if (parent != null) {
				parent.addChild(currentXMLElement, qName);
				currentXMLElement.endElement();
				currentXMLElement = parent;
			} else {
				currentXMLElement.endElement();
			}
		}
	}

	public void parse(InputStream in) throws Exception {
		parse(in, null);
	}

	/**
	 * A given parentElement becomes the initial current element, so top-level elements are
	 * attached to it. Even then, root is the first element created, not parentElement.
	 */
	public void parse(InputStream in, AbstractXMLElement parentElement) throws Exception {
		elementsStack = new Stack();
		currentXMLElement = parentElement;
		root = null;
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// external entities are not resolved while parsing
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = spf.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setContentHandler(this);
		xmlReader.setErrorHandler(this);
		InputSource inSource = new InputSource(in);
		// Resets the flags so that elements seen in an earlier parse do not satisfy this one.
		clearRequiredStatus();
		xmlReader.parse(inSource);
		// Runs only after the parse succeeds, and throws for the first required name whose tag
		// never opened.
		verifyRequiredElements();
	}

	@Override
	public synchronized void startElement(String namespaceURI, String localName, String qName, Attributes atts)
			throws SAXException {
		Class elementClass = (Class) xmlElements.get(qName);
		try {
			if (elementClass != null) {
				if (requiredXmlElements.get(qName) != null) {
					requiredXmlElements.put(qName, Boolean.TRUE);
				}

				AbstractXMLElement parent = currentXMLElement;

				if (parent != null)
					elementsStack.push(parent);

				// Needs an accessible no-arg constructor; reflection failures are wrapped into a
				// SAXException below.
				currentXMLElement = (AbstractXMLElement) elementClass.newInstance();
				currentXMLElement.setParent(parent);
				currentXMLElement.handleElement(atts, parent);

				// Root is the first registered element opened in this parse.
				if (root == null) {
					root = currentXMLElement;
				}
			} else if (qName.equals("property")) {
				// Both name and value must be present and non-empty, or a SAXException is thrown.
				XMLAttributeValidator.validate(atts, "property", "name,value");
				if (currentXMLElement == null)
					throw new IllegalStateException("Formato do XML inv\u00e1lido, 'property' sem elemento de liga\u00e7\u00e3o");
				currentXMLElement.addProperty(atts.getValue("name"), atts.getValue("value"));
			} else {
				throw new IllegalStateException("Sem handle para este elemento: " + qName);
			}
		} catch (Exception e) {
			// A SAXException passes through unchanged; any other exception becomes a SAXException
			// with the original set as its cause.
			if (e instanceof SAXException) {
				throw (SAXException) e;
			} else {
				SAXException error = new SAXException(e.getMessage());
				error.initCause(e);
				throw error;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text before the first registered element is dropped. Text after a child closes goes to
		// the parent, which is current again.
		if (currentXMLElement != null)
			currentXMLElement.setContent(ch, start, length);
	}

	private void clearRequiredStatus() {
		Iterator ite = requiredXmlElements.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			entry.setValue(Boolean.FALSE);
		}
	}

	private void verifyRequiredElements() throws SAXException {
		Iterator ite = requiredXmlElements.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			if (entry.getValue().equals(Boolean.FALSE)) {
				throw new SAXException("Elemento requerido faltando: " + entry.getKey());
			}
		}
	}
}
