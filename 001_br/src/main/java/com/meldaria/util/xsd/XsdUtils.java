/*
 * Loads an XSD file into a DOM document, then turns it into a JDOM tree of named schema items,
 * each holding its documentation text and a type path. The static lookups search that tree for a
 * field's description. parse checks the path, and parseFile checks the file and stores the parsed
 * result in the document field. convertXsdToXml then walks the DOM recursively through
 * parseXsdToElement and buildTagByNode.
 */
package com.meldaria.util.xsd;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XsdUtils
{
	private Document document;

	/**
	 * Tags are matched literally with the xs: prefix, so a schema using another prefix matches
	 * nothing and yields an empty tree.
	 */
	private final List<String> XSD_TAGS =  Arrays.asList("xs:schema", "xs:complexType", "xs:choice", "xs:element", "xs:annotation", "xs:documentation", "xs:sequence");
	public Document getDocument()
	{
		return document;
	}

	public Document parse(String pathXsdFile) throws FileNotFoundException, NoSuchMethodException
	{

		if (StringUtils.isEmpty(pathXsdFile))
		{
			throw new FileNotFoundException("Caminho do arquivo XSD não informado!");
		}

		File file = new File(pathXsdFile);

		return this.parseFile(file);

	}


	public Document parseFile(File fileXsd) throws NoSuchMethodException, FileNotFoundException
	{

		validateXsdFile(fileXsd);

		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			this.document = docBuilder.parse(fileXsd);
		} catch (Exception e)
		{
			// Any configuration or parse failure is rethrown carrying only the file name; the
			// original cause is not attached.
			throw new NoSuchMethodException("Não foi possivel converter o arquivo " + fileXsd.getName() + " para objecto Document!");
		}

		return document;
	}



	private void validateXsdFile(File file) throws FileNotFoundException
	{
		if (file == null)
		{
			throw new FileNotFoundException("Arquivo XSD não informado!");
		}


		// Accepts only an existing path whose name ends in .xsd, compared case-insensitively.
		if (file.getPath().toLowerCase().endsWith(".xsd") && file.exists())
		{
			return;
		}

		throw new FileNotFoundException("Não foi possível encontrar o arquivo XSD no diretório: \n" + file.getAbsolutePath());


	}

	/**
	 * Follows the first xs:annotation child, then its first xs:documentation child, then its first
	 * text node; if any step is missing the chain hits null and an empty string is returned.
	 */
	public String getDocumentation(Node node)
	{
		List<String> tags = Arrays.asList("xs:annotation", "xs:documentation");

		Node newNode = node;
		for (String tag : tags)
		{
			newNode = searchNodeByTag(newNode, tag);
		}

		newNode = searchNodeByTag(newNode, "#text");
		return getNodeText(newNode);
	}

	public String getAttributeName(Node node)
	{
		if (node != null)
		{

			for (int i = 0; i < node.getAttributes().getLength(); i++)
			{
				Node item = node.getAttributes().item(i);

				if ("name".equals(getNodeName(item)))
				{
					return getNodeText(item);
				}

			}
		}
		return "";
	}


	public String getNodeName(Node node)
	{
		if (node != null)
		{
			return node.getNodeName();
		}
		return "";
	}


	public String getNodeText(Node node)
	{
		if (node == null)
		{
			return "";
		}
		return node.getNodeValue();
	}


	/**
	 * Looks at direct children only and returns the first whose node name equals the tag, or null.
	 */
	private Node searchNodeByTag(Node node, String tagElement)
	{
		if (node != null)
		{

			for (int pos = 0; pos < node.getChildNodes().getLength(); pos++)
			{
				Node child = node.getChildNodes().item(pos);
				String childName = getNodeName(child);

				if (tagElement.equals(childName))
				{
					return child;
				}
			}
		}
		return null;


	}



	public Element parseXsdToElement(NodeList nodes)
	{
		return parseXsdToElement(nodes, new Element("XSD"));
	}

	private Element parseXsdToElement(NodeList nodes, Element parentTag)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);

			String tagName = getNodeName(node);

			if (XSD_TAGS.contains(tagName))
			{

				// A named node becomes a child element with its own children nested under it; an
				// unnamed one such as xs:sequence is skipped and its children attach to the
				// current parent.
				Element elementTag = buildTagByNode(node, parentTag);

				if (elementTag != null)
				{

					parseXsdToElement(node.getChildNodes(), elementTag);
					parentTag.getChildren().add(elementTag);

				} else  {

					parseXsdToElement(node.getChildNodes(), parentTag);
				}
			}
		}

		return parentTag;
	}

	private Element buildTagByNode(Node node, Element parentTag)
	{
		String attributeName = getAttributeName(node);

		if (attributeName.trim().isEmpty())
		{
			return null;
		}

		String documentation = getDocumentation(node);

		Element element = new Element(attributeName);

		String parentPath = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parentTag, "type"));


		// The type is the element name followed by the parent's type, so it spells the path from
		// leaf to root: under a parent typed cA, an element b gets type bcA.
		element.setAttribute("type", element.getName().concat(parentPath));
		element.addContent(documentation);


		return element;
	}

	public Element convertXsdToXml(Document documentXsd)
	{
		return parseXsdToElement(documentXsd.getChildNodes());
	}

	/**
	 * Finds an element whose type equals the argument, ignoring case, and returns a one-entry map
	 * of its name to its content, or null. It descends only into elements whose type is a suffix
	 * of the target, so for bcA it enters A, then cA, then matches bcA. A direct match ends the
	 * loop, but a descent does not, so a later descending sibling replaces the result.
	 */
	public static Map<String, String> findTagByType(Element elementXml, String type)
	{

		Map<String, String> map = null;

		for (Object obj: elementXml.getContent())
		{

			if (!(obj instanceof Element))
			{
				continue;
			}

			Element element = (Element) obj;
			String elementType = XMLUtils.getAttributeAsString(element, "type");

			if (elementType == null)
			{
				continue;
			}

			if (type.equalsIgnoreCase(elementType))
			{
				map = new HashMap<>();
				map.put(element.getName(), XMLUtils.getContentAsString(element));
				break;
			} else if (type.endsWith(elementType))
			{

				map = findTagByType(element, type);
			}

		}
		return map;
	}


	/**
	 * Depth-first, case-insensitive search by element name; the first match in document order ends
	 * the search and gives a one-entry map of name to content, or null.
	 */
	public static Map<String, String> findTagByName(Element elementXml, String name)
	{
		Map<String, String> map = null;

		for (Object obj : elementXml.getContent())
		{
			if (obj instanceof Element)
			{

				Element element = (Element) obj;

				String elementName = element.getName();


				if (elementName != null)
				{
					if (name.equalsIgnoreCase(elementName))
					{
						map = new HashMap<>();
						map.put(elementName, XMLUtils.getContentAsString(element));
						break;
					} else
					{
						map = findTagByName(element, name);
					}
				}
			}

			if (map != null) break;
		}

		return map;
	}
}
