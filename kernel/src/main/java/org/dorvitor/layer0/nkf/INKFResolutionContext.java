package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/**
 * Handed to each space of a request's scope in turn; the first that sets a response wins.
 */
public interface INKFResolutionContext extends INKFRequestContext
	{
	/**
	 * Check this before building debug text, since messages are only kept when it is true.
	 */
	boolean isDebugResolve();
	INKFRequestReadOnly getRequestToResolve();
	/** The endpoint runs with the request's scope cut at the resolving level. */
	void createResolutionResponse(IEndpoint aEndpoint);
	/** The endpoint runs with the given identifier and scope. */
	void createResolutionResponse(IEndpoint aEndpoint, String aIdentifier, IRequestScopeLevel aScope);
	/** Resolution goes on in aSpace, pushed over the current level. */
	void delegateResolution(ISpace aSpace);
	/**
	 * True once an endpoint, a delegate space or a direct answer has been set.
	 */
	boolean isResponseSet();
	void addResolutionDebug(String aMessage, int aLevel, Object aEndpoint);
	void insertResolutionDebug(String aMessage, int aLevel, Object aEndpoint);

	default void addResolutionDebug(String aMessage)
		{
		addResolutionDebug(aMessage, 0, null);
		}
	}
