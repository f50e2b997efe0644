package org.dorvitor.container;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;

/**
 * Keeps responses while they are valid, keyed by identifier, verb and the spaces they depend on.
 */
public interface IRepresentationCache
	{
	void put(IResponse aResponse, IRequest aPrimaryRequest);
	void putAdditionalUnresolvedScope(IRequestScopeLevel aUnresolvedScope, int aHighwaterMark, IRequest aResolved);
	/**
	 * Returns null when nothing valid matches; the kernel only asks for SOURCE, EXISTS and META
	 * requests.
	 */
	IResponse get(IRequest aRequest);
	void stop();
	}
