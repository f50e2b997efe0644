/*
 * Static helpers over the JDK XML APIs: parsing into namespace-aware documents, serializing nodes
 * without a declaration or indentation, walking child elements while skipping text and comments,
 * building positional paths, writing simple tagged text, and evaluating XPath to a list. Each call
 * builds its own factory, builder, transformer or XPath, so nothing is shared between calls.
 * Checked parser, transformer and XPath failures come back as unchecked exceptions.
 */
package org.dorvitor.layer0.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static DOM, serialization and XPath helpers.
 */
public class XMLUtils
	{
	private XMLUtils()
		{
		}

	public static Document newDocument()
		{
		return newBuilder().newDocument();
		}

	public static Document parse(InputStream aStream)
		{
		return parse(new InputSource(aStream));
		}

	public static Document parse(String aXml)
		{
		return parse(new InputSource(new StringReader(aXml)));
		}

	private static Document parse(InputSource aSource)
		{
		try
			{
			return newBuilder().parse(aSource);
			}
		catch (SAXException | IOException e)
			{
			// Malformed XML and read failures surface as an IllegalArgumentException that wraps
			// the original exception.
			throw new IllegalArgumentException(e);
			}
		}

	private static DocumentBuilder newBuilder()
		{
		try
			{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness has to be set before the builder is made; it keeps prefixes and
			// namespace URIs separate on parsed elements.
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder();
			}
		catch (ParserConfigurationException e)
			{
			throw new RuntimeException(e);
			}
		}

	public static void serialize(Node aNode, OutputStream aStream)
		{
		transform(aNode, new StreamResult(aStream));
		}

	public static String toXML(Node aNode)
		{
		StringWriter writer = new StringWriter();
		transform(aNode, new StreamResult(writer));
		return writer.toString();
		}

	private static void transform(Node aNode, Result aResult)
		{
		try
			{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// With the declaration omitted, toXML yields only the markup of the node; the UTF-8
			// encoding matters only to the byte output from serialize.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.transform(new DOMSource(aNode), aResult);
			}
		catch (TransformerException e)
			{
			throw new RuntimeException(e);
			}
		}

	public static Element getFirstChildElement(Element aParent)
		{
		return nextElement(aParent.getFirstChild());
		}

	public static Element getNextSiblingElement(Element aElement)
		{
		return nextElement(aElement.getNextSibling());
		}

	private static Element nextElement(Node aNode)
		{
		Node node = aNode;
		// Skips text, comment and other non-element siblings and returns null when the siblings
		// run out, so a parent that holds only text has no first child element.
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			{
			node = node.getNextSibling();
			}
		return (Element)node;
		}

	public static String getText(Element aElement)
		{
		return aElement.getTextContent().trim();
		}

	public static String getPathFor(Element aElement)
		{
		StringBuilder path = new StringBuilder();
		Node node = aElement;
		// Climbs until it reaches the Document node, which is not an element, so the root gets no
		// position: the first class child of the second rootspace under module gives
		// /module/rootspace[2]/class[1].
		while (node != null && node.getNodeType() == Node.ELEMENT_NODE)
			{
			Node parent = node.getParentNode();
			String step = "/" + node.getNodeName();
			if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE)
				{
				int position = 1;
				// The position counts earlier siblings with the same name and starts from 1.
				for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling())
					{
					if (sibling.getNodeType() == Node.ELEMENT_NODE && sibling.getNodeName().equals(node.getNodeName()))
						{
						position++;
						}
					}
				step = step + "[" + position + "]";
				}
			path.insert(0, step);
			node = parent;
			}
		return path.toString();
		}

	public static void write(Writer aWriter, String aTag, String aText) throws IOException
		{
		// Neither the tag nor the text is escaped here; writeEscaped does that for the text.
		aWriter.write("<" + aTag + ">" + aText + "</" + aTag + ">");
		}

	public static void writeEscaped(Writer aWriter, String aTag, String aText) throws IOException
		{
		StringBuilder text = new StringBuilder();
		// Null text writes an empty element; only &, <, > and the double quote are replaced.
		if (aText != null)
			{
			for (int i = 0; i < aText.length(); i++)
				{
				char c = aText.charAt(i);
				switch (c)
					{
					case '&': text.append("&amp;"); break;
					case '<': text.append("&lt;"); break;
					case '>': text.append("&gt;"); break;
					case '"': text.append("&quot;"); break;
					default: text.append(c);
					}
				}
			}
		write(aWriter, aTag, text.toString());
		}

	public static List<Node> evaluate(Node aContext, String aXPath)
		{
		NodeList nodes;
		try
			{
			// An expression whose result is not a node set also fails here and is rethrown as an
			// IllegalArgumentException.
			nodes = (NodeList)XPathFactory.newInstance().newXPath().evaluate(aXPath, aContext, XPathConstants.NODESET);
			}
		catch (XPathExpressionException e)
			{
			throw new IllegalArgumentException(e);
			}
		// The NodeList is copied so that callers get an ordinary list.
		List<Node> result = new ArrayList<Node>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++)
			{
			result.add(nodes.item(i));
			}
		return result;
		}
	}
