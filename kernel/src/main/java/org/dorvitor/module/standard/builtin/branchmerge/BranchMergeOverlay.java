/*
 * Builds, from an XML config, a set of overlay chains and routes each element of the wrapped
 * delegate space through one of them. createConfig reads the config and hands it to
 * BranchMergeConfig. Its constructor reads the delegate's element metadata, validates the config,
 * and builds each named overlay as a BranchMergeSpace chained through its "next" attribute. It
 * then assigns delegate element identifiers to branches. Resolution, request, meta and space
 * queries read the resulting elements table, metadata map and branch map, and destroy
 * decommissions the built overlay spaces, both on teardown and when construction fails part way.
 */
package org.dorvitor.module.standard.builtin.branchmerge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.ILogger;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.meta.impl.MetadataUtils;
import org.dorvitor.layer0.meta.impl.SpaceElementsImpl;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.util.FastSchematron;
import org.dorvitor.layer0.util.PairList;
import org.dorvitor.layer0.util.TupleList;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.SpaceFactory;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BranchMergeOverlay extends ConfiguredOverlayImpl
{

    /**
     * Pairs XPath expressions with message keys. Each expression selects nodes outside the allowed
     * shape: a config root holding only overlay and branch children, each with only its listed
     * attributes.
     */
    private static final PairList VALIDATION;
    
    static
        {
        VALIDATION = new PairList(5);
        VALIDATION.put("/*[name()!='config']", "MSG_STD_BM_1");
        VALIDATION.put("/config/*[name()!='overlay' and name()!='branch']", "MSG_STD_BM_2");
        VALIDATION.put("/config/overlay/attribute::*[name()!='name' and name()!='next']", "MSG_STD_BM_3");        
        VALIDATION.put("/config/branch/attribute::*[name()!='name' and name()!='overlay' and name()!='targets']", "MSG_STD_BM_4");
        }

    public BranchMergeOverlay()
        {
        declareThreadSafe();
        declareUnhandledExceptionsExpired(false);
        declareVerboseUnhandledExceptions(false);
        }

    /**
     * Re-declared public so BranchMergeSpace can reach the owning standard space when it builds
     * its superclass.
     */
    @Override
    public StandardSpace getStandardSpace()
        {
        return super.getStandardSpace();
        }

    @Override
    protected IConfig createConfig(INKFRequestContext aContext) throws Exception
        {
        // The config arrives as the "param:config" argument and is read as a DOM document. The
        // delegate meta is fetched now because BranchMergeConfig walks its elements inside its
        // constructor.
        Document configDoc = Utils.sourceAsDOMAvoidingTransrept(aContext, "param:config");
        ISpaceMeta delegateMeta = getDelegateMeta(aContext);
        return new BranchMergeConfig(configDoc, getDelegateSpace(), delegateMeta, aContext);
        }

    @Override
    protected void destroyConfig(IConfig aConfig) throws Exception
        { ((BranchMergeConfig)aConfig).destroy(); }
    
    @Override
    public String toString()
        {
        return "BranchMergeOverlay";
        }
    
    public String getName()
        {
        return toString();
        }
    
    /**
     * Re-declared public; BranchMergeConfig uses it to log targets that do not exist.
     */
    @Override
    public IKernel getKernel()
        {
        return super.getKernel();
        }
    
    /**
     * Gives package-level access to the space this overlay is mapped in.
     */
    StandardSpace getOwningSpace()
        {
        return super.getSpace();
        }
    
    @Override
    public ISpaceMeta getDelegateMeta(INKFRequestContext aContext) throws NKFException
        {
        return super.getDelegateMeta(aContext);
        }
    
    /**
     * Holds one parsed configuration: the delegate's element metadata by identifier, the overlay
     * spaces by name, the branch chosen for each targeted identifier, and the elements table
     * advertised for the overlay.
     */
    private class BranchMergeConfig implements IConfig
        {
        private ISpace mDelegateSpace;
        private ISpaceElements mElements;
        /**
         * Insertion-ordered, following the delegate's element order, so getResolvedElement tries
         * elements in that order.
         */
        private Map<String, IMetaRepresentation> mElementMetasById;
        private Map<String, BranchMergeSpace> mSpacesByName;
        /**
         * Keyed by target identifier, and several identifiers can share one Branch. An identifier
         * absent here is served by the delegate directly.
         */
        private Map<String, Branch> mBranchesById;
        
        public BranchMergeConfig(Document aConfig, ISpace aDelegateSpace, ISpaceMeta aDelegateMeta, INKFRequestContext aContext) throws Exception 
            {
            ILogger kernelLogger = aContext.getKernelContext().getKernel().getLogger();
            mDelegateSpace = aDelegateSpace;
            ISpaceElements delegateElements = aDelegateMeta.getElements();
            // Retrieve Metas from the Delegate
            mElementMetasById = new LinkedHashMap<String, IMetaRepresentation>();
            // Starts with every non-null delegate identifier, including ones whose meta request
            // fails. Specific branches remove their targets, and a catch-all branch takes whatever
            // is left when it is reached.
            List<String> unreferencedTargets = new ArrayList<String>();
            for (int i=0; i < delegateElements.size();  i++)
                {
                IIdentifier elementId = delegateElements.getIdentifier(i);
                try
                    {
                    if (elementId != null)
                        {
                        String elementIdString = elementId.toString();
                        unreferencedTargets.add(elementIdString);
                        IMetaRepresentation meta = aContext.meta(elementIdString);
                        mElementMetasById.put(elementIdString, meta);
                        }
                    }
                catch (NKFException e)
                    {
                    // ignore resolution failures for the
                    // purpose of matching Meta; elements without
                    // Meta are skipped by the matching code below.
                    }
                }
            // schematron check config structure
            PairList validation = FastSchematron.validate(aConfig.getDocumentElement(), VALIDATION);
            // Any reported violation aborts construction before any overlay is built, so nothing
            // needs decommissioning here.
            if (validation.size() > 0)
                {
                String message = FastSchematron.formatValidationError(validation, aContext.getKernelContext().getKernel().getLogger());
                throw Utils.createFormattedException("EX_STD_BM_CONFIG", 
                                                     "MSG_RAW", 
                                                     aContext.getKernelContext().getKernel().getLogger(), 
                                                     new Object[]{ message });
                }
            XMLReadable reader = new XMLReadable(aConfig.getDocumentElement());
            List<Element> overlays = reader.getNodes("overlay");
            // Index overlays by name
            Map<String, Element> namedOverlays = new HashMap<String, Element>();
            for (Element namedOverlay : overlays)
                {
                String overlayName = namedOverlay.getAttribute("name");
                // A later overlay element with the same name replaces an earlier one, so only the
                // last of the duplicates is built.
                namedOverlays.put(overlayName, namedOverlay);
                }
            // Now, construct overlay chain
            mSpacesByName = new HashMap<String, BranchMergeSpace>();
            // Each pass builds the overlays whose next is already built, until every name has a
            // space. For example, with A next="B" and B with no next: a pass that visits A first
            // skips it and then builds B on the delegate, and the next pass builds A on top of B.
            while (mSpacesByName.size() < namedOverlays.size())
                {
                // check if completed a pass without making progress
                boolean progress = false;
                // Walk through all overlays
                for (String overlayName : namedOverlays.keySet())
                    // Skip this overlay if it's already been constructed
                    if (mSpacesByName.get(overlayName) == null)
                        {
                        Element overlayConfig = namedOverlays.get(overlayName);
                        String next = overlayConfig.getAttribute("next");
                        ISpace nextSpace = null;
                        // If there's no "next", we point to the delegate space
                        if (next.equals(""))
                            {
                            nextSpace = aDelegateSpace;
                            }
                        else
                            {
                            // if there _is_ a "next", but we haven't got it yet,
                            // we skip this path
                            nextSpace = mSpacesByName.get(next);
                            }
                        // If we got here, we made progress and we need to 
                        // update that flag so we don't throw an exception.
                        if (nextSpace != null)
                            {
                            BranchMergeSpace constructedSpace = constructSpace(overlayConfig, nextSpace, aDelegateSpace, aContext, overlayName);
                            mSpacesByName.put(overlayName, constructedSpace);
                            progress = true;
                            }
                        }
                // If, after all of this, we walked the overlays without making
                // any progress, we know that something's broken.
                if (!progress)
                    {
                    // The spaces built in earlier passes are decommissioned before throwing. A
                    // cycle such as A next B with B next A, or a next that names no overlay, ends
                    // here.
                    destroy();
                    throw Utils.createFormattedException("EX_STD_BM_CONFIG",
                                                         "MSG_STD_BM_NO_ROUTE",
                                                         kernelLogger,
                                                         new Object[0]);
                    }
                }
            // now see if all the identifiers have been used.  unreferenced
            // come through to delegate, and unused get flagged. Note which
            // ones are used.
            Set<String> usedOverlays = new HashSet<String>();
            List<Element> branches = reader.getNodes("branch");
            mBranchesById = new HashMap<String, Branch>();
            for (Element branch : branches)
                {
                String branchName = branch.getAttribute("name");
                String overlayName = branch.getAttribute("overlay");
                String targetsString = branch.getAttribute("targets");
                // The targets attribute is split with Utils.splitString on the given separator.
                String[] targets = Utils.splitString(targetsString, ", ");
                if (targets.length == 0)
                    {
                    // we're doing an "else"
                    targets = unreferencedTargets.toArray(targets);
                    unreferencedTargets.clear();
                    }
                else
                    {
                    // Make sure that all named targets exist
                    int warnings = 0;
                    for (int i=0; i < targets.length; i++)
                        {
                        IMetaRepresentation elementMeta = mElementMetasById.get(targets[i]);
                        // The check is against mElementMetasById, so an identifier whose meta
                        // failed to resolve is also dropped here with a warning.
                        if (elementMeta == null)
                            {
                            ILogger logger = getKernel().getLogger();
                            logger.log(1, this, "MSG_STD_BM_NO_TARGET", 
                                       new Object[]{ targets[i], branchName});
                            targets[i] = null;
                            warnings++;
                            }
                        }
                    if (warnings > 0)
                        {
                        // If we got warnings, trim out the "null" targets.
                        String[] remainingTargets = new String[targets.length - warnings];
                        int j = 0;
                        for (int i=0; i < targets.length; i++)
                            {
                            String target = targets[i];
                            if (target != null)
                                remainingTargets[j++] = target;
                            }
                        targets = remainingTargets;
                        }
                    }

                ISpace space;
                if (overlayName.length() == 0)
                    {
                    // you can name the Delegate as the overlay
                    // The upshot of this is that identifiers defined
                    // in this branch don't get passed to the overlay
                    space = aDelegateSpace;
                    }
                else
                    {
                    BranchMergeSpace bms = mSpacesByName.get(overlayName);
                    // A branch that names an unknown overlay tears down every overlay built so far
                    // before failing.
                    if (bms == null)
                        {
                        destroy();
                        throw Utils.createFormattedException("EX_STD_BM_CONFIG",
                                                             "MSG_STD_BM_NO_OVERLAY",
                                                             kernelLogger,
                                                             new Object[]{ overlayName, branchName });
                        }
                    space = bms;
                    usedOverlays.add(overlayName);
                    // Every overlay further down this overlay's chain
                    // counts as used too.
                    ISpace s = bms.getNextSpace();
                    // The walk follows next links until it reaches a space that is not a
                    // BranchMergeSpace, which is the delegate at the end of every chain.
                    while (s instanceof BranchMergeSpace)
                        {
                        bms = (BranchMergeSpace)s;
                        usedOverlays.add(bms.getName());
                        s = bms.getNextSpace();
                        }
                    }
                Branch b = new Branch(branchName, space, targets);
                for (int i=0; i < targets.length; i++)
                    {
                    String target = targets[i];
                    // A target named by two branches ends up mapped to the later one.
                    mBranchesById.put(target, b);
                    // eliminate from the whole set if this is a specific target
                    unreferencedTargets.remove(target);
                    }
                }
            
            // warn about unused overlays
            for (String overlayName : mSpacesByName.keySet())
                if (!usedOverlays.contains(overlayName))
                    kernelLogger.log(1, 
                                     this, 
                                     "MSG_STD_BM_UNUSED_OVERLAY", 
                                     new Object[] { overlayName });
            
            
            // Each delegate element is advertised in delegate order with the space its requests go
            // to (its branch's space, or the delegate) and with this overlay as the endpoint.
            TupleList tl = new TupleList(3, delegateElements.size());
            for (int i=0; i < delegateElements.size(); i++)
                {
                IIdentifier id = delegateElements.getIdentifier(i);
                if (id != null)
                    {
                    Branch b = mBranchesById.get(id.toString());
                    ISpace sp = (b != null) ? b.getSpace() : aDelegateSpace;
                    tl.put(new Object[]{ id, sp, BranchMergeOverlay.this });
                    }
                }
            mElements = new SpaceElementsImpl(tl);
            }

        /**
         * Builds the overlay endpoint from its config element with the owning space's class loader
         * and points its "space" parameter at the next space in the chain. It then wraps the
         * endpoint in a BranchMergeSpace and commissions that space, so the returned space is
         * ready to resolve requests.
         */
        private BranchMergeSpace constructSpace(Element aConfig, ISpace aNextSpace, ISpace aDelegateSpace,
                                         INKFRequestContext aContext, String aName) throws Exception
            {
            IKernel kernel = aContext.getKernelContext().getKernel();
            ClassLoader classLoader = aContext.getKernelContext().getOwningSpace().getClassLoader();
            BranchMergeOverlay owner = BranchMergeOverlay.this;
            IStandardEndpoint overlay = SpaceFactory.buildEndpoint(aConfig, XMLUtils.getPathFor(aConfig), classLoader, kernel);
            overlay.setParameterRaw("space", aNextSpace, kernel);
            BranchMergeSpace space = new BranchMergeSpace(owner, overlay, aDelegateSpace, aNextSpace, aName, owner);
            space.onCommissionSpace(kernel);
            space.postCommissionSpace();
            return space;
            }

        /**
         * Decommissions the overlay spaces built for this config.
         */
        private void destroy() throws Exception
            {
            // Each space gets preDecommission before onDecommission. mSpacesByName is assigned
            // before any overlay is built, so calls from the constructor's failure paths see only
            // the spaces built so far.
            for (BranchMergeSpace space : mSpacesByName.values())
                {
                space.preDecommissionSpace();
                space.onDecommissionSpace();
                }
            }

        @Override
        public ISpaceElements getElements(INKFRequestContext context) throws Exception
            {
            return mElements;
            }
        
        @Override
        public IMetaRepresentation getElementMeta(String elementId)
            {
            return mElementMetasById.get(elementId);
            }
        
        /**
         * Returns the first identifier, in delegate order, whose endpoint meta matches the
         * request. Elements whose meta is not endpoint meta are skipped, and null means nothing
         * matched.
         */
        @Override
        public String getResolvedElement(INKFResolutionContext aContext)
            throws Exception
            {
            String result = null;
            INKFRequestReadOnly toResolve = aContext.getRequestToResolve();
            for (Map.Entry<String, IMetaRepresentation> entry : mElementMetasById.entrySet())
                {
                IMetaRepresentation meta = entry.getValue();
                if (!(meta instanceof IEndpointMeta)) continue;
                String id = entry.getKey();
                if (MetadataUtils.match((IEndpointMeta)meta, toResolve, aContext, id))
                    {
                    result = entry.getKey();
                    break;
                    }
                }
            return result;
            }
        
        @Override
        public void onRequest(String aElementId, INKFRequestContext aContext)
            throws Exception
            {
            // Identifiers with no branch go straight to the delegate space.
            Branch b = mBranchesById.get(aElementId);
            ISpace delegateSpace;
            if (b == null)
                delegateSpace = mDelegateSpace;
            else
                delegateSpace = b.getSpace();
            // The request is cloned and re-issued with the chosen space injected into its scope,
            // so the branch's overlay chain or the delegate resolves it. Its response becomes this
            // request's response.
            INKFRequest subReq = aContext.getThisRequest().getIssuableClone();
            subReq.injectRequestScope(delegateSpace);
            INKFResponseReadOnly<?> resp = aContext.issueRequestForResponse(subReq);
            aContext.createResponseFrom(resp);
            }

        @Override
        public ISpace[] getSpaces(INKFRequestContext context) throws Exception
            {
            // Holds one entry per mapped identifier, not per branch, so a space shared by several
            // targets appears several times. Identifiers routed straight to the delegate
            // contribute no entry.
            Collection<Branch> branches = mBranchesById.values();
            ISpace[] result = new ISpace[branches.size()];
            int i = 0;
            for (Branch branch : branches)
                {
                result[i++] = branch.getSpace();
                }
            return result;
            }
        }

    /**
     * Immutable record of one branch element: its name, the space its targets resolve in, and its
     * target identifiers after unknown ones are dropped.
     */
    private static class Branch 
        {
        private final String mName;
        private final ISpace mSpace;
        private final String[] mTargets;

        public Branch(String aName, ISpace aSpace, String[] aTargets)
            {
            mName = aName;
            mSpace = aSpace;
            mTargets = aTargets;
            }
        
        public ISpace getSpace()
            { return mSpace; }
        }
    }
