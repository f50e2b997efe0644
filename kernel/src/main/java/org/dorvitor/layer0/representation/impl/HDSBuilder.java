/*
 * Builds a DOM document as a cursor walk: pushNode descends into a new element, addNode appends a
 * leaf at the cursor, popNode climbs back, and getRoot wraps the document.
 */
package org.dorvitor.layer0.representation.impl;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.util.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds an IHDSNode tree element by element.
 */
public class HDSBuilder
	{
	private final Document mDocument;
	/**
	 * The cursor starts at the document, which can take only one top-level element.
	 */
	private Node mCurrent;

	public HDSBuilder()
		{
		mDocument = XMLUtils.newDocument();
		mCurrent = mDocument;
		}

	public void pushNode(String aName)
		{
		mCurrent = mCurrent.appendChild(mDocument.createElement(aName));
		}

	public void addNode(String aName, Object aValue)
		{
		Element element = mDocument.createElement(aName);
		if (aValue != null)
			{
			element.setTextContent(String.valueOf(aValue));
			}
		mCurrent.appendChild(element);
		}

	public void popNode()
		{
		mCurrent = mCurrent.getParentNode();
		}

	public IHDSNode getRoot()
		{
		return new HDSNodeImpl(mDocument);
		}
	}
