/*
 * Carries one endpoint invocation: it holds the resolved request, the endpoint's parameters, the
 * scope and owning space, and one response that the endpoint fills. Each sub-request goes through
 * issueRequestForResponse, which answers arg: and param: identifiers locally when it can,
 * otherwise hands the request to the kernel, and records every result as a dependency of this
 * response. setEndpoint resets the parameters, so setParameters must be called after it; the
 * lifecycle subclass keeps that order.
 */
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.ILogger;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.IKernelContext;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The context an endpoint runs in. Its sub-requests run in its scope unless set, inline on the
 * same thread; a context given a transport issues root requests, which the kernel schedules.
 */
public class NKFContextImpl implements INKFRequestContext, IKernelContext
	{
	protected final Kernel mKernel;
	/**
	 * The request this endpoint answers; null in lifecycle contexts, where no arg: identifier can
	 * be answered.
	 */
	private final RequestImpl mThisRequest;
	/**
	 * Handed to prepare, together with the scope, for each sub-request.
	 */
	private final IRequest mRequestIn;
	private IEndpoint mEndpoint;
	private ParametersImpl mParameters = ParametersImpl.EMPTY;
	private IRequestScopeLevel mRequestScope;
	private ISpace mSpace;
	/**
	 * Chooses between evaluate and issueRootRequest in issueRequestForResponse.
	 */
	private Object mTransport;
	/**
	 * The single response this context builds; createResponseFrom returns this same object on
	 * every call.
	 */
	protected final ResponseImpl mResponse;

	/** A context for aEndpoint answering aRequestIn, which resolved to aThisRequest. */
	public NKFContextImpl(IKernel aKernel, IRequest aRequestIn, RequestImpl aThisRequest, IEndpoint aEndpoint)
		{
		mKernel = (Kernel)aKernel;
		mRequestIn = aRequestIn;
		mThisRequest = aThisRequest;
		// Both the scope and the owning space come from the resolved request, and stay null when
		// it is null.
		mRequestScope = aThisRequest == null ? null : aThisRequest.getRequestScope();
		mSpace = mRequestScope == null ? null : mRequestScope.getSpace();
		mResponse = new ResponseImpl(aThisRequest, null, null);
		setEndpoint(aEndpoint);
		}

	public void setEndpoint(IEndpoint aEndpoint)
		{
		mEndpoint = aEndpoint;
		// Replaces any parameters set earlier with the endpoint's own, or with the empty set for a
		// null endpoint.
		mParameters = aEndpoint == null ? ParametersImpl.EMPTY : aEndpoint.getParameters();
		}

	public void setRequestScope(IRequestScopeLevel aScope)
		{
		// Only the scope changes; the owning space stays as the constructor or setSpace left it.
		mRequestScope = aScope;
		}

	/** aSpace owns this context; with a transport, its requests are root requests from that transport. */
	public void setSpace(ISpace aSpace, Object aTransport)
		{
		mSpace = aSpace;
		mTransport = aTransport;
		}

	public void setParameters(ParametersImpl aParameters)
		{
		mParameters = aParameters;
		}

	public ResponseImpl getResponse()
		{
		return mResponse;
		}

	public IKernelContext getKernelContext()
		{
		return this;
		}

	public IKernel getKernel()
		{
		return mKernel;
		}

	public IRequest getThisKernelRequest()
		{
		return mThisRequest;
		}

	public ISpace getOwningSpace()
		{
		return mSpace;
		}

	public void declareDependency(INKFResponseReadOnly aResponse)
		{
		// Only kernel responses can be declared: anything other than a ResponseImpl fails the
		// cast.
		mResponse.addDependency((ResponseImpl)aResponse, ((ResponseImpl)aResponse).getResolvedScope());
		}

	public void declareExpiryDependency()
		{
		mResponse.setExpiry(INKFResponse.EXPIRY_ALWAYS);
		}

	public INKFRequestReadOnly getThisRequest()
		{
		return mThisRequest;
		}

	public Object getParamValue(String aName)
		{
		return mParameters.getValue(aName);
		}

	public INKFRequest createRequest(String aIdentifier)
		{
		return new RequestImpl(aIdentifier);
		}

	public INKFRequest createRequestToEndpoint(String aEndpointId)
		{
		RequestImpl result = new RequestImpl("endpoint:" + aEndpointId);
		result.setTargetEndpoint(aEndpointId);
		return result;
		}

	public Object issueRequest(INKFRequest aRequest) throws NKFException
		{
		return issueRequestForResponse(aRequest).getRepresentation();
		}

	public INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException
		{
		// The request must be a RequestImpl, as createRequest builds; prepare gets the incoming
		// request and this context's scope before the identifier is read.
		RequestImpl request = (RequestImpl)aRequest;
		request.prepare(mRequestIn, mRequestScope);
		String id = request.getIdentifier();
		ResponseImpl result;
		// A by-value argument is answered from the value itself, converted to the requested class
		// and always expired; substring(4) strips the arg: prefix.
		if (id.startsWith("arg:") && mThisRequest != null && mThisRequest.isArgumentByValue(id.substring(4)))
			{
			result = new ResponseImpl(request, mThisRequest.getArgumentByValue(id.substring(4)), null);
			result.setExpiry(INKFResponse.EXPIRY_ALWAYS);
			result.setRepresentation(mKernel.convert(result, request.getRepresentationClass()));
			}
		else if (id.startsWith("param:") && getParamValue(id.substring(6)) instanceof Element)
			{
			// An inline XML parameter is deep-copied into a fresh document, so the declared
			// Element stays where it is.
			Document document = XMLUtils.newDocument();
			document.appendChild(document.importNode((Element)getParamValue(id.substring(6)), true));
			result = new ResponseImpl(request, document, null);
			result.setRepresentation(mKernel.convert(result, request.getRepresentationClass()));
			}
		else
			{
			if (id.startsWith("arg:") || id.startsWith("param:"))
				{
				// Text arguments and parameters hold an identifier: for arg:operand where this
				// request carries operand@res:/a, the request is reissued as res:/a, and a missing
				// value throws EX_NO_ARGUMENT.
				String name = id.substring(id.indexOf(':') + 1);
				Object value = id.startsWith("arg:") ? (mThisRequest == null ? null : mThisRequest.getArgumentValue(name)) : getParamValue(name);
				if (value == null)
					{
					throw createFormattedException("EX_NO_ARGUMENT", id.startsWith("arg:") ? "MSG_NO_ARGUMENT" : "MSG_NO_PARAM", null, null, new Object[] { name, mThisRequest });
					}
				request.setIdentifier(value.toString());
				}
			result = mTransport == null ? mKernel.evaluate(request) : mKernel.issueRootRequest(request, mTransport, mSpace);
			}
		// Every result, local or from the kernel, becomes a dependency of this context's response
		// with its resolved scope.
		mResponse.addDependency(result, result.getResolvedScope());
		return result;
		}

	public Object source(String aIdentifier) throws NKFException
		{
		return source(aIdentifier, null);
		}

	public Object source(String aIdentifier, Class aClass) throws NKFException
		{
		INKFRequest request = createRequest(aIdentifier);
		request.setRepresentationClass(aClass);
		return issueRequest(request);
		}

	public void sink(String aIdentifier, Object aValue) throws NKFException
		{
		INKFRequest request = createRequest(aIdentifier);
		request.setVerb(INKFRequestReadOnly.VERB_SINK);
		// The value travels as the primary argument; the returned representation is discarded.
		request.addPrimaryArgument(aValue);
		issueRequest(request);
		}

	public IMetaRepresentation meta(String aIdentifier) throws NKFException
		{
		INKFRequest request = createRequest(aIdentifier);
		request.setVerb(INKFRequestReadOnly.VERB_META);
		// Throws ClassCastException if the answer is not an IMetaRepresentation.
		return (IMetaRepresentation)issueRequest(request);
		}

	public INKFResponse createResponseFrom(Object aRepresentation)
		{
		// A ResponseImpl passes on its representation and, through copyFrom, its headers and
		// expiry; anything else, null included, becomes the representation as is.
		if (aRepresentation instanceof ResponseImpl)
			{
			ResponseImpl response = (ResponseImpl)aRepresentation;
			mResponse.setRepresentation(response.getRepresentation());
			mResponse.copyFrom(response);
			}
		else
			{
			mResponse.setRepresentation(aRepresentation);
			}
		return mResponse;
		}

	public NKFException createFormattedException(String aId, String aMessageId, ILogger aLogger, Throwable aCause, Object[] aArgs)
		{
		ILogger logger = aLogger == null ? mKernel.getLogger() : aLogger;
		// With no message id, the exception message falls back to the cause's toString, then to
		// aId.
		return new NKFException(aId, aMessageId == null ? null : logger.format(aMessageId, aArgs), aCause);
		}

	public void logRaw(int aLevel, String aMessage)
		{
		// Logged against this context's endpoint, which is null in lifecycle contexts.
		mKernel.getLogger().logRaw(aLevel, mEndpoint, aMessage);
		}

	public void logFormatted(int aLevel, String aMessageId, Object[] aArgs)
		{
		mKernel.getLogger().logRaw(aLevel, mEndpoint, formatMessage(aMessageId, aArgs));
		}

	public String formatMessage(String aMessageId, Object[] aArgs)
		{
		// Null arguments are formatted as an empty array.
		return mKernel.getLogger().format(aMessageId, aArgs == null ? new Object[0] : aArgs);
		}
	}
