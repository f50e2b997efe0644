/*
 * Records how one scope level's space resolves a request: an endpoint with its identifier and
 * scope, a delegate space, or a direct answer. The kernel request is a META request for the same
 * identifier at that level, carrying the request to resolve as its primary argument, and the
 * request to resolve also serves as the incoming request for sub-requests. Debug messages go to a
 * list shared with nested resolutions; a null list turns debugging off.
 */
package org.dorvitor.layer0.nkf.impl;

import java.util.List;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/**
 * Asks the space of one scope level to resolve a request. Its kernel request is a resolve
 * request whose primary argument is the request to resolve.
 */
public class NKFResolutionContextImpl extends NKFContextImpl implements INKFResolutionContext
	{
	private final RequestImpl mToResolve;
	private final IRequestScopeLevel mLevel;
	private IEndpoint mResolvedEndpoint;
	private String mResolvedIdentifier;
	private IRequestScopeLevel mResolvedScope;
	private ISpace mDelegate;
	private boolean mAnswered;
	private final List<String> mDebug;

	public NKFResolutionContextImpl(IKernel aKernel, RequestImpl aToResolve, IRequestScopeLevel aLevel, List<String> aDebug)
		{
		super(aKernel, aToResolve, resolveRequest(aToResolve, aLevel), null);
		mToResolve = aToResolve;
		mLevel = aLevel;
		mDebug = aDebug;
		}

	private static RequestImpl resolveRequest(RequestImpl aToResolve, IRequestScopeLevel aLevel)
		{
		RequestImpl result = new RequestImpl(aToResolve.getIdentifier());
		result.setVerb(INKFRequestReadOnly.VERB_META);
		result.setRequestScope(aLevel);
		result.addPrimaryArgument(aToResolve);
		return result;
		}

	public boolean isDebugResolve()
		{
		return mDebug != null;
		}

	public INKFRequestReadOnly getRequestToResolve()
		{
		return mToResolve;
		}

	public void createResolutionResponse(IEndpoint aEndpoint)
		{
		// Keeps the original identifier and uses this level as the scope.
		createResolutionResponse(aEndpoint, mToResolve.getIdentifier(), mLevel);
		}

	public void createResolutionResponse(IEndpoint aEndpoint, String aIdentifier, IRequestScopeLevel aScope)
		{
		mResolvedEndpoint = aEndpoint;
		mResolvedIdentifier = aIdentifier;
		mResolvedScope = aScope;
		}

	public void delegateResolution(ISpace aSpace)
		{
		mDelegate = aSpace;
		}

	/** Resolves the request in aSpace pushed over this level at once; true when it resolved there. */
	public boolean resolveInto(ISpace aSpace) throws Exception
		{
		// The pushed level is non-durable and shares the debug list; a found endpoint, identifier
		// and scope are copied into this context.
		NKFResolutionContextImpl result = mKernel.resolve(mToResolve, RequestScopeLevelImpl.createNonDurableScopeLevel(aSpace, mLevel), mDebug);
		if (result != null && result.getResolvedEndpoint() != null)
			{
			createResolutionResponse(result.getResolvedEndpoint(), result.getResolvedIdentifier(), result.getResolvedScope());
			}
		// Also true when this context already had a response before the call.
		return isResponseSet();
		}

	/** Answers the request itself, with no endpoint: a null response declines. */
	public INKFResponse createResponseFrom(Object aRepresentation)
		{
		// Flagged before the inherited response is filled, so isResponseSet reports it.
		mAnswered = true;
		return super.createResponseFrom(aRepresentation);
		}

	public boolean isResponseSet()
		{
		// Any one of the three outcomes counts as set.
		return mResolvedEndpoint != null || mDelegate != null || mAnswered;
		}

	public IEndpoint getResolvedEndpoint()
		{
		return mResolvedEndpoint;
		}

	public String getResolvedIdentifier()
		{
		return mResolvedIdentifier;
		}

	public IRequestScopeLevel getResolvedScope()
		{
		return mResolvedScope;
		}

	public ISpace getDelegate()
		{
		return mDelegate;
		}

	public boolean isAnswered()
		{
		return mAnswered;
		}

	public void addResolutionDebug(String aMessage, int aLevel, Object aEndpoint)
		{
		// The level and endpoint are ignored; only the text is kept, and only while debugging.
		if (mDebug != null)
			{
			mDebug.add(aMessage);
			}
		}

	/** Puts the message in place of the last "**" placeholder, or adds it. */
	public void insertResolutionDebug(String aMessage, int aLevel, Object aEndpoint)
		{
		if (mDebug != null)
			{
			// lastIndexOf matches an entry equal to "**", not one containing it: for [a, **, b],
			// inserting x gives [a, x, b].
			int i = mDebug.lastIndexOf("**");
			if (i < 0)
				{
				mDebug.add(aMessage);
				}
			else
				{
				mDebug.set(i, aMessage);
				}
			}
		}
	}
