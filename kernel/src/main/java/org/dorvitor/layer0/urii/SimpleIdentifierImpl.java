/*
 * An identifier held as a plain string, which toString returns unchanged.
 */
package org.dorvitor.layer0.urii;

import org.dorvitor.urii.IIdentifier;

public class SimpleIdentifierImpl implements IIdentifier
	{
	private final String mIdentifier;

	public SimpleIdentifierImpl(String aIdentifier)
		{
		mIdentifier = aIdentifier;
		}

	public String toString()
		{
		return mIdentifier;
		}
	}
