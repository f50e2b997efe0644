/*
 * Base for a space that is its own endpoint: the kernel commissions it, subclasses resolve
 * requests in onResolve and describe the space in onMeta, and onRequest routes only META requests
 * to onMeta.
 */
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/**
 * A space that is also the endpoint for requests about itself: it answers META with onMeta.
 */
public abstract class NKFCombinedEndpointSpaceImpl implements ISpace, IEndpoint
	{
	/**
	 * Set by onCommissionSpace; null until then.
	 */
	private IKernel mKernel;

	/** The kernel calls every endpoint concurrently, so this records nothing. */
	protected void declareThreadSafe()
		{
		}

	public IKernel getKernel()
		{
		return mKernel;
		}

	public void onCommissionSpace(IKernel aKernel) throws Exception
		{
		mKernel = aKernel;
		}

	/**
	 * The lifecycle hooks are left empty for subclasses to override.
	 */
	public void postCommissionSpace() throws Exception
		{
		}

	public void preDecommissionSpace() throws Exception
		{
		}

	public void onDecommissionSpace() throws Exception
		{
		}

	/**
	 * Shares the one empty parameter set, so getParamValue answers null for every name in a
	 * context running this endpoint.
	 */
	public ParametersImpl getParameters()
		{
		return ParametersImpl.EMPTY;
		}

	public ISpace getSpace()
		{
		return this;
		}

	public abstract void onResolve(INKFResolutionContext aContext) throws Exception;

	public abstract void onMeta(INKFRequestContext aContext) throws Exception;

	/**
	 * Any other verb fails with NKFException before onMeta runs.
	 */
	public void onRequest(INKFRequestContext aContext) throws Exception
		{
		if (aContext.getThisRequest().getVerb() != INKFRequestReadOnly.VERB_META)
			{
			throw new NKFException("Space " + this + " answers META only");
			}
		onMeta(aContext);
		}
	}
