package org.dorvitor.request;

import org.dorvitor.urii.ISpace;

/**
 * One level of a request scope: a space over its parent level.
 */
public interface IRequestScopeLevel
	{
	ISpace getSpace();
	IRequestScopeLevel getParent();
	/** 0 for a level without a parent, else its parent's depth + 1. */
	int getDepth();
	/**
	 * One more than getDepth, counting this level.
	 */
	int getAvailableDepth();
	}
