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

/**
 * A StandardSpace is an implementation of a NKF Space using IStandardEndpoint elements
 * as its mappings. Requests are resolved by asking each mapping in turn.
 * <p>
 * A StandardSpace manages its own metadata, creates its own static scope for its endpoints
 * and handles late binding of ILateBound endpoints.
 */
public class StandardSpace extends NKFCombinedEndpointSpaceImpl {

	/**
	 * The parent space if it exists.
	 */
	private final StandardSpace mParentSpace;
	
	/**
	 * The owning Module for this space
	 */
	private final StandardModule mOwner;
	
	/**
	 * The DOM Element representing the configuration data for the Space. It may be null.
	 */
	private final Element mConfig;
	
	/**
	 * The static scope built from the chain of spaces from the root down to this Space.
	 */
	private final IRequestScopeLevel mStaticScope;
	
	/**
	 * The spaces of the static scope, this Space first and the root space last.
	 */
	private final StandardSpace[] mStaticScopeArray;
	
	/**
	 * The result of the last request for meta. This may well be expired. 
	 */
	private INKFResponseReadOnly mLastMetaResponse;
	
	/**
	 * A lock used to allow only one thread to enter the late-binding process. 
	 */
	private AtomicBoolean mBindingLock = new AtomicBoolean();
	
	/**
	 * Flag of the late-binding process. This starts off false and flips to true only when we do a successful bind.
	 */
	private boolean mIsBound;
	
	/**
	 * The name of the Space.
	 */
	private String mName;
	
	/**
	 * The IStandardEndpoint elements implementing the mappings in this space.
	 */
	protected IStandardEndpoint[] mMappings;
	
	/**
	 * A dictionary of key/value pairs describing the state of this space, such as initialisation problems.
	 */
	private IRequestResponseFields mState = RequestResponseFieldsImpl.EMPTY;
	
	/**
	 * The precached hash of this Space. This value does not change.
	 */
	private int mHash;
	
	/**
	 * An expiry function attached to meta responses issued from this Space. It is invalidated
	 * when late-bound endpoints are bound so that the meta is recomputed.
	 */
	private GoldenThreadExpiryFunction mInvalidationExpiry;
	
	/**
	 * Timer recording last request for meta. 
	 */
	private long mLast;
	/**
	 * Count of consecutive requests for meta. 
	 */
	private long mTotal;
	
	/**
	 * Construct a Standard Space.
	 * @param aParentSpace The owning parent of this Space. It may be null.
	 * @param aOwner The module that defines this Space.
	 * @param aConfig The DOM element reflecting the configuration of this space. It may be null.
	 */
	public StandardSpace(StandardSpace aParentSpace, StandardModule aOwner, Element aConfig) {
		declareThreadSafe();
		mParentSpace = aParentSpace;
		mOwner = aOwner;
		mConfig = aConfig;
		// The identity hash is cached so hashCode does not depend on state that changes during the
		// lifecycle.
		mHash = System.identityHashCode( this );

		mName="";
		
		//Create a list of them
		List<StandardSpace> spaces = new ArrayList<>();
		StandardSpace s = this;
		while (s != null) {
		    spaces.add(s); 
		    s = s.getParent();
		}

		// Walk up from root to me, creating static scope for each
		IRequestScopeLevel staticScope = RequestScopeLevelImpl.createRootScopeLevel(spaces.get(spaces.size() - 1));
		
		// mStaticScopeArray holds this space at index 0 and the root at the last index;
		// getStaticScope relies on that order.
		mStaticScopeArray = new StandardSpace[spaces.size()];
		mStaticScopeArray[spaces.size() - 1] = spaces.get(spaces.size() - 1);
		
		for (int i = spaces.size() - 2; i >= 0; i--) {
		    s = spaces.get(i); 
		    staticScope = RequestScopeLevelImpl.createNonDurableScopeLevel(s, staticScope);
		    mStaticScopeArray[i] = s;
		}

		mStaticScope = staticScope;
		
		// Creates the first expiry function only; there is no earlier one to invalidate.
		invalidateMeta(false, false);
	}

	/**
	 * Fetch the protospace if there is one.
	 * @return The protospace or null if there is no protospace.
	 */
	public StandardSpace getProtoSpace() {
		return mState==null ? null : (StandardSpace)mState.getValue("protospace");
	}
	
	public void releaseReferences() {
		mLastMetaResponse=null; 
		mState=null;
	}
	
	@Override
	public int hashCode() {
		return mHash;
	}
	
	public void setName(String aName) {
		mName=aName;
	}

	/**
	 * Get the name of this Space.
	 * @return the name.
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * Set the IStandardEndpoint elements mapped in this Space.
	 * @param aMappings An array of IStandardEndpoint elements defining the object mapping into this Space.
	 */
	public void setMappings(IStandardEndpoint[] aMappings) {
		mMappings=aMappings;
	}
	
	/**
	 * Return a Element representing the configuration of this Space.
	 * @return The Element element defining this Space. It may return null.
	 */
	public Element getConfigElement() {
		return mConfig;
	}

	/**
	 * Get the owning parent Space for this Space.
	 * @return The parent Space.
	 */
	public StandardSpace getParent() {
		return mParentSpace;
	}

	/**
	 * Return the kernel that is managing this space.
	 * @return The managing kernel.
	 */
	@Override
	public IKernel getKernel() {
		return super.getKernel();
	}

	/**
	 * Return the name of the Module that contains this Space. 
	 * @return The owning name of this space.
	 */
	public String getOwnerName() {
		return mOwner.getMeta().getIdentifier();
	}

	/**
	 * Return the module that contains this Space. 
	 * @return The owning module of this space.
	 */
	public StandardModule getOwningModule() {
		return mOwner;
	}
	
	/**
	 * Return the index of a supplied IStandardEndpoint this Space.
	 * @param aMapping The IStandardEndpoint to find.
	 * @return The index of the element. It may return zero if it doesn't know 
	 */
	public int getIndexOfMapping(IStandardEndpoint aMapping) {
		// Returns 0 both for the first mapping and for one that is not found, so 0 alone does not
		// confirm membership.
		int result = 0;
		if( mMappings != null ) {
			for (int i=0; i<mMappings.length ; i++) {
				if (aMapping == mMappings[i]) {
					result=i;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Return the ClassLoader defined for this Space. This gets the classloader of its owning module.
	 * @return The classloader of the owning module.
	 */
	@Override
	public ClassLoaderWithExports getClassLoader() {
		return mOwner.getClassLoader();
	}
	
	@Override
	public void onCommissionSpace(IKernel aKernel) throws Exception {
		super.onCommissionSpace(aKernel);
		int errors = 0;
	    // Each endpoint is commissioned on its own; a failure nulls its slot, logs it and records
	    // it as a state problem instead of aborting the space.
	    for (int i=0; i<mMappings.length; i++) {
			IStandardEndpoint mapping = mMappings[i];
			try {
				mapping.onCommissionEndpoint(aKernel, this);
		    } catch (Throwable e ) {
		    	mMappings[i] = null;
		    	errors++;
		        ILogger logger = getKernel().getLogger();
		        String toString;
		        // toString of a failing endpoint may itself throw or return null, so the class
		        // name is used as a fallback for the log message.
		        try {
		        	toString =  mapping.toString();
		            if (toString==null) {
		                toString = mapping.getClass().getName(); 
		            }
		        } catch (Exception toStringException) {
		            toString = mapping.getClass().getName();
		            logger.logRaw(1, this, Utils.throwableToString(toStringException));
		        }
		        String msg = logger.format("MSG_STD_ENDPOINT_COMMISSION_FAILED", new Object[] { mName, toString, Utils.throwableToString(e) });
				logger.logRaw(1, this, msg);
				setInitialisationProblem(msg);
			}
	    }
	    
	    // Failed endpoints are compacted out so every later loop can assume mMappings has no null
	    // entries, keeping the original order of the survivors.
	    if( errors > 0 ) {
	    	IStandardEndpoint[] newMappings = new IStandardEndpoint[ mMappings.length - errors ];
	    	int j = 0;
		    for (int i=0; i<mMappings.length; i++) {
		    	IStandardEndpoint mapping = mMappings[i];
				if( mapping != null ) {
					newMappings[j++] = mapping;
				}
	    	}
		    mMappings = newMappings;
	    }
	}
	
	void setInitialisationProblem(String aProblem) {
		setState("problem",aProblem);
	}
	
	void clearInitialisationProblems() {
		// Only a non-empty state is mutated; the shared EMPTY instance is never changed, and
		// mState is reset to EMPTY once no keys remain.
		if( mState != RequestResponseFieldsImpl.EMPTY ) {
			RequestResponseFieldsImpl state = (RequestResponseFieldsImpl) mState;
			// All entries under the key "problem" are removed, since setInitialisationProblem adds
			// one entry for each problem.
			while( state.getValue("problem") != null) {
				state.remove("problem");
			}
			if( state.size() == 0 ) { 
				mState = RequestResponseFieldsImpl.EMPTY;
			}
		}
	}
	
	protected void setState(String aKey, Object aRepresentation) {
		// The shared EMPTY fields are replaced by a private instance before the first add.
		if( mState == RequestResponseFieldsImpl.EMPTY ) {
			mState = new RequestResponseFieldsImpl(10);
		}
		RequestResponseFieldsImpl state = (RequestResponseFieldsImpl) mState;
		state.add(aKey,aRepresentation);
	}
	
	@Override
	public void postCommissionSpace() throws Exception {
		super.postCommissionSpace();
		// Late-bound endpoints are bound before postCommission so that the endpoints notified are
		// the bound ones.
		bindIfNeeded();
		// Set the Context classloader to this space
		Thread.currentThread().setContextClassLoader( this.getClassLoader() );
	    for (int i=0; i<mMappings.length; i++) {
			IStandardEndpoint mapping = mMappings[i];
			try {
				mapping.postCommissionMapping(mStaticScope);
		    } catch (Throwable e) {
		        ILogger logger = getKernel().getLogger();
				String msg = logger.format("MSG_STD_ENDPOINT_POSTCOMMISSION_FAILED", new Object[] { mapping.toString(), Utils.throwableToString(e) });
				logger.logRaw(1, this, msg);
			}
	    } 
	}
	
	@Override
	public void preDecommissionSpace() throws Exception {
		Thread.currentThread().setContextClassLoader( this.getClassLoader() );
	    for (int i=0; i<mMappings.length; i++) {
			IStandardEndpoint mapping = mMappings[i];
		    try {
		    	mapping.preDecommissionMapping(mStaticScope);
		    } catch (Exception e) {
		        ILogger logger = getKernel().getLogger();
				String msg = logger.format("MSG_STD_ENDPOINT_PREDECOMMISSION_FAILED", new Object[] { mapping.toString(), Utils.throwableToString(e) });
				logger.logRaw(1, this, msg);
		    }
	    }
	    super.preDecommissionSpace();
	}

	@Override
	public void onDecommissionSpace() throws Exception {
	    for (int i=0; i<mMappings.length; i++) {
			IStandardEndpoint mapping = mMappings[i];
		    try {
		    	mapping.onDecommissionEndpoint();
		    } catch (Exception e) {
		        ILogger logger = getKernel().getLogger();
				String msg = logger.format("MSG_STD_ENDPOINT_DECOMMISSION_FAILED", new Object[] { mapping.toString(), Utils.throwableToString(e) });
				logger.logRaw(1, this, msg);
		    }
	    }
		super.onDecommissionSpace();
	}
	
	/**
	 * Return true if the request id given is requesting this space.
	 * @param aRequestId The request id.
	 * @return true if this request is for this space.
	 */
	protected boolean isThisSpaceResolve(String aRequestId) {
		// an empty identifier refers to this space
		return aRequestId.length() == 0;
	}
	
	public void onResolve(INKFResolutionContext aContext)
	throws Exception {
		if (mOwner.disableResolve()) {
			return;
		}
		if (aContext.isDebugResolve()) {
			onResolveDebug(aContext);
		} else {
			INKFRequestReadOnly toResolve = aContext.getRequestToResolve();
		    // Any verb other than META is offered to each mapping in order; the first mapping that
		    // sets a response wins, so mapping order is resolution priority.
		    if (toResolve.getVerb() != INKFRequestReadOnly.VERB_META) {
				bindIfNeeded();
		        for (int i=0; i < mMappings.length; i++) {
					IStandardEndpoint mapping = mMappings[i];
					// set the current endpoint before asking the mapping to resolve
					((NKFResolutionContextImpl)aContext).setEndpoint(mapping);
					mapping.onResolve(aContext);
		        	if (aContext.isResponseSet()) {
		        		return;
		        	}
		        }	
			} else {
				// META is the verb innerGetSpaceMeta uses; an empty identifier
				// resolves to this space, otherwise the identifier is looked up among the parts
				// listed in the space meta.
				String idString = toResolve.getIdentifier();
				//if this space then create context response
				if (isThisSpaceResolve(idString)) {
			    	aContext.createResolutionResponse(this);
			    }	else {
					//Get the meta data and find the appropriate element to return
					StandardSpaceMeta meta = innerGetSpaceMeta(aContext);
			    	Object[] mapping = meta.getMappingWithId(idString);
			    	if (mapping != null) {
			    		IStandardEndpoint endpoint = (IStandardEndpoint)mapping[0];
			    		String absolute = (String)mapping[1]; 
				    	// The static scope returned is rebuilt on top of the scope of the current
				    	// kernel request, not the fixed root-based mStaticScope.
				    	IRequestScopeLevel parentScope = ((IRequest)aContext.getKernelContext().getThisKernelRequest().
				    										getValue(0)).getRequestScope();
				    	aContext.createResolutionResponse(endpoint, absolute, getStaticScope(parentScope));
			    	} else {
				    	// An unknown part identifier gets a null response, which differs from the
				    	// debug path where no response is created.
				    	aContext.createResponseFrom(null);
			    	}
			    }
			}
		}
	}

	private void onResolveDebug(INKFResolutionContext aContext) throws Exception {
		INKFRequestReadOnly toResolve = aContext.getRequestToResolve();
	    if (toResolve.getVerb() != INKFRequestReadOnly.VERB_META) {
			bindIfNeeded();
			NKFResolutionContextImpl ctx = (NKFResolutionContextImpl)aContext;
	        for (int i=0; i<mMappings.length; i++) {
				IStandardEndpoint mapping = mMappings[i];
				ctx.setEndpoint(mapping);
				aContext.addResolutionDebug("**", 0, null);
				mapping.onResolve(aContext);
	        	if (aContext.isResponseSet()) {
					String msg = getKernel().getLogger().format("STDR_MATCH",new Object[] {mapping});
					aContext.insertResolutionDebug(msg, 0, mapping);
	        		// In debug mode the matching mapping stops the loop after recording a match;
	        		// each non-matching mapping records a no-match message.
	        		break;
	        	}
				String msg = getKernel().getLogger().format("STDR_NO_MATCH",new Object[] {mapping});
				aContext.insertResolutionDebug(msg, 0, mapping);
	        }	
		} else {
			String idString = toResolve.getIdentifier();
			//if this space then create context response
			if (isThisSpaceResolve(idString)) {
		    	aContext.createResolutionResponse(this);
		    	addResolveDebug(aContext,"STDR_CTX_META",this);
		    }	else {
				//Get the meta data and find the appropriate element to return
				StandardSpaceMeta meta = innerGetSpaceMeta(aContext);
		    	Object[] mapping = meta.getMappingWithId(idString);
		    	if (mapping != null) {
		    		IStandardEndpoint endpoint = (IStandardEndpoint)mapping[0];
			    	aContext.createResolutionResponse(endpoint);
			    	addResolveDebug(aContext, "STDR_PART_META", endpoint);
		    	} 
		    }
		}
	}
	
	private void addResolveDebug( INKFResolutionContext aContext, String aMessageId, Object aOptionalParameter) {
    	String message;
    	if (aOptionalParameter == null) {
	    	message = getKernel().getLogger().format(aMessageId,new Object[]{});
    	} else {
	    	message = getKernel().getLogger().format(aMessageId,new Object[]{aOptionalParameter.toString()});
    	}
		aContext.addResolutionDebug(message, 0, null);
	}
	
	/**
	 * Rebuilds the static scope chain from root to this space, with the root level orphaned onto
	 * aParent. For a root, child and grandchild, the array is [grandchild, child, root] and levels
	 * are made for root, then child, then grandchild.
	 */
	private IRequestScopeLevel getStaticScope(IRequestScopeLevel aParent) {
	    IRequestScopeLevel result = RequestScopeLevelImpl.createOrphanedRootScopeLevel (mStaticScopeArray[mStaticScopeArray.length - 1], aParent);
	    for (int i = mStaticScopeArray.length - 2; i >= 0; i--) {
	        result = RequestScopeLevelImpl.createNonDurableScopeLevel(mStaticScopeArray[i], result);
	    }
	    return result;
	}
	
	/**
	 * Returns the cached meta while it is unexpired; otherwise requests it again, throttled so a
	 * burst of lookups does not re-request meta on every call.
	 */
	private StandardSpaceMeta innerGetSpaceMeta(INKFRequestContext aContext) throws Exception {
		INKFResponseReadOnly resp = mLastMetaResponse;

		if ((resp == null) || resp.isExpired()) {
			// Throttle meta requests: after COUNT requests each within PERIOD ms of the last,
			// only request again when the count reaches RETRY
			final long PERIOD = 200;
			final long COUNT = 20;
			final long RETRY = 100;
			long now = System.currentTimeMillis();
			// Calls within 200 ms of the previous one count as consecutive; a gap of 200 ms or
			// more resets the count to 0.
			if ((now - mLast) < PERIOD) {
				mTotal++;
			} else {
				mTotal = 0;
			}
			mLast = now;
			// Requests for the first 20 consecutive calls, then only when the count reaches 100,
			// after which it drops back to 20, so a sustained burst issues one request per 80
			// calls. Skipped calls reuse mLastMetaResponse, which may be expired; while there is
			// none yet, every call requests.
			if ((resp == null) || (mTotal < COUNT) || (mTotal >= RETRY)) {
		        INKFRequest req = aContext.createRequest("");
		        req.setVerb(INKFRequestReadOnly.VERB_META);
		        req.setRepresentationClass(StandardSpaceMeta.class);
		        resp = aContext.issueRequestForResponse(req);
				mLastMetaResponse = resp;
				if (mTotal >= RETRY) {
					mTotal = COUNT;
				}
			}
		}
        
        //get rep and type check
        return (StandardSpaceMeta)resp.getRepresentation();
	}
	
	public void onMeta(INKFRequestContext aContext) throws Exception {
		INKFResponseReadOnly resp = mLastMetaResponse;

		// Reuses the previous meta while valid and declares a dependency on it so the new response
		// expires with it.
		if ((resp != null) && !resp.isExpired()) {
			// Reuse the last meta response while it is still valid
			aContext.createResponseFrom(resp.getRepresentation());
			aContext.getKernelContext().declareDependency(resp);
		} else {
			// clear the prior initialisation problems
			clearInitialisationProblems();

			TupleList partsTuples = new TupleList(3, 32);
			IRequestScopeLevel scope = getStaticScope(aContext.getKernelContext().getThisKernelRequest().getRequestScope());
String desc = "in module "+getOwningModule().getMeta().getName();
			StandardSpaceMeta result = new StandardSpaceMeta(mName, desc, null, null);
			
			bindIfNeeded();
			
			for (int i=0; i< mMappings.length; i++) {
				IStandardEndpoint mapping = mMappings[i];
				try {
					((NKFContextImpl)aContext).setRequestScope(scope);
					// set the endpoint context for this mapping
					((NKFContextImpl)aContext).setEndpoint(mapping);
					ISpaceElements parts = mapping.getParts(aContext);
					// A mapping returning null parts contributes nothing; one returning an empty
					// set is still listed once as an anonymous entry with itself as endpoint.
					if (parts != null) {
						if (parts.size()>0) {
							for (int j=0; j < parts.size(); j++) {
								IIdentifier partId = parts.getIdentifier(j);
								if (partId != null) {
									result.putMapping(partId.toString(), mapping);
								}
								IEndpoint ep = parts.getPhysicalEndpoint(j);
								// A part without its own physical endpoint is attributed to the
								// mapping that listed it.
								if (ep == null) {
									ep = mapping;
								}
								partsTuples.put(new Object[] {partId, parts.getDelegatedSpace(j), ep});
							}
						} else {
							partsTuples.put(new Object[] {null, null, mapping});
						}
					}
				} catch (Exception e) {
					IDorviTorException ex	= Utils.createFormattedException(
												"EX_STD_DURING_GETPARTS",
												"MSG_STD_DURING_GETPARTS",
												getKernel().getLogger(),
												e,
												new Object[] {mapping.toString(), toString()}
											);
					String msg = ex.toString();
					getKernel().getLogger().logRaw(1, this, msg);
					setInitialisationProblem(msg);
					// A failure in getParts makes this response depend on expiry, so the meta is
					// recomputed on a later request rather than cached with the error.
					aContext.getKernelContext().declareExpiryDependency();
				}
			}
			
			result.setParts(new SpaceElementsImpl(partsTuples));
			result.setAdditionalFields(mState);

			INKFResponse response = aContext.createResponseFrom(result);
			
			// The expiry function is read into a local once; after final binding it is null and
			// the meta response carries no binding expiry.
			INKFExpiryFunction expiry = mInvalidationExpiry;
			if( expiry != null ) {
				response.setExpiry(INKFResponse.EXPIRY_FUNCTION, expiry);
			}
			
		}
	}
	
	private void invalidateMeta(boolean aFinalInvalidation, boolean aNoInvalidation) {
		if ((mInvalidationExpiry != null) && !aNoInvalidation) {
			mInvalidationExpiry.invalidate();
		}
		if (!aFinalInvalidation) {
			// new expiry function for meta responses issued from this space
			mInvalidationExpiry = new GoldenThreadExpiryFunction("StandardSpace Binding Expiration");
		} else {
			// final state of this space lifecycle
			mInvalidationExpiry = null;
		}
	}
	
	/**
	 * Late binding runs in at most one thread at a time; a thread that loses the compareAndSet
	 * does not wait and returns the current bound flag, which may still be false, so callers
	 * continue with the mappings as they stand.
	 */
	private boolean bindIfNeeded() throws Exception {
		boolean bound = mIsBound;
		if( !bound ) {
			boolean acquired = mBindingLock.compareAndSet(false, true);
			if( acquired ) {
				try {
					int status = innerBind();
					// Bit 1 of the status means every late-bound mapping is now bound; only then
					// is mIsBound set, so later calls skip the lock entirely.
					if( (status & 1) == 1 ) {
						// we've bound the final pieces
						bound = true;
						mIsBound = true;
					}
					
					// If any mapping was bound in this pass, meta responses issued earlier are
					// invalidated; the expiry function is replaced unless binding is now complete,
					// in which case it is set to null.
					if( (status & 2) == 2 ) {
						// some pieces were forced to bind, so invalidate current meta response
						invalidateMeta(bound, false);
					} else if (status == 1 ){
						// there were no pieces left to bind, set final meta invalidation
						invalidateMeta(true, true);
					}
				} finally {
					// The lock is released even when innerBind throws, so a failed pass leaves
					// binding open to the next caller.
					mBindingLock.set(false);
				}
			}
		}
		return bound;
	}
	
	/*
	 * Bits set in return value:
	 *   1 = All bindings are now completed.
	 *   2 = At least one binding was required.
	 */
	private int innerBind() throws Exception {
		// The lifecycle context is created lazily, only when the first unbound mapping is found,
		// and then shared by all later binds in this pass.
		NKFLifecycleEventContextImpl context = null;
		// Starts as 1 (all complete); bit 2 is ORed in for each forced bind, and a failed bind
		// clears bit 1 with &= 2 while keeping any bit 2 already set.
		int bound = 1;
        for (int i=0; i<mMappings.length; i++) {
			IStandardEndpoint mapping = mMappings[i];
			if( mapping instanceof ILateBound ) {
				ILateBound lateBound = (ILateBound)mapping;
				try {
					if( !lateBound.isBound() ) {
						if( context == null ) {
							context = new NKFLifecycleEventContextImpl(this.getKernel(), mStaticScope, this, getParameters());
						}
						IStandardEndpoint boundMapping = lateBound.bind(context);
						boundMapping.onCommissionEndpoint(getKernel(), this);
						// The bound endpoint replaces the late-bound one in place, so the mapping
						// index is unchanged and later resolves use the bound endpoint.
						mMappings[i] = boundMapping;
						bound |= 2;
					}
				} catch (IDorviTorException e) {
					// Finds the configuration child element at the same position as the failing
					// mapping to report with the error; if there are fewer children than i+1, the
					// whole space configuration is reported instead.
					Element config = null;
					if (mConfig != null) {
						config = XMLUtils.getFirstChildElement(mConfig);
						int j=0;
						while( j < i && config != null ) {
							config = XMLUtils.getNextSiblingElement(config);
							j++;
						}
						if( config == null ) {
							config = mConfig;
						}
					}
					SpaceFactory.logConstructionError(e, config, (StandardSpace)this.getSpace(), getKernel());
					bound &= 2;
				}
			}
        }
		return bound;
	}
	
	@Override
	public String toString() {
	    return mName;
	}
	
}
