package org.dorvitor.urii;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;

/**
 * Something a request resolves to. The kernel calls onRequest with a context holding the request.
 */
public interface IEndpoint
	{
	/**
	 * Answers through aContext, so the method returns nothing.
	 */
	void onRequest(INKFRequestContext aContext) throws Exception;
	ParametersImpl getParameters();
	}
