/*
 * Wraps one DOM node and runs XPath expressions against it through XMLUtils.evaluate; getText
 * returns the text content of the first match, or null if nothing matches.
 */
package org.dorvitor.layer0.util;

import java.util.List;
import org.w3c.dom.Node;

/**
 * XPath reads over a DOM node.
 */
public class XMLReadable
	{
	private final Node mNode;

	public XMLReadable(Node aNode)
		{
		mNode = aNode;
		}

	public List getNodes(String aXPath)
		{
		return XMLUtils.evaluate(mNode, aXPath);
		}

	public String getText(String aXPath)
		{
		List<Node> nodes = XMLUtils.evaluate(mNode, aXPath);
		return nodes.isEmpty() ? null : nodes.get(0).getTextContent();
		}
	}
