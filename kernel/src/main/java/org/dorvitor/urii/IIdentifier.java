package org.dorvitor.urii;

/**
 * An identifier; toString gives its text.
 */
public interface IIdentifier
	{
	}
