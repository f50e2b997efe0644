/*
 * Callbacks the kernel makes as it runs requests: one when a request arrives from a transport,
 * then per request a cache hit, a failed resolution, an endpoint invocation and that endpoint's
 * response.
 */
package org.dorvitor.container;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/**
 * Told of every request the kernel runs. Durations are in timer units.
 */
public interface IKernelListener
	{
	void externalRequest(IRequest aRootRequest, Object aTransportInstance, ISpace aTransportSpace);
	void cacheHit(IRequest aRootRequest, IRequest aParentRequest, IRequest aRequest, IResponse aResponse);
	void resolutionFailure(IRequest aRootRequest, IRequest aParentRequest, IRequest aRequest, IResponse aResponse);
	void endpointInvoke(IRequest aRootRequest, IRequest aParentRequest, IRequest aRequestIn, IRequest aRequestOut, IEndpoint aEndpoint);
	/**
	 * With Timer, aDuration is in nanoseconds; dividing by getRelativeTimeDivisor (1000000) gives
	 * milliseconds.
	 */
	void endpointResponse(IRequest aRootRequest, IRequest aRequestIn, IEndpoint aEndpoint, long aDuration, IResponse aResponse);
	}
