/*
 * Ties a transport's lifecycle to its mapping. On commissioning it builds a lifecycle context
 * bound to its space, keeps it as the transport context, and then calls the postCommission hook.
 * Decommissioning calls preDecommission. Subclasses override the two hooks and issue requests
 * through getTransportContext.
 */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;

/**
 * A mapping that brings requests in from outside. Its transport context issues root requests into
 * its own space; the kernel schedules them.
 */
public abstract class StandardTransportImpl extends StandardEndpointImpl {

	protected INKFRequestContext mContext;

	protected void postCommission(INKFRequestContext aContext) throws Exception {
	}

	protected void preDecommission(INKFRequestContext aContext) throws Exception {
	}

	@Override
	public void postCommissionMapping(IRequestScopeLevel aScope) throws Exception {
		super.postCommissionMapping(aScope);
		NKFLifecycleEventContextImpl context = createContext(aScope);
		context.setSpace(getSpace(), this);
		mContext = context;
		// The hook receives a second context built the same way but without setSpace, not the one
		// stored in mContext.
		postCommission(createContext(aScope));
	}

	@Override
	public void preDecommissionMapping(IRequestScopeLevel aScope) throws Exception {
		preDecommission(createContext(aScope));
	}

	private NKFLifecycleEventContextImpl createContext(IRequestScopeLevel aScope) {
		NKFLifecycleEventContextImpl result = new NKFLifecycleEventContextImpl(getKernel(), aScope, getSpace(), getParameters());
		result.setEndpoint(this);
		return result;
	}

	/**
	 * Null until postCommissionMapping has run.
	 */
	public INKFRequestContext getTransportContext() {
		return mContext;
	}

	public IRequestResponseFields getState() {
		return RequestResponseFieldsImpl.EMPTY;
	}

	/**
	 * A transport is not a request target, so any request resolved to it fails.
	 */
	public void onRequest(INKFRequestContext aContext) throws Exception {
		throw new NKFException(this + " answers no requests");
	}
}
