package org.dorvitor.urii;

/**
 * The answer to a META request.
 */
public interface IMetaRepresentation
	{
	}
