/*
 * Builds a space-elements list holding a single row, so size is one and index 0 is the only valid
 * index.
 */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.util.TupleList;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;

/**
 * One element: an identifier and its endpoint.
 */
public class SimpleSpaceElementsImpl extends SpaceElementsImpl
	{
	public SimpleSpaceElementsImpl(IIdentifier aIdentifier, IEndpoint aEndpoint)
		{
		super(tuple(aIdentifier, aEndpoint));
		}

	/**
	 * Column 1, the delegated space, is left null, so getDelegatedSpace(0) answers null.
	 */
	private static TupleList tuple(IIdentifier aIdentifier, IEndpoint aEndpoint)
		{
		TupleList result = new TupleList(3, 1);
		result.put(new Object[] { aIdentifier, null, aEndpoint });
		return result;
		}
	}
