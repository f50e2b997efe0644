package org.dorvitor.module.standard.endpoint;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFResolutionContextImpl;
import org.dorvitor.module.standard.SpaceFactory;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.ISpace;
import org.w3c.dom.Element;

/**
 * An overlay over a delegate space: its nested space, or the space given as its "space"
 * parameter. Its config, made on first use, names the element a request resolves to and
 * answers it.
 */
public abstract class ConfiguredOverlayImpl extends StandardEndpointImpl {

	/**
	 * The routing of one overlay, built from its configuration.
	 */
	public interface IConfig {

		/**
		 * The parts the overlay adds to its owning space's meta.
		 */
		ISpaceElements getElements(INKFRequestContext aContext) throws Exception;

		/**
		 * The meta answered for a META request whose identifier is aElementId.
		 */
		IMetaRepresentation getElementMeta(String aElementId);

		/** The element that answers the request being resolved, or null. */
		String getResolvedElement(INKFResolutionContext aContext) throws Exception;

		/**
		 * Answers a non-META request; aElementId is what getResolvedElement gave for it.
		 */
		void onRequest(String aElementId, INKFRequestContext aContext) throws Exception;

		/**
		 * The spaces the config resolves in.
		 */
		ISpace[] getSpaces(INKFRequestContext aContext) throws Exception;
	}

	/**
	 * Either set from a "space" parameter given as a space, or the nested space built at
	 * commissioning.
	 */
	private ISpace mDelegateSpace;
	private StandardSpace mNestedSpace;
	private IConfig mConfig;
	/**
	 * Set only inside getConfig. The monitor is reentrant, so this flag stops a request issued
	 * during createConfig from creating a second config on the same thread.
	 */
	private boolean mCreatingConfig;

	protected abstract IConfig createConfig(INKFRequestContext aContext) throws Exception;

	protected abstract void destroyConfig(IConfig aConfig) throws Exception;

	/** Kept for the declaration: the kernel treats every failure alike. */
	protected void declareUnhandledExceptionsExpired(boolean aExpired) {
	}

	/** Kept for the declaration: the kernel treats every failure alike. */
	protected void declareVerboseUnhandledExceptions(boolean aVerbose) {
	}

	@Override
	public void setParameterRaw(String aName, Object aValue, IKernel aKernel) throws Exception {
		// Only a space value is taken as the delegate. Any other value, including an Element, is
		// stored as a plain parameter.
		if (aName.equals("space") && aValue instanceof ISpace) {
			mDelegateSpace = (ISpace)aValue;
		} else {
			super.setParameterRaw(aName, aValue, aKernel);
		}
	}

	@Override
	public void onCommissionEndpoint(IKernel aKernel, StandardSpace aSpace) throws Exception {
		super.onCommissionEndpoint(aKernel, aSpace);
		Object nested = getParameters().getValue("space");
		// The null check builds the nested space at most once. A nested Element replaces any
		// delegate set through setParameterRaw.
		if (mNestedSpace == null && nested instanceof Element) {
			mNestedSpace = SpaceFactory.buildSpace(aSpace, aSpace.getOwningModule(), (Element)nested, aKernel);
			// The nested space is commissioned before it becomes the delegate.
			mNestedSpace.onCommissionSpace(aKernel);
			mDelegateSpace = mNestedSpace;
		}
	}

	@Override
	public void postCommissionMapping(IRequestScopeLevel aScope) throws Exception {
		super.postCommissionMapping(aScope);
		if (mNestedSpace != null) {
			mNestedSpace.postCommissionSpace();
		}
	}

	@Override
	public void preDecommissionMapping(IRequestScopeLevel aScope) throws Exception {
		if (mNestedSpace != null) {
			mNestedSpace.preDecommissionSpace();
		}
	}

	@Override
	public void onDecommissionEndpoint() throws Exception {
		// The config is destroyed before the nested space is decommissioned, so that space is
		// still commissioned when destroyConfig runs.
		if (mConfig != null) {
			destroyConfig(mConfig);
			mConfig = null;
		}
		if (mNestedSpace != null) {
			mNestedSpace.onDecommissionSpace();
		}
	}

	/**
	 * The config, created with a context whose requests resolve in the delegate space first, then
	 * in the owning space; null to those requests while it is being created.
	 */
	private synchronized IConfig getConfig() throws Exception {
		if (mConfig == null && !mCreatingConfig) {
			mCreatingConfig = true;
			try {
				// The delegate space is pushed over the owning space's static scope, so the
				// config's requests try the delegate first.
				IRequestScopeLevel scope = RequestScopeLevelImpl.createNonDurableScopeLevel(mDelegateSpace, getScope());
				NKFLifecycleEventContextImpl context = new NKFLifecycleEventContextImpl(getKernel(), scope, getSpace(), getParameters());
				context.setEndpoint(this);
				// If createConfig throws, mConfig stays null and the finally resets the flag, so
				// the next call tries again.
				mConfig = createConfig(context);
			} finally {
				mCreatingConfig = false;
			}
		}
		return mConfig;
	}

	@Override
	public void onResolve(INKFResolutionContext aContext) throws Exception {
		// while the config is being created the overlay resolves nothing, so later mappings answer
		IConfig config = getConfig();
		if (config != null && config.getResolvedElement(aContext) != null) {
			aContext.createResolutionResponse(this);
		}
	}

	@Override
	public ISpaceElements getParts(INKFRequestContext aContext) throws Exception {
		return getConfig().getElements(aContext);
	}

	public void onRequest(INKFRequestContext aContext) throws Exception {
		RequestImpl request = (RequestImpl)aContext.getThisRequest();
		// META is answered from the element's meta alone. Other verbs resolve the element again,
		// because the resolution response records only this endpoint.
		if (request.getVerb() == INKFRequestReadOnly.VERB_META) {
			aContext.createResponseFrom(getConfig().getElementMeta(request.getIdentifier()));
		} else {
			String element = getConfig().getResolvedElement(new NKFResolutionContextImpl(getKernel(), request, request.getRequestScope(), null));
			getConfig().onRequest(element, aContext);
		}
	}

	public ISpace getDelegateSpace() {
		return mDelegateSpace;
	}

	/** The delegate space's meta. */
	public ISpaceMeta getDelegateMeta(INKFRequestContext aContext) throws NKFException {
		// An empty identifier with VERB_META, pushed into the delegate space, asks that space for
		// its own meta.
		INKFRequest request = aContext.createRequest("");
		request.setVerb(INKFRequestReadOnly.VERB_META);
		request.injectRequestScope(mDelegateSpace);
		return (ISpaceMeta)aContext.issueRequest(request);
	}

	public StandardSpace getStandardSpace() {
		return getSpace();
	}
}
