/*
 * Wraps one configured overlay endpoint as a space that forms one link in a BranchMergeOverlay
 * chain. The overlay is the space's only mapping. postCommissionSpace commissions it, binding it
 * first if it is late bound, and preDecommissionSpace tears down its mapping before the superclass
 * teardown. Ordinary requests resolve through the overlay. META requests, and requests that an
 * unbound overlay leaves unresolved, go to the delegate space, which also supplies the class
 * loader.
 */
package org.dorvitor.module.standard.builtin.branchmerge;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.impl.SpaceElementsImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.layer0.util.TupleList;
import org.dorvitor.module.standard.ILateBound;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.StandardSpaceMeta;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ClassLoaderWithExports;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;

public class BranchMergeSpace extends StandardSpace
    {

    private IStandardEndpoint mOverlay;
    private ISpace mDelegateSpace;
    private ISpace mNextSpace;
    private BranchMergeOverlay mOwner;

    /**
     * aNextSpace is the space the overlay's "space" parameter points at. aDelegateSpace is the
     * space wrapped by the whole branch-merge overlay, used for META requests and fallback
     * resolution.
     */
    public BranchMergeSpace(BranchMergeOverlay aBranchMerge, IStandardEndpoint aOverlay, 
                            ISpace aDelegateSpace, ISpace aNextSpace,
                            String aName, BranchMergeOverlay aOwner)
        {
        // The space is built within the owner's standard space and its owning module.
        super(aBranchMerge.getStandardSpace(), 
              aBranchMerge.getStandardSpace().getOwningModule(),
              null);
        setName(aName);
        setMappings(new IStandardEndpoint[]{ aOverlay });
        mOverlay = aOverlay;
        mDelegateSpace = aDelegateSpace;
        mNextSpace = aNextSpace;
        mOwner = aOwner;
        }

    @Override
    public void postCommissionSpace() throws Exception
        {
        super.postCommissionSpace();
        // A late-bound overlay is replaced by the endpoint that bind returns, which is then
        // commissioned against this space. The bind context uses a fresh root scope with empty
        // parameters.
        if (mOverlay instanceof ILateBound)
            {
            ILateBound lateBound = (ILateBound)mOverlay;
            IKernel kernel = getKernel();
            IRequestScopeLevel scope = RequestScopeLevelImpl.createRootScopeLevel(this);
            NKFLifecycleEventContextImpl context = new NKFLifecycleEventContextImpl
                (kernel, scope, this, ParametersImpl.EMPTY);
            mOverlay = lateBound.bind(context);
            mOverlay.onCommissionEndpoint(kernel, this);
            }
        // Runs for both plain and late-bound overlays after any binding, so the mapping step sees
        // the final endpoint.
        IRequestScopeLevel scope = RequestScopeLevelImpl.createRootScopeLevel(this);
        mOverlay.postCommissionMapping(scope);
        }

    @Override
    public void preDecommissionSpace() throws Exception
        {
        IRequestScopeLevel scope = RequestScopeLevelImpl.createRootScopeLevel(this);
        // The overlay mapping is decommissioned before the superclass teardown, the reverse of the
        // order in postCommissionSpace.
        mOverlay.preDecommissionMapping(scope);
        super.preDecommissionSpace();
        }

    @Override
    public void onResolve(INKFResolutionContext aContext) throws Exception
        {
        INKFRequestReadOnly req = aContext.getRequestToResolve();
        // META requests bypass the overlay: an empty identifier resolves to this space,
        // and anything else goes to the delegate.
        if (req.getVerb() == INKFRequestReadOnly.VERB_META)
            {
            if (req.getIdentifier().equals(""))
                {
                aContext.createResolutionResponse(this);
                }
            else
                {
                aContext.delegateResolution(mDelegateSpace);
                }
            }
        else
            {
            mOverlay.onResolve(aContext);
            // When the overlay is bound but sets no response, nothing is set here either, and the
            // request stays unresolved in this space.
            if (!aContext.isResponseSet())
                {
                // If the overlay is not yet bound, pass resolution
                // through to the delegate space.
                boolean ready = !(mOverlay instanceof ILateBound) || ((ILateBound)mOverlay).isBound();
                if (!ready)
                    aContext.delegateResolution(mDelegateSpace);
                }
            }
        }
    
    @Override
    public void onMeta(INKFRequestContext aContext) throws Exception
        {
        // The meta lists the overlay's parts, each paired with the space it delegates to and with
        // the overlay as the endpoint that exposes it.
        StandardSpaceMeta result = new StandardSpaceMeta(getName(), null, null, null);
        ISpaceElements overlayElements = mOverlay.getParts(aContext);
        TupleList partsTuples = new TupleList(3, overlayElements.size());
        for (int i=0; i < overlayElements.size(); i++)
            {
            IIdentifier id = overlayElements.getIdentifier(i);
            partsTuples.put(new Object[]{ id, overlayElements.getDelegatedSpace(i), mOverlay});
            }
        result.setParts(new SpaceElementsImpl(partsTuples));
        aContext.createResponseFrom(result);
        }

    public ISpace getDelegateSpace()
        { return mDelegateSpace; }
    
    public ISpace getNextSpace()
        { return mNextSpace; }
    
    @Override
    public String toString()
        { return "BranchMergeSpace[" + getName() + "]"; }
    
    /**
     * Classes are loaded through the delegate space's class loader, not one belonging to this
     * space.
     */
    @Override
    public ClassLoaderWithExports getClassLoader()
        { return mDelegateSpace.getClassLoader(); }
    
    }
