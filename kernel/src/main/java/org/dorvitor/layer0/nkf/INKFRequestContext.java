package org.dorvitor.layer0.nkf;

import org.dorvitor.container.ILogger;
import org.dorvitor.urii.IMetaRepresentation;

/**
 * What an endpoint sees of the kernel while it runs: its request, its parameters, and the means
 * to issue sub-requests and build its response.
 */
public interface INKFRequestContext
	{
	IKernelContext getKernelContext();
	INKFRequestReadOnly getThisRequest();
	/** The raw value of an endpoint parameter: text, or an Element; null when absent. */
	Object getParamValue(String aName);

	/**
	 * These only build requests; pass them to issueRequest or issueRequestForResponse.
	 */
	INKFRequest createRequest(String aIdentifier);
	/**
	 * Addresses the endpoint by id instead of resolving an identifier.
	 */
	INKFRequest createRequestToEndpoint(String aEndpointId);
	Object issueRequest(INKFRequest aRequest) throws NKFException;
	INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException;
	/**
	 * source, sink and meta build and issue a request in one call, and throw NKFException when it
	 * fails.
	 */
	Object source(String aIdentifier) throws NKFException;
	Object source(String aIdentifier, Class aClass) throws NKFException;
	void sink(String aIdentifier, Object aValue) throws NKFException;
	IMetaRepresentation meta(String aIdentifier) throws NKFException;

	/** From null, a representation, or another response whose representation, headers and expiry it takes. */
	INKFResponse createResponseFrom(Object aRepresentation);
	/** A null logger means the kernel's. */
	NKFException createFormattedException(String aId, String aMessageId, ILogger aLogger, Throwable aCause, Object[] aArgs);

	void logRaw(int aLevel, String aMessage);
	void logFormatted(int aLevel, String aMessageId, Object[] aArgs);
	String formatMessage(String aMessageId, Object[] aArgs);
	}
