/*
 * Builds a chain of overlay spaces from an XML config and routes each element of the delegate
 * space through the space of the branch that targets it. createConfig reads the config and the
 * delegate metadata and hands them to BranchMergeConfig. Its constructor validates the document,
 * builds the overlays in the order their next links allow, maps element ids to branches and
 * publishes the element table. destroyConfig later decommissions the built spaces. At request time
 * onRequest reissues the request into the chosen branch space, or into the delegate space when no
 * branch targets the element.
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

/*
This overlay constructs chains of overlay spaces from a configuration and routes each element
of the delegate space through the chain of the branch that targets it.
 
 *  <config>
 *  	<overlay name="decorator"           next="branch">
 *  		<association/>
 *      	<transrept/>
 *  	</overlay>
 *  
 *  	<overlay name="branch"           next="">
 *  		<fixed/>
 *  		<active/>
 *  	</overlay>
 *  
 *  	<branch name="branch"     overlay="decorator"  targets="someelement"/>
 *  	<branch name="otherbranch"                      targets="otherelement"/>
 *  	<branch name="leafbranch" overlay="branch"      targets="leafelement1, leafelement2"/>
 *  	<branch name="otherleaf"  overlay="branch"      targets="a, b, c"/>
 *  </config>

A branch without targets takes all elements not referenced by the branches before it.

*/
public class BranchMergeOverlay extends ConfiguredOverlayImpl
	{
	/**
	 * Maps each XPath expression to the message key reported when it matches: a root other than
	 * config, children other than overlay and branch, or attributes outside the allowed sets.
	 */
	private static final PairList VALIDATION = new PairList(5);

	static 
		{
		VALIDATION.put("/*[name()!='config']", "MSG_STD_BM_1");
		VALIDATION.put("/config/*[name()!='overlay' and name()!='branch']", "MSG_STD_BM_2");
		VALIDATION.put("/config/overlay/attribute::*[name()!='name' and name()!='next']", "MSG_STD_BM_3");
		VALIDATION.put("/config/branch/attribute::*[name()!='name' and name()!='overlay' and name()!='targets']", "MSG_STD_BM_4");
		}
	
	public BranchMergeOverlay()
		{
		declareThreadSafe();
		this.declareUnhandledExceptionsExpired(false);
		}
	
	@Override
	public StandardSpace getStandardSpace()
		{
		return super.getStandardSpace();
		}

	@Override
	protected IConfig createConfig(INKFRequestContext aContext) throws Exception
		{
		// Delegate metadata is fetched here so the config can list the delegate's elements.
		final Document configDoc = Utils.sourceAsDOMAvoidingTransrept(aContext, "param:config");
		ISpaceMeta delegateMeta = getDelegateMeta(aContext);
		return new BranchMergeConfig(configDoc, getDelegateSpace(), delegateMeta, aContext);
		}

	@Override
	protected void destroyConfig(IConfig aConfig) throws Exception
		{
		((BranchMergeConfig)aConfig).destroy();
		}
	
	@Override
	public String toString()
		{
		return "BranchMergeOverlay";
		}

	public String getName()
		{
		return toString();
		}
	
	@Override
	public IKernel getKernel()
		{
		return super.getKernel();
		}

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
	 * Holds everything derived from one config document, built once in createConfig and released
	 * by destroy; all request-time lookups read the maps its constructor fills.
	 */
	private class BranchMergeConfig implements IConfig
		{
		private ISpace mDelegateSpace;
		private ISpaceElements mElements;
		/**
		 * Kept in delegate element order, which getResolvedElement relies on for first-match
		 * resolution.
		 */
		private Map<String, IMetaRepresentation> mElementMetasById;
		/**
		 * Built overlay spaces, keyed by the overlay's name attribute.
		 */
		private Map<String, BranchMergeSpace> mSpacesByName;
		/**
		 * Maps an element id to its branch; when two branches name the same element, the later
		 * branch overwrites the earlier.
		 */
		private Map<String, Branch> mBranchesById;
	
		/**
		 * Steps run in a fixed order: collect delegate ids and metadata, validate, build overlays,
		 * assign branches, report unused overlays, then publish elements. A failure after overlays
		 * exist calls destroy before throwing.
		 */
		public BranchMergeConfig(Document aConfig, ISpace aDelegateSpace, ISpaceMeta aDelegateMeta, INKFRequestContext aContext) throws Exception
			{
			ILogger kernelLogger = aContext.getKernelContext().getKernel().getLogger();
			mDelegateSpace = aDelegateSpace;
			ISpaceElements delegateElements = aDelegateMeta.getElements();
			mElementMetasById = new LinkedHashMap<String, IMetaRepresentation>();
			//calculate an initial list of unreferenced elements
			List<String> unreferencedTargets = new ArrayList<String>();
			// Each id is added to the unreferenced list before its metadata is requested, so an
			// element whose meta call throws can still be claimed by a catch-all branch but is
			// absent from mElementMetasById.
			for(int i=0; i < delegateElements.size(); i++)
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
					//elements whose metadata cannot be obtained are skipped
					}
				}
			
			//validate config
			PairList validation = FastSchematron.validate(aConfig.getDocumentElement(), VALIDATION);
			// Validation runs before any space is built, so a failure here needs no destroy.
			if (validation.size() > 0)
				{
				String message = FastSchematron.formatValidationError(validation, aContext.getKernelContext().getKernel().getLogger());
				throw Utils.createFormattedException("EX_STD_BM_CONFIG", "MSG_RAW", aContext.getKernelContext().getKernel().getLogger(), new Object[] {message});
				}			
			
			XMLReadable xmlReader = new XMLReadable(aConfig.getDocumentElement());
			
			List<Element> overlays = xmlReader.getNodes("overlay");
			
	        // now get the overlays
			Map<String, Element> namedOverlays = new HashMap<String, Element>();
			// A repeated overlay name keeps only the last element with that name.
			for (Element overlayElement : overlays)
				{
				String overlayName = overlayElement.getAttribute("name");
			
				namedOverlays.put(overlayName, overlayElement);
				}
			
			//build overlays once the space they point to exists, failing if no progress can be made
			mSpacesByName = new HashMap<String, BranchMergeSpace>();
			// Each pass builds every overlay whose next space already exists, so a chain resolves
			// over several passes. Example: decorator has next="branch" and branch has next="".
			// branch is built on the delegate space, and decorator is built on branch in the same
			// pass or the next one, depending on map order. A cycle or an unknown next name leaves
			// a pass with no progress.
			while (mSpacesByName.size() < namedOverlays.size()) 
				{
				boolean progress = false;
				for (String overlayName : namedOverlays.keySet()) 
					{
					if (mSpacesByName.get(overlayName) == null) 
						{
						Element overlayConfig = namedOverlays.get(overlayName);
						String next = overlayConfig.getAttribute("next");
						
						ISpace nextSpace = null;
						
						// An absent next attribute reads as an empty string, so it also places the
						// overlay directly on the delegate space.
						if (next.equals(""))
							{
							nextSpace = aDelegateSpace;
							}
						else
							{
							nextSpace = mSpacesByName.get(next);
							}
						
						if (nextSpace != null) 
							{
							BranchMergeSpace constructedSpace = constructSpace(overlayConfig, nextSpace, aDelegateSpace, aContext, overlayName);
							mSpacesByName.put(overlayName, constructedSpace);
							progress = true;
							}
						}
					}
				if (!progress) 
					{
					// Overlays built in earlier passes are decommissioned before the error is
					// thrown.
					destroy();
					throw Utils.createFormattedException("EX_STD_BM_CONFIG", "MSG_STD_BM_NO_ROUTE", kernelLogger);
					}
				}

			Set<String> usedOverlays = new HashSet<String>();
			List<Element> branches = xmlReader.getNodes("branch");
			mBranchesById = new HashMap<String, Branch>();
			for (Element branch : branches)
				{
				String branchName = branch.getAttribute("name");
				String overlayName = branch.getAttribute("overlay");
				
				String targetsString = branch.getAttribute("targets");
				String[] targets = Utils.splitString(targetsString, ", ");
		
				// With no targets this branch is the catch-all and takes every element not claimed
				// by earlier branches. Clearing the list leaves nothing for a later catch-all.
				if (targets.length == 0)
					{
					//an empty target list takes all elements not yet referenced
					targets = unreferencedTargets.toArray(targets);
					unreferencedTargets.clear();
					}
				else
					{
					int warnings = 0;
					// Targets unknown to the delegate are logged with the branch name and set to
					// null instead of failing the config.
					for (int i = 0; i < targets.length; i++)
						{ 
						IMetaRepresentation elementMeta = mElementMetasById.get(targets[i]);
						if (elementMeta == null)
							{
							ILogger logger = getKernel().getLogger();
							logger.log(1,
									this,
									"MSG_STD_BM_NO_TARGET",
									targets[i], branchName
									);
							
							targets[i] = null;
							warnings++;
							}
						}
					
					// Compacts the array. Example: for targets a, x, b with x unknown, warnings is
					// 1 and the remaining array of length 2 holds a and b.
					if (warnings > 0) 
						{
						String[] remainingTargets = new String[targets.length - warnings];
						int j = 0;
						for (int i = 0; i < targets.length; i++) 
							{
							String target = targets[i];
							if(target != null)
								{
								remainingTargets[j++] = target;
								}
							}
						targets = remainingTargets;
						}
					}
				
				ISpace space;
				// A branch with no overlay sends its targets straight to the delegate space.
				if (overlayName.length() == 0)
					{
					space = aDelegateSpace;
					}
				else
					{
					BranchMergeSpace bms = mSpacesByName.get(overlayName);
					// Naming an overlay that was never built is a config error, and the built
					// spaces are decommissioned first.
					if (bms == null)
						{
						destroy();
						throw Utils.createFormattedException(
								"EX_STD_BM_CONFIG", "MSG_STD_BM_NO_OVERLAY", kernelLogger,
								overlayName, branchName);
						}
					space = bms;
					
					usedOverlays.add(overlayName);
					
					//look to see if the overlay used is also being used to facilitate the building of other overlays (chain) and thus considered used
					ISpace s = bms.getNextSpace();
					while ( s instanceof BranchMergeSpace )
						{
						bms = (BranchMergeSpace)s;
						usedOverlays.add(bms.getName());
						s = bms.getNextSpace();
						}
					}
				
				Branch b = new Branch(branchName, space, targets);
				
				for (int i = 0; i < targets.length; i++) 
					{
					String target = targets[i];
					// Removing the target keeps a later catch-all branch from claiming it.
					mBranchesById.put(target, b);
					unreferencedTargets.remove(target);
					}
				}
			
			//let know about unused overlays
			for (String overlayName : mSpacesByName.keySet()) 
				{
				if (!usedOverlays.contains(overlayName))
					kernelLogger.log(1, this, "MSG_STD_BM_UNUSED_OVERLAY", overlayName);
				}
			
			//each element maps to the space of its branch, or the delegate space if no branch targets it
			TupleList tl = new TupleList(3 /*element id, space and endpoint*/, delegateElements.size());
			for (int i = 0; i < delegateElements.size(); i++)
				{
				IIdentifier id = delegateElements.getIdentifier(i);
				if (id != null)
					{
					Branch b = mBranchesById.get(id.toString());
					ISpace sp = b != null ? b.getSpace() : aDelegateSpace;
					tl.put(new Object[] { id, sp, BranchMergeOverlay.this });
					}
				}
			mElements = new SpaceElementsImpl(tl);
			}

		/**
		 * Builds the overlay endpoint from its config element using the owning space's class
		 * loader, then points its space parameter at the next space in the chain. It wraps the
		 * endpoint in a BranchMergeSpace and commissions it before it can serve as another
		 * overlay's next space.
		 */
		private BranchMergeSpace constructSpace(Element aConfig, ISpace aNextSpace, ISpace aDelegateSpace, INKFRequestContext aContext, String aName) throws Exception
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
			// Called from destroyConfig and on construction failure, covering whatever spaces
			// mSpacesByName holds at that point.
			for (BranchMergeSpace space : mSpacesByName.values())
				{
				space.preDecommissionSpace();
				space.onDecommissionSpace();
				}
			}
	
		// IConfig

		public ISpaceElements getElements(INKFRequestContext context) throws Exception
			{
			return mElements;
			}

		public IMetaRepresentation getElementMeta(String elementId)
			{
			return mElementMetasById.get(elementId);
			}

		/**
		 * Checks endpoint metadata in delegate element order and returns the first element id that
		 * matches the request. It returns null when nothing matches.
		 */
		public String getResolvedElement(INKFResolutionContext aContext) throws Exception
			{
			String result = null;
			INKFRequestReadOnly toResolve = aContext.getRequestToResolve();
			for (Map.Entry<String, IMetaRepresentation> entry : mElementMetasById.entrySet())
				{
				IMetaRepresentation meta = entry.getValue();
				if (meta instanceof IEndpointMeta)
					{
					if (MetadataUtils.match((IEndpointMeta)meta, toResolve, aContext))
						{
						result = entry.getKey();
						break;
						}
					}
				}
			
			return result;
			}

		/**
		 * Falls back to the delegate space when no branch claims the element, then issues a clone
		 * of the current request scoped to that space and answers with its response.
		 */
		public void onRequest(String aElementId, INKFRequestContext aContext) throws Exception
			{
			Branch b = mBranchesById.get(aElementId);
			ISpace delegateSpace;
			if (b == null)
				{
				delegateSpace = mDelegateSpace;
				}
			else
				{
				delegateSpace = b.getSpace();
				}
			INKFRequest subReq = aContext.getThisRequest().getIssuableClone();
			subReq.injectRequestScope(delegateSpace);
			INKFResponseReadOnly<?> resp = aContext.issueRequestForResponse(subReq);
			aContext.createResponseFrom( resp );
			}

		/**
		 * Returns one entry per targeted element, not per branch, so a branch with several targets
		 * appears several times.
		 */
		public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception
			{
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
	 * Immutable pairing of a branch name and its resolved target ids with the space that requests
	 * for those targets are sent to.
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
			{
			return mSpace;
			}
		}

	}
