/*
 * Holds a response's representation together with its meta: mime type, headers, expiry, and the
 * scope and cost figures the kernel reads. Expiry is checked through isExpired, which combines the
 * expiry type, an optional expiry function and every dependency added with addDependency. A
 * response built from another's meta takes over its values.
 */
package org.dorvitor.request.impl;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.layer0.nkf.INKFExpiryFunction;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IResponse;
import org.dorvitor.scheduler.IInternalResponseMeta;

/**
 * A response, which is also its own meta and its own expiry function: it is expired when its
 * expiry type or function says so, or as soon as a response it depends on is.
 */
public class ResponseImpl implements IResponse, INKFResponse, INKFResponseReadOnly, IInternalResponseMeta, INKFExpiryFunction
	{
	private final IRequest mRequest;
	private Object mRepresentation;
	private String mMimeType;
	private RequestResponseFieldsImpl mHeaders;
	private int mExpiryType = EXPIRY_DEPENDENT;
	private INKFExpiryFunction mExpiryFunction;
	private List<INKFExpiryFunction> mDependencies = new ArrayList<INKFExpiryFunction>(2);
	/**
	 * Integer.MAX_VALUE means no scope has been recorded yet; addDependency lowers it and setScope
	 * sets it.
	 */
	private int mResolvedScope = Integer.MAX_VALUE;
	private int mUnresolvedScope = Integer.MAX_VALUE;
	private long mCost;

	/** A response to aRequest, taking its meta from aMeta when one is given. */
	public ResponseImpl(IRequest aRequest, Object aRepresentation, IInternalResponseMeta aMeta)
		{
		mRequest = aRequest;
		mRepresentation = aRepresentation;
		if (aMeta != null)
			{
			// aMeta must be a ResponseImpl, or the cast throws ClassCastException.
			ResponseImpl meta = (ResponseImpl)aMeta;
			copyFrom(meta);
			// The dependency list is the same object as the source's, so dependencies added to
			// either one later show in both.
			mDependencies = meta.mDependencies;
			mResolvedScope = meta.mResolvedScope;
			mUnresolvedScope = meta.mUnresolvedScope;
			mCost = meta.mCost;
			}
		}

	/** Takes aSource's mime type, headers and expiry. */
	public void copyFrom(ResponseImpl aSource)
		{
		mMimeType = aSource.mMimeType;
		// Headers are copied, so later setHeader calls do not change the source; the expiry
		// function is shared.
		mHeaders = aSource.mHeaders == null ? null : new RequestResponseFieldsImpl(aSource.mHeaders);
		mExpiryType = aSource.mExpiryType;
		mExpiryFunction = aSource.mExpiryFunction;
		}

	public IRequest getRequest()
		{
		return mRequest;
		}

	public IInternalResponseMeta getMeta()
		{
		return this;
		}

	public Object getRepresentation()
		{
		return mRepresentation;
		}

	public void setRepresentation(Object aRepresentation)
		{
		mRepresentation = aRepresentation;
		}

	public String getMimeType()
		{
		return mMimeType;
		}

	public void setMimeType(String aMimeType)
		{
		mMimeType = aMimeType;
		}

	public void setHeader(String aName, Object aValue)
		{
		if (mHeaders == null)
			{
			mHeaders = new RequestResponseFieldsImpl(4);
			}
		// put replaces the first header of that name rather than adding another.
		mHeaders.put(aName, aValue);
		}

	public IRequestResponseFields getHeaders()
		{
		return mHeaders == null ? RequestResponseFieldsImpl.EMPTY : mHeaders;
		}

	public IRequestResponseFields getUserMetaData()
		{
		return getHeaders();
		}

	public boolean hasHeader(String aName)
		{
		// A header that is present with a null value also counts as absent.
		return getHeader(aName) != null;
		}

	public Object getHeader(String aName)
		{
		return getHeaders().getValue(aName);
		}

	public void setExpiry(int aType)
		{
		mExpiryType = aType;
		}

	public void setExpiry(int aType, INKFExpiryFunction aFunction)
		{
		mExpiryType = aType;
		mExpiryFunction = aFunction;
		}

	public INKFExpiryFunction getExpiry()
		{
		// Returning this means expiry checks go through isExpired and so include dependencies.
		return this;
		}

	public boolean isExpired()
		{
		return isExpired(System.currentTimeMillis());
		}

	public boolean isExpired(long aNow)
		{
		// Only EXPIRY_ALWAYS and the function are checked here; dependencies are checked in order,
		// and the loop stops at the first expired one.
		boolean result = mExpiryType == EXPIRY_ALWAYS || (mExpiryFunction != null && mExpiryFunction.isExpired(aNow));
		for (int i = 0; i < mDependencies.size() && !result; i++)
			{
			result = mDependencies.get(i).isExpired(aNow);
			}
		return result;
		}

	/** This response expires with aDependency and depends on the scope depth it resolved at. */
	public void addDependency(INKFExpiryFunction aDependency, int aScope)
		{
		mDependencies.add(aDependency);
		// Example: starting from MAX_VALUE, dependencies at depths 3 and 5 leave the unresolved
		// scope at 3; the resolved scope is not changed.
		mUnresolvedScope = Math.min(mUnresolvedScope, aScope);
		}

	public void setScope(int aResolvedScope, int aUnresolvedScope)
		{
		mResolvedScope = aResolvedScope;
		mUnresolvedScope = aUnresolvedScope;
		}

	public int getResolvedScope()
		{
		return mResolvedScope;
		}

	public int getUnresolvedScope()
		{
		return mUnresolvedScope;
		}

	public long getTotalCost()
		{
		return mCost;
		}

	public void setTotalCost(long aCost)
		{
		mCost = aCost;
		}

	public String toString()
		{
		return String.valueOf(mRepresentation);
		}
	}
