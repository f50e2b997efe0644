package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.container.IKernel;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/**
 * The context of a space or mapping lifecycle event: requests run inline in the given scope with
 * the given parameters.
 */
public class NKFLifecycleEventContextImpl extends NKFContextImpl
	{
	public NKFLifecycleEventContextImpl(IKernel aKernel, IRequestScopeLevel aScope, ISpace aSpace, ParametersImpl aParameters)
		{
		// No incoming request, resolved request or endpoint; the setters below supply scope, space
		// and parameters.
		super(aKernel, null, null, null);
		setRequestScope(aScope);
		// No transport, so requests from this context run inline rather than as root requests.
		setSpace(aSpace, null);
		setParameters(aParameters);
		}
	}
