package org.dorvitor.request;

/**
 * A request as the kernel sees it.
 */
public interface IRequest
	{
	String getIdentifier();
	int getVerb();
	Class getRepresentationClass();
	IRequestScopeLevel getRequestScope();
	/** The request whose endpoint issued this one, null for a root request. */
	IRequest getParent();
	/** The value of argument aIndex: 0 is the primary argument. */
	Object getValue(int aIndex);
	/**
	 * Zero unless it is set.
	 */
	int getPriority();
	}
