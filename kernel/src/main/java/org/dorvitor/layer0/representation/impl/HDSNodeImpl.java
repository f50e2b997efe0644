/*
 * Wraps a DOM node for XPath queries, evaluating each expression with XMLUtils against the wrapped
 * node and wrapping each matched node in turn.
 */
package org.dorvitor.layer0.representation.impl;

import java.util.ArrayList;
import java.util.List;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.util.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * An IHDSNode over a DOM node; a Document is represented by its document element.
 */
public class HDSNodeImpl implements IHDSNode
	{
	private final Node mNode;

	public HDSNodeImpl(Node aNode)
		{
		// A document is swapped for its root element so relative paths start there; an empty
		// document is kept as is.
		if (aNode instanceof Document && ((Document)aNode).getDocumentElement() != null)
			{
			mNode = ((Document)aNode).getDocumentElement();
			}
		else
			{
			mNode = aNode;
			}
		}

	public Node getNode()
		{
		return mNode;
		}

	public Object getFirstNode(String aXPath)
		{
		List<Node> nodes = XMLUtils.evaluate(mNode, aXPath);
		// Returns the first match wrapped as a node, or null when nothing matches.
		return nodes.isEmpty() ? null : new HDSNodeImpl(nodes.get(0));
		}

	public Object getFirstValue(String aXPath)
		{
		List<Node> nodes = XMLUtils.evaluate(mNode, aXPath);
		// Returns the text content of the first match, descendants' text included, or null when
		// nothing matches.
		return nodes.isEmpty() ? null : nodes.get(0).getTextContent();
		}

	public List<IHDSNode> getNodes(String aXPath)
		{
		List<Node> nodes = XMLUtils.evaluate(mNode, aXPath);
		List<IHDSNode> result = new ArrayList<IHDSNode>(nodes.size());
		for (Node node : nodes)
			{
			result.add(new HDSNodeImpl(node));
			}
		return result;
		}

	public String toString()
		{
		return XMLUtils.toXML(mNode);
		}
	}
