/*
 * Answers a space's elements from a tuple list, reading each row's column 0 as the identifier,
 * column 1 as the delegated space and column 2 as the endpoint.
 */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.util.TupleList;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;

/**
 * Space elements from tuples of identifier, delegated space and endpoint.
 */
public class SpaceElementsImpl implements ISpaceElements
	{
	private final TupleList mTuples;

	public SpaceElementsImpl(TupleList aTuples)
		{
		mTuples = aTuples;
		}

	public int size()
		{
		return mTuples.size();
		}

	/**
	 * An index outside 0..size()-1 throws from the underlying list, and a value of another type in
	 * that column throws ClassCastException.
	 */
	public IIdentifier getIdentifier(int aIndex)
		{
		return (IIdentifier)mTuples.get(aIndex, 0);
		}

	public ISpace getDelegatedSpace(int aIndex)
		{
		return (ISpace)mTuples.get(aIndex, 1);
		}

	public IEndpoint getPhysicalEndpoint(int aIndex)
		{
		return (IEndpoint)mTuples.get(aIndex, 2);
		}
	}
