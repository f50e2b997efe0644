/*
 * Holds one request's identifier, verb, scope, parent, arguments and target. Named arguments are
 * appended to the identifier as +name@encoded-value and read back by parsing it. By-value
 * arguments go into a map and appear in the identifier as a pbv: reference. Scope injection waits
 * until prepare gives the request a scope.
 */
package org.dorvitor.request.impl;

import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.urii.ActiveURIEncoding;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/**
 * A request, as both the kernel and the endpoints see it.
 */
public class RequestImpl implements IRequest, INKFRequest
	{
	private String mIdentifier;
	private int mVerb = VERB_SOURCE;
	private Class mRepresentationClass;
	private IRequestScopeLevel mScope;
	/**
	 * A space waiting to be layered over the scope once prepare supplies one.
	 */
	private ISpace mInjectedSpace;
	private IRequest mParent;
	private Object mPrimary;
	private Map<String, Object> mByValue;
	private String mTargetEndpoint;
	private int mPriority;

	public RequestImpl(String aIdentifier)
		{
		mIdentifier = aIdentifier;
		}

	/** A copy of this request for another identifier and scope, as an endpoint receives it. */
	public RequestImpl copy(String aIdentifier, IRequestScopeLevel aScope)
		{
		RequestImpl result = new RequestImpl(aIdentifier);
		result.mVerb = mVerb;
		result.mRepresentationClass = mRepresentationClass;
		result.mScope = aScope;
		result.mParent = mParent;
		result.mPrimary = mPrimary;
		// The by-value map is copied, so arguments added to the copy do not reach this request;
		// the parent and primary argument are shared references.
		result.mByValue = mByValue == null ? null : new HashMap<String, Object>(mByValue);
		result.mTargetEndpoint = mTargetEndpoint;
		result.mPriority = mPriority;
		return result;
		}

	public INKFRequest getIssuableClone()
		{
		return copy(mIdentifier, mScope);
		}

	/** Makes this request a sub-request of aParent, running in aScope unless its scope was set. */
	public void prepare(IRequest aParent, IRequestScopeLevel aScope)
		{
		mParent = aParent;
		// An explicitly set scope wins over aScope; only in that case is a pending injected space
		// applied, wrapping aScope in a non-durable level.
		if (mScope == null)
			{
			mScope = aScope;
			injectRequestScope(mInjectedSpace);
			}
		}

	public String getIdentifier()
		{
		return mIdentifier;
		}

	public void setIdentifier(String aIdentifier)
		{
		mIdentifier = aIdentifier;
		}

	public int getVerb()
		{
		return mVerb;
		}

	public void setVerb(int aVerb)
		{
		mVerb = aVerb;
		}

	public Class getRepresentationClass()
		{
		return mRepresentationClass;
		}

	public void setRepresentationClass(Class aClass)
		{
		mRepresentationClass = aClass;
		}

	public IRequestScopeLevel getRequestScope()
		{
		return mScope;
		}

	public void setRequestScope(IRequestScopeLevel aScope)
		{
		mScope = aScope;
		}

	public void injectRequestScope(ISpace aSpace)
		{
		// With no scope yet, or with a null space, the space is only remembered for prepare;
		// otherwise the current scope becomes the parent of a new non-durable level.
		if (mScope == null || aSpace == null)
			{
			mInjectedSpace = aSpace;
			}
		else
			{
			mScope = RequestScopeLevelImpl.createNonDurableScopeLevel(aSpace, mScope);
			}
		}

	public IRequest getParent()
		{
		return mParent;
		}

	/** The request that started this one's tree. */
	public IRequest getRoot()
		{
		IRequest result = this;
		while (result.getParent() != null)
			{
			result = result.getParent();
			}
		return result;
		}

	public Object getValue(int aIndex)
		{
		// Only index 0 holds a value; every other index gives null.
		return aIndex == 0 ? mPrimary : null;
		}

	public Object getPrimary()
		{
		return mPrimary;
		}

	public void addPrimaryArgument(Object aValue)
		{
		mPrimary = aValue;
		}

	public void addArgument(String aName, String aIdentifier)
		{
		// Example: identifier active:xslt with addArgument("operator", "res:/a.xsl") becomes
		// active:xslt+operator@ followed by the encoded value.
		mIdentifier = mIdentifier + "+" + aName + "@" + ActiveURIEncoding.encode(aIdentifier);
		}

	public void addArgumentByValue(String aName, Object aValue)
		{
		if (mByValue == null)
			{
			mByValue = new HashMap<String, Object>();
			}
		mByValue.put(aName, aValue);
		// The identifier carries the reference pbv:aName while the value itself stays in the map.
		addArgument(aName, "pbv:" + aName);
		}

	/** True when aName was added by value; its value is then getArgumentByValue(aName). */
	public boolean isArgumentByValue(String aName)
		{
		return mByValue != null && mByValue.containsKey(aName);
		}

	public Object getArgumentByValue(String aName)
		{
		// The map is null until a by-value argument is added, so isArgumentByValue must be checked
		// first.
		return mByValue.get(aName);
		}

	public String getArgumentValue(String aName)
		{
		// activeType is the text between the first colon and the first plus, e.g. xslt for
		// active:xslt+operator@x. Other names are looked up among the plus-separated parts after
		// the first plus; the first name@value match wins and its value is decoded, and no match
		// gives null.
		int start = mIdentifier.indexOf(':') + 1;
		int plus = mIdentifier.indexOf('+');
		if (aName.equals("activeType"))
			{
			return start == 0 ? null : mIdentifier.substring(start, plus < 0 ? mIdentifier.length() : plus);
			}
		String result = null;
		if (plus >= 0)
			{
			for (String argument : mIdentifier.substring(plus + 1).split("\\+"))
				{
				int at = argument.indexOf('@');
				if (at >= 0 && argument.substring(0, at).equals(aName))
					{
					result = ActiveURIEncoding.decode(argument.substring(at + 1));
					break;
					}
				}
			}
		return result;
		}

	public boolean argumentExists(String aName)
		{
		return getArgumentValue(aName) != null;
		}

	/** The id of the mapping this request targets, or null. */
	public String getTargetEndpoint()
		{
		return mTargetEndpoint;
		}

	public void setTargetEndpoint(String aEndpointId)
		{
		mTargetEndpoint = aEndpointId;
		}

	public int getPriority()
		{
		return mPriority;
		}

	public void setPriority(int aPriority)
		{
		mPriority = aPriority;
		}

	public String toString()
		{
		return RequestFactory.verbString(mVerb) + " " + mIdentifier;
		}
	}
