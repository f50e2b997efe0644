/*
 * Stores string pairs in insertion order as two-element arrays, read back by index.
 */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of string pairs; duplicates allowed.
 */
public class PairList
	{
	private final List<String[]> mPairs;

	public PairList(int aCapacity)
		{
		mPairs = new ArrayList<String[]>(aCapacity);
		}

	public void put(String aValue1, String aValue2)
		{
		mPairs.add(new String[] { aValue1, aValue2 });
		}

	public int size()
		{
		return mPairs.size();
		}

	public String getValue1(int aIndex)
		{
		// An index outside 0..size()-1 throws IndexOutOfBoundsException.
		return mPairs.get(aIndex)[0];
		}

	public String getValue2(int aIndex)
		{
		return mPairs.get(aIndex)[1];
		}
	}
