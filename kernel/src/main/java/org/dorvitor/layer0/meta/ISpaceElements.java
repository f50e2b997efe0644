package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;

/**
 * The parts a space lists: each an identifier, the endpoint behind it and the space it is
 * delegated to, if any.
 */
public interface ISpaceElements
	{
	/**
	 * Each index from 0 to size()-1 names one element across all three getters.
	 */
	int size();
	IIdentifier getIdentifier(int aIndex);
	IEndpoint getPhysicalEndpoint(int aIndex);
	ISpace getDelegatedSpace(int aIndex);
	}
