package org.dorvitor.request;

/**
 * An ordered list of named values; a name may repeat.
 */
public interface IRequestResponseFields
	{
	Object getValue(String aKey);
	int size();
	/**
	 * Indexes run from 0 to size() - 1. getKey(i) and getValue(i) belong to the same entry.
	 */
	String getKey(int aIndex);
	Object getValue(int aIndex);
	}
