package org.dorvitor.urii;

import org.dorvitor.layer0.nkf.INKFResolutionContext;

/**
 * An address space: it resolves requests to endpoints.
 */
public interface ISpace
	{
	void onResolve(INKFResolutionContext aContext) throws Exception;
	/**
	 * The loader that reads this space's module files and loads its classes.
	 */
	ClassLoaderWithExports getClassLoader();
	}
