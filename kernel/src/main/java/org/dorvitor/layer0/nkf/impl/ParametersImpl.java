package org.dorvitor.layer0.nkf.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * An endpoint's parameters from its declaration: each is text (an identifier) or an Element
 * (inline XML).
 */
public class ParametersImpl
	{
	/**
	 * Shared by every context without an endpoint, so setValue on it affects them all.
	 */
	public static final ParametersImpl EMPTY = new ParametersImpl();

	/**
	 * A HashMap, so getValue gives null both for an absent name and for a null value.
	 */
	private final Map<String, Object> mValues = new HashMap<String, Object>();

	public Object getValue(String aName)
		{
		return mValues.get(aName);
		}

	public void setValue(String aName, Object aValue)
		{
		mValues.put(aName, aValue);
		}
	}
