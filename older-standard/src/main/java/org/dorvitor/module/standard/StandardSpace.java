/*
 * Holds an ordered array of endpoint mappings for a module space and routes kernel lifecycle,
 * resolution and metadata requests to them. The constructor walks the parent chain once to build a
 * fixed scope, which commissioning, decommissioning and late binding pass to the endpoints.
 * getStaticScope rebuilds that same chain beneath a caller's scope for meta requests. Endpoints
 * that fail commissioning are dropped, and late-bound mappings are replaced lazily by bindIfNeeded
 * under an atomic flag. Metadata built by onMeta is cached in mLastMetaResponse with an expiry
 * function that binding invalidates; resolution reads that meta for META requests and asks the
 * mappings in order for anything else.
 */
package org.dorvitor.module.standard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.ILogger;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.impl.SpaceElementsImpl;
import org.dorvitor.layer0.nkf.INKFExpiryFunction;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.impl.NKFCombinedEndpointSpaceImpl;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFResolutionContextImpl;
import org.dorvitor.layer0.util.GoldenThreadExpiryFunction;
import org.dorvitor.layer0.util.TupleList;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ClassLoaderWithExports;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IDorviTorException;
import org.w3c.dom.Element;

public class StandardSpace extends NKFCombinedEndpointSpaceImpl
{
	/**
	 * Null for a root space; the constructor follows this link to the top of the chain to build
	 * the scope.
	 */
	private final StandardSpace mParentSpace;
	private final StandardModule mOwner;
	private final Element mConfig;
	
	private final IRequestScopeLevel    mStaticScope;
	/**
	 * Index 0 is this space and the last index is the outermost ancestor, so getStaticScope can
	 * rebuild the chain from the root inward.
	 */
	private final StandardSpace[]       mStaticScopeArray;
	/**
	 * Last meta response issued from innerGetSpaceMeta; onMeta reuses it while it has not expired.
	 */
	private       INKFResponseReadOnly  mLastMetaResponse;
	
	/**
	 * True while one thread is inside innerBind; other threads do not wait and simply report not
	 * bound.
	 */
	private AtomicBoolean mBindingLock = new AtomicBoolean();
	private boolean  mIsBound;
	private String   mName;
	/**
	 * Order matters: resolution offers a request to each mapping in turn, and the first one that
	 * sets a response wins.
	 */
	protected IStandardEndpoint[]  mMappings;
	/**
	 * Shared EMPTY instance until the first setState call, then a private
	 * RequestResponseFieldsImpl that is published as the meta's additional fields.
	 */
	private IRequestResponseFields mState = RequestResponseFieldsImpl.EMPTY;
	/**
	 * Identity hash fixed at construction so hashCode stays the same when name or mappings change.
	 */
	private int mHash;
	/**
	 * Attached to each fresh meta response, so invalidating it expires every cached meta built
	 * before a binding change; it is null once binding is final.
	 */
	private GoldenThreadExpiryFunction mInvalidationExpiry;
	
	/**
	 * Time of the previous meta cache miss in innerGetSpaceMeta, used with mTotal to detect
	 * bursts.
	 */
	private long mLast;
	private long mTotal;
	
	public StandardSpace(StandardSpace aParentSpace, StandardModule aOwner, Element aConfig)
	{
		declareThreadSafe();
		mParentSpace = aParentSpace;
		mOwner = aOwner;
		mConfig = aConfig;
		mHash = System.identityHashCode(this);
		mName="";
		
		// Collects this space and its ancestors, nearest first. For example, with parent P and
		// grandparent G the list is [this, P, G].
		List<StandardSpace> spaces = new ArrayList<StandardSpace>();
		
		StandardSpace space = this;
		while (space != null)
		{
			spaces.add(space);
			space = space.getParent();
		}
		
		// The outermost ancestor gets the root scope. Each nearer space then wraps the previous
		// scope, so with [this, P, G] the result is this over P over G.
		IRequestScopeLevel scope = RequestScopeLevelImpl.createRootScopeLevel(spaces.get(spaces.size()-1));
		mStaticScopeArray = new StandardSpace[spaces.size()];
		int i = spaces.size()-1;
		mStaticScopeArray[i] = spaces.get(i);
		for (i = spaces.size() - 2; i >= 0; i--)
		{
			space = spaces.get(i);
			scope = RequestScopeLevelImpl.createNonDurableScopeLevel(space, scope);
			mStaticScopeArray[i] = space;
		}
		mStaticScope = scope;
		
		// mInvalidationExpiry is still null here, so this only creates the first expiry function
		// and invalidates nothing.
		invalidateMeta(false, false);
	}
	
	public StandardSpace getProtoSpace()
	{
		return (StandardSpace)mState.getValue("protospace");
	}
	
	public int hashCode()
	{
		return mHash;
	}
	
	public void setName(String aName)
	{
		mName = aName;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public void setMappings(IStandardEndpoint[] aMappings)
	{
		mMappings = aMappings;
	}
	
	public Element getConfigElement()
	{
		return mConfig;
	}
	
	public StandardSpace getParent()
	{
		return mParentSpace;
	}
	
	public IKernel getKernel()
	{
		return super.getKernel();
	}
	
	public String getOwnerName()
	{
		return mOwner.getMeta().getIdentifier();
	}
	
	public StandardModule getOwningModule()
	{
		return mOwner;
	}
	
	/**
	 * Compares by reference and returns 0 both when the mapping is absent and when no mappings are
	 * set.
	 */
	public int getIndexOfMapping(IStandardEndpoint aMapping)
	{
		int result = 0;
		if (mMappings != null)
		{
			for (int i = 0; i < mMappings.length; i++)
			{
				if (aMapping == mMappings[i])
				{
					result = i;
					break;
				}
			}
		}
		return result;
	}
	
	public ClassLoaderWithExports getClassLoader()
	{
		return mOwner.getClassLoader();
	}
	
	public void onCommissionSpace(IKernel aKernel)
		throws Exception
	{
		super.onCommissionSpace(aKernel);
		int errors = 0;
		// Commissions each endpoint separately so one failure does not stop the rest. A failed
		// slot is nulled here and removed afterwards, because the array cannot be shortened inside
		// the loop.
		for (int i = 0; i < mMappings.length; i++)
		{
			IStandardEndpoint  mapping = mMappings[i];
			try
			{
				mapping.onCommissionEndpoint(aKernel, this);
			}
			catch (Throwable e)
			{
				mMappings[i] = null;
				errors++;
				ILogger logger = getKernel().getLogger();
				String toString;
				try
				{
					// toString may throw or return null, so the class name stands in for the log
					// message.
					toString = mapping.toString();
					if (toString == null) toString = mapping.getClass().getName();
				} catch(Exception toStringException) {
					toString = mapping.getClass().getName();
					logger.logRaw(1, this, Utils.throwableToString(toStringException));
				}
				String msg = logger.format("MSG_STD_ENDPOINT_COMMISSION_FAILED", new Object[] { mName, toString, Utils.throwableToString(e) });
				logger.logRaw(1, this, msg);
				setInitialisationProblem(msg);
			}
		}
		
		// Compacts out the nulled slots and keeps order. For example, 5 mappings with failures at
		// 1 and 3 become the 3 survivors 0, 2, 4.
		if (errors > 0)
		{
			//Bit heavyweight, but only happens when there's a problem
			IStandardEndpoint[] newMappings = new IStandardEndpoint[mMappings.length-errors];
			int j = 0;
			for (int i = 0; i < mMappings.length; i++)
			{
				IStandardEndpoint mapping = mMappings[i];
				if (mapping != null) newMappings[j++] = mapping;
			}
			mMappings = newMappings;
		}
	}
	
	void setInitialisationProblem(String aProblem)
	{
		setState("problem", aProblem);
	}
	
	/**
	 * setState adds entries rather than replacing them, so several "problem" entries can exist;
	 * the loop removes each of them. The state goes back to EMPTY only when nothing else is left
	 * in it.
	 */
	void clearInitialisationProblems()
	{
		if(mState != RequestResponseFieldsImpl.EMPTY)
		{
			RequestResponseFieldsImpl state = (RequestResponseFieldsImpl)mState;
			while(state.getValue("problem") != null)
			{
				state.remove("problem");
			}
			if(state.size() == 0)
			{
				mState = RequestResponseFieldsImpl.EMPTY;
			}
		}
	}
	
	protected void setState(String aKey, Object aRepresentation)
	{
		// Lazily swaps the shared EMPTY instance for a private field set before the first write,
		// so EMPTY itself is never modified.
		if(mState == RequestResponseFieldsImpl.EMPTY) mState = new RequestResponseFieldsImpl(10);  
		((RequestResponseFieldsImpl)mState).add(aKey, aRepresentation);
	}
	
	public void postCommissionSpace()
		throws Exception
	{
		super.postCommissionSpace();
		// Late-bound mappings are bound before postCommissionMapping, so endpoints receive their
		// bound form where binding succeeds.
		bindIfNeeded();
		// Sets the module's class loader as the thread's context loader for the endpoint
		// callbacks; it is not restored afterwards.
		Thread.currentThread().setContextClassLoader(getClassLoader());
		for (int i = 0; i < mMappings.length; i++)
		{
			IStandardEndpoint mapping = mMappings[i];
			try
			{
				mapping.postCommissionMapping(mStaticScope);
			}
			catch (Throwable e)
			{
				ILogger logger = getKernel().getLogger();
				String msg = logger.format("MSG_STD_ENDPOINT_POSTCOMMISSION_FAILED", new Object[] { mapping.toString(), Utils.throwableToString(e) });
				logger.logRaw(1, this, msg);
			}
		}
	}
	
	public void preDecommissionSpace()
		throws Exception
	{
		// Endpoints are torn down before the superclass, which is the reverse of commissioning
		// where the superclass runs first.
		Thread.currentThread().setContextClassLoader(getClassLoader());
		for (int i = 0; i < mMappings.length; i++)
		{
			IStandardEndpoint mapping = mMappings[i];
			try
			{
				mapping.preDecommissionMapping(mStaticScope);
			}
			catch (Exception e)
			{
				ILogger logger = getKernel().getLogger();
				String msg = logger.format("MSG_STD_ENDPOINT_PREDECOMMISSION_FAILED", new Object[] { mapping.toString(), Utils.throwableToString(e) });
				logger.logRaw(1, this, msg);
			}
		}
		super.preDecommissionSpace();
	}
	
	public void onDecommissionSpace()
		throws Exception
	{
		for (int i = 0; i < mMappings.length; i++)
		{
			IStandardEndpoint mapping = mMappings[i];
			try
			{
				mapping.onDecommissionEndpoint();
			}
			catch (Exception e)
			{
				ILogger logger = getKernel().getLogger();
				String msg = logger.format("MSG_STD_ENDPOINT_DECOMMISSION_FAILED", new Object[] { mapping.toString(), Utils.throwableToString(e) });
				logger.logRaw(1, this, msg);
			}
		}
		super.onDecommissionSpace();
	}
	
	/**
	 * Protected so subclasses can decide which identifiers address the space itself; here only the
	 * empty string does.
	 */
	protected boolean isThisSpaceResolve(String aRequestId)
	{
		return (aRequestId.length() == 0);
	}
	
	public void onResolve(INKFResolutionContext aContext)
		throws Exception 
	{
		// When the owning module disables resolution, no response is set, so this space matches
		// nothing.
		if(mOwner.disableResolve())
		{
			return;
		}
		
		if(aContext.isDebugResolve())
		{
			onResolveDebug(aContext);
		}
		else
		{
			INKFRequestReadOnly toResolve = aContext.getRequestToResolve();
			// META requests: an empty identifier addresses the space itself, any
			// other identifier is looked up among the parts declared by the mappings.
			if(toResolve.getVerb() == INKFRequestReadOnly.VERB_META)
			{
				String idString = toResolve.getIdentifier();
				if(isThisSpaceResolve(idString))
				{
					aContext.createResolutionResponse(this);
				}
				else
				{
					StandardSpaceMeta meta = innerGetSpaceMeta(aContext);
					Object[] mapping = meta.getMappingWithId(idString);
					if(mapping != null)
					{
						IStandardEndpoint endpoint = (IStandardEndpoint) mapping[0];
						String absolute = (String) mapping[1];
						
						// The resolved part is given a scope rebuilt from this space's chain on
						// top of the scope of the request being resolved.
						IRequestScopeLevel parentScope = ((IRequest)aContext.getKernelContext().getThisKernelRequest().getValue(0)).getRequestScope();
						aContext.createResolutionResponse(endpoint, absolute, getStaticScope(parentScope));
					}
					else
					{
						// Sets an explicit null response for an unknown part identifier, which
						// ends resolution here.
						aContext.createResponseFrom(null);
					}
				}
			}
			else
			{
				// Binds late-bound mappings before resolving so the loop below sees their bound
				// forms.
				bindIfNeeded();
				for (int i = 0; i < mMappings.length; i++)
				{
					IStandardEndpoint mapping = mMappings[i];
					((NKFResolutionContextImpl) aContext).setEndpoint(mapping);
					mapping.onResolve(aContext);
					if (aContext.isResponseSet()) break;
				}
			}
		}
	}

	/**
	 * Follows the same path as onResolve but records debug text for each step. Unlike onResolve,
	 * it sets no response when a META part identifier is not found.
	 */
	private void onResolveDebug(INKFResolutionContext aContext) throws Exception
	{
		INKFRequestReadOnly toResolve = aContext.getRequestToResolve();
		if(toResolve.getVerb() == INKFRequestReadOnly.VERB_META)
		{
			String idString = toResolve.getIdentifier();
			if(isThisSpaceResolve(idString))
			{
				aContext.createResolutionResponse(this);
				addResolveDebug(aContext, "STDR_CTX_META", null);
			}
			else
			{
				StandardSpaceMeta meta = innerGetSpaceMeta(aContext);
				Object[] mapping = meta.getMappingWithId(idString);
				if(mapping != null)
				{
					IStandardEndpoint endpoint = (IStandardEndpoint) mapping[0];
					aContext.createResolutionResponse(endpoint);
					addResolveDebug(aContext, "STDR_PART_META", endpoint);
				}
			}
		}
		else
		{
			NKFResolutionContextImpl ctx = (NKFResolutionContextImpl)aContext;
			for (int i = 0; i < mMappings.length; i++)
			{
				IStandardEndpoint mapping = mMappings[i];
				ctx.setEndpoint(mapping);
				aContext.addResolutionDebug("**");
				mapping.onResolve(aContext);
				if (aContext.isResponseSet())
				{
					String msg = getKernel().getLogger().format("STDR_MATCH", new Object[] { mapping });
					// Inserts the match or no-match line at position 0 after the mapping has run,
					// so it appears before any lines that the mapping added.
					aContext.insertResolutionDebug(msg, 0, null);
					break;
				}
				else
				{
					String msg = getKernel().getLogger().format("STDR_NO_MATCH", new Object[] { mapping });
					aContext.insertResolutionDebug(msg, 0, null);
				}
			}
		}
	}
	
	private void addResolveDebug(INKFResolutionContext aContext, String aMessageId, Object aOptionalParameter)
	{
		String message;
		if(aOptionalParameter == null)
		{
			message = getKernel().getLogger().format(aMessageId, new Object[0]);
		}
		else
		{
			message = getKernel().getLogger().format(aMessageId, new Object[] { aOptionalParameter.toString() });
		}
		aContext.addResolutionDebug(message);
	}
	
	/**
	 * Builds the same chain as the constructor, but the outermost space gets an orphaned root
	 * attached to aParent. A fresh chain is built on every call.
	 */
	private IRequestScopeLevel getStaticScope(IRequestScopeLevel aParent)
	{
		IRequestScopeLevel scope = RequestScopeLevelImpl.createOrphanedRootScopeLevel(mStaticScopeArray[mStaticScopeArray.length-1], aParent);
		for (int i = mStaticScopeArray.length - 2; i >= 0; i--)
		{
			scope = RequestScopeLevelImpl.createNonDurableScopeLevel(mStaticScopeArray[i], scope);
		}
		return scope;
	}
	
	/*
	 * Throttles meta re-requests: once COUNT calls arrive each within PERIOD of the
	 * previous one, the last response is reused and only refreshed when the count
	 * reaches RETRY, after which it drops back to COUNT.
	 */
	
	private StandardSpaceMeta innerGetSpaceMeta(INKFRequestContext aContext) throws Exception
	{
		// hold strong ref just in case
			INKFResponseReadOnly resp = mLastMetaResponse;
			// On a fresh hit the cached response is used without touching the burst counters.
			if ((resp == null) || (resp.isExpired()))
			{
				final long PERIOD = 200; //millis
				final long COUNT = 20;
				final long RETRY = 100;
				long now = System.currentTimeMillis();
				// Counts consecutive misses that arrive less than 200 ms apart; a slower miss
				// resets the count to 0.
				if ((now - mLast) < PERIOD)
				{
					mTotal++;
				}
				else
				{
					mTotal=0;
				}
				mLast=now;
				// Once the counter passes COUNT, a miss reuses the stale response; at RETRY one
				// fresh request is issued and the counter resets to COUNT. So under sustained
				// bursts only one of every 80 misses (COUNT to RETRY) re-queries, e.g. the 20th to
				// 99th fast calls all reuse the old meta. With no response yet, every call requests.
				if ((resp == null) || (mTotal < COUNT) || (mTotal >= RETRY))
				{
					// get meta from self
					INKFRequest req = aContext.createRequest("");
					req.setVerb(INKFRequestReadOnly.VERB_META);
					req.setRepresentationClass(StandardSpaceMeta.class);
					resp = aContext.issueRequestForResponse(req);
					mLastMetaResponse = resp;
					if (mTotal >= RETRY) mTotal = COUNT;
				}
			}
		
		// resp can still be expired here when throttled; it is used anyway.
		return (StandardSpaceMeta)resp.getRepresentation();
	}
	
	/**
	 * Builds this space's StandardSpaceMeta, or returns the cached one while it has not expired.
	 */
	public void onMeta(INKFRequestContext aContext) throws Exception
	{
		INKFResponseReadOnly resp = mLastMetaResponse;
		if ((resp != null) && (!resp.isExpired()))
		{
			aContext.createResponseFrom(resp.getRepresentation());
			// Declaring the cached response as a dependency makes the caller's result expire
			// together with it.
			aContext.getKernelContext().declareDependency(resp);
		}
		else
		{
			// Problems are recorded again while the parts are rebuilt, so earlier ones are cleared
			// first.
			clearInitialisationProblems();
			// Each tuple has three columns: part identifier, delegated space and physical
			// endpoint.
			TupleList partsTuples = new TupleList(3, 32);
			IRequestScopeLevel scope = getStaticScope(aContext.getKernelContext().getThisKernelRequest().getRequestScope());
			StandardSpaceMeta result = new StandardSpaceMeta(mName, null, null, null);
			bindIfNeeded();
			for (int i = 0; i < mMappings.length; i++)
			{
				IStandardEndpoint mapping = mMappings[i];
				try
				{
					((NKFContextImpl) aContext).setRequestScope(scope);
					((NKFContextImpl) aContext).setEndpoint(mapping);
					ISpaceElements parts = mapping.getParts(aContext);
					// A mapping with null parts contributes nothing. A mapping with no parts still
					// adds one tuple with a null identifier and itself as the endpoint.
					if (parts != null)
					{
						if (parts.size() > 0)
						{
							for (int j = 0; j < parts.size(); j++)
							{
								IIdentifier partId = parts.getIdentifier(j);
								if (partId != null) result.putMapping(partId.toString(), mapping);
								IEndpoint ep = parts.getPhysicalEndpoint(j);
								// Falls back to the mapping itself when a part names no physical
								// endpoint.
								if (ep == null) ep = mapping;
								partsTuples.put(new Object[] { partId, parts.getDelegatedSpace(j), ep });
							}
						}
						else
						{
							partsTuples.put(new Object[] { null, null, mapping });
						}
					}
				}
				catch (Exception e)
				{
					IDorviTorException ex = Utils.createFormattedException(
						"EX_STD_DURING_GETPARTS", 
						"MSG_STD_DURING_GETPARTS", 
						getKernel().getLogger(),
						e, 
						new Object[] { mapping.toString(), toString() });
					String msg = ex.toString();
					getKernel().getLogger().logRaw(1, this, msg);
					setInitialisationProblem(msg);
				}
			}
			result.setParts(new SpaceElementsImpl(partsTuples));
			result.setAdditionalFields(mState);
			INKFResponse response = aContext.createResponseFrom(result);
			// Read into a local once, because binding can replace or null the field at the same
			// time.
			INKFExpiryFunction expiry = mInvalidationExpiry;
			if (expiry != null)
			{
				response.setExpiry(INKFResponse.EXPIRY_FUNCTION, expiry);
			}
		}
	}
	
	/**
	 * aFinalInvalidation leaves no expiry function, so later meta responses carry none.
	 * aNoInvalidation skips invalidating the current one, so responses already cached stay valid.
	 */
	private void invalidateMeta(boolean aFinalInvalidation, boolean aNoInvalidation)
	{
		if ((mInvalidationExpiry != null) && (!aNoInvalidation))
		{
			mInvalidationExpiry.invalidate();
		}
		if (!aFinalInvalidation)
		{
			mInvalidationExpiry = new GoldenThreadExpiryFunction("StandardSpace Binding Expiration");
		}
		else
		{
			mInvalidationExpiry = null;
		}
	}
	
	private boolean bindIfNeeded() throws Exception
	{
		{
			boolean bound = mIsBound;
			if (!bound)
			{
				// Only permit a single binding attempt at a time
				boolean acquired = mBindingLock.compareAndSet(false,true);
				if (acquired) try
				{
					int status = innerBind();
					// Bit 1 means every late-bound mapping is now bound and bit 2 means at least
					// one was newly bound. Status 3 invalidates cached meta and then drops the
					// expiry function; status 2 invalidates it and installs a fresh one.
					if ((status & 1) == 1)
					{
						bound = true;
						mIsBound = true;
					}
					if ((status & 2) == 2)
					{
						invalidateMeta(bound, false);
					}
					else if (status == 1)
					{
						// Bound with nothing newly bound: drop the expiry without invalidating it
						invalidateMeta(true, true);
					}
				}
				finally
				{
					// Released in finally so that an exception from innerBind does not block later
					// binding attempts.
					mBindingLock.set(false);
				}
			}
			return bound;
		}
	}
	
	/**
	 * @return 1/true if maps are bound.  2 if one or more maps was bound
	 */
	private int innerBind() throws Exception
	{
		NKFLifecycleEventContextImpl context = null;
		int bound = 1;
		for (int i = 0; i < mMappings.length; i++)
		{
			IStandardEndpoint mapping = mMappings[i];
			if (mapping instanceof ILateBound)
			{
				ILateBound lateBound = (ILateBound) mapping;
				try
				{
					if (!lateBound.isBound())
					{
						if (context == null)
						{
							// Created once on the first unbound mapping and shared by all mappings
							// bound in this pass.
							context = new NKFLifecycleEventContextImpl(getKernel(), mStaticScope, this, getParameters());
						}
						IStandardEndpoint boundMapping = lateBound.bind(context);
						boundMapping.onCommissionEndpoint(getKernel(), this);
						// The bound replacement is commissioned before it takes the slot, so
						// resolution never sees an uncommissioned endpoint there.
						mMappings[i] = boundMapping;
						bound |=2;
					}
				}
				catch (IDorviTorException e)
				{
					Element config = null;
					if (mConfig != null)
					{
						// Looks for the i-th child element of the config as the location to
						// report. It falls back to the whole config element when there are fewer
						// children than mappings.
						config = XMLUtils.getFirstChildElement(mConfig);
						int j = 0;
						while (config != null)
						{
							if (j == i)
								break;
							config = XMLUtils.getNextSiblingElement(config);
							j++;
						}
						
						if (config == null)
							config = mConfig;
					}
					SpaceFactory.logConstructionError(e, config, (StandardSpace) getSpace(), getKernel());
					// Clears bit 1 so the space stays unbound and binding is retried on a later
					// call. Bit 2 is kept if an earlier mapping in this pass was bound.
					bound &=2;
				}
			}
		}
		return bound;
	}
	
	public String toString()
	{
		return mName;
	}
}
