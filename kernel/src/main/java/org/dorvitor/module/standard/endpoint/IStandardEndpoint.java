package org.dorvitor.module.standard.endpoint;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

/**
 * A mapping of a StandardSpace.
 */
public interface IStandardEndpoint extends IEndpoint {

	/**
	 * One shared empty array for mappings that report no spaces.
	 */
	ISpace[] NO_SPACES = new ISpace[0];

	/** Sets a parameter from the module file: text, an Element, or a space. */
	void setParameterRaw(String aName, Object aValue, IKernel aKernel) throws Exception;

	/**
	 * Gives the mapping its kernel and owning space.
	 */
	void onCommissionEndpoint(IKernel aKernel, StandardSpace aSpace) throws Exception;

	/** aScope is the static scope of the owning space. */
	void postCommissionMapping(IRequestScopeLevel aScope) throws Exception;

	void preDecommissionMapping(IRequestScopeLevel aScope) throws Exception;

	/**
	 * Releases what the mapping made while it was commissioned.
	 */
	void onDecommissionEndpoint() throws Exception;

	/**
	 * Calls createResolutionResponse on aContext only when this mapping answers; otherwise other
	 * mappings may answer.
	 */
	void onResolve(INKFResolutionContext aContext) throws Exception;

	/** The parts this mapping adds to its space's meta, or null for none. */
	ISpaceElements getParts(INKFRequestContext aContext) throws Exception;
}
