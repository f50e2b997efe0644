/*
 * Groups values under keys, keeping keys in first-insertion order and each key's values in
 * insertion order, duplicates included.
 */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from each key to a list of values, keys kept in insertion order.
 */
public class MultiMap
	{
	private final Map<Object, List<Object>> mMap;
	/**
	 * Initial capacity for each new value list.
	 */
	private final int mValueCapacity;

	public MultiMap(int aKeyCapacity, int aValueCapacity)
		{
		mMap = new LinkedHashMap<Object, List<Object>>(aKeyCapacity);
		mValueCapacity = aValueCapacity;
		}

	public void put(Object aKey, Object aValue)
		{
		List<Object> values = mMap.get(aKey);
		if (values == null)
			{
			values = new ArrayList<Object>(mValueCapacity);
			mMap.put(aKey, values);
			}
		values.add(aValue);
		}

	public List get(Object aKey)
		{
		List<Object> values = mMap.get(aKey);
		// A present key gives its live list; an absent one gives an immutable empty list, so
		// adding to it throws.
		return values != null ? values : Collections.emptyList();
		}

	public Iterator keyIterator()
		{
		return mMap.keySet().iterator();
		}
	}
