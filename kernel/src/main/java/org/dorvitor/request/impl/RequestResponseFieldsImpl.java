/*
 * Keeps fields as two parallel lists, key i paired with value i, so order and repeated keys
 * survive; lookups by key return the first match.
 */
package org.dorvitor.request.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.request.IRequestResponseFields;

public class RequestResponseFieldsImpl implements IRequestResponseFields
	{
	public static final IRequestResponseFields EMPTY = new RequestResponseFieldsImpl(0);

	private final List<String> mKeys;
	private final List<Object> mValues;

	public RequestResponseFieldsImpl(int aCapacity)
		{
		mKeys = new ArrayList<String>(aCapacity);
		mValues = new ArrayList<Object>(aCapacity);
		}

	public RequestResponseFieldsImpl(IRequestResponseFields aFields)
		{
		// Copies the fields in order, with four spare slots for fields added later.
		this(aFields.size() + 4);
		for (int i = 0; i < aFields.size(); i++)
			{
			add(aFields.getKey(i), aFields.getValue(i));
			}
		}

	public Object getValue(String aKey)
		{
		// The first match wins; an absent key gives null, and so does a null value.
		int i = mKeys.indexOf(aKey);
		return i < 0 ? null : mValues.get(i);
		}

	public int size()
		{
		return mKeys.size();
		}

	public String getKey(int aIndex)
		{
		return mKeys.get(aIndex);
		}

	public Object getValue(int aIndex)
		{
		return mValues.get(aIndex);
		}

	/** Appends a value, keeping any earlier one under the same key. */
	public void add(String aKey, Object aValue)
		{
		mKeys.add(aKey);
		mValues.add(aValue);
		}

	/** Replaces the first value under the key, or appends it. */
	public void put(String aKey, Object aValue)
		{
		// Example: after add(a,1) and add(a,2), put(a,3) gives a=3, a=2, and remove(a) then leaves
		// only a=2.
		int i = mKeys.indexOf(aKey);
		if (i < 0)
			{
			add(aKey, aValue);
			}
		else
			{
			mValues.set(i, aValue);
			}
		}

	/** Removes the first value under the key. */
	public void remove(String aKey)
		{
		int i = mKeys.indexOf(aKey);
		if (i >= 0)
			{
			mKeys.remove(i);
			mValues.remove(i);
			}
		}
	}
