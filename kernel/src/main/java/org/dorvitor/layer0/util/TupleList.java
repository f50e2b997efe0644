/*
 * Stores rows of objects in insertion order and reads single cells by row and column.
 */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of fixed-width tuples.
 */
public class TupleList
	{
	private final List<Object[]> mTuples;

	public TupleList(int aWidth, int aCapacity)
		{
		mTuples = new ArrayList<Object[]>(aCapacity);
		}

	public void put(Object[] aTuple)
		{
		mTuples.add(aTuple);
		}

	public int size()
		{
		return mTuples.size();
		}

	public Object get(int aRow, int aColumn)
		{
		// A row or column out of range throws.
		return mTuples.get(aRow)[aColumn];
		}
	}
