package org.dorvitor.layer0.nkf;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.IRequest;
import org.dorvitor.urii.ISpace;

/**
 * The kernel's side of a request context.
 */
public interface IKernelContext
	{
	IKernel getKernel();
	/**
	 * Null in a lifecycle event context, which has no incoming request.
	 */
	IRequest getThisKernelRequest();
	ISpace getOwningSpace();
	/** The response being built expires with aResponse and depends on its scope. */
	void declareDependency(INKFResponseReadOnly aResponse);
	/** The response being built is always expired. */
	void declareExpiryDependency();
	}
