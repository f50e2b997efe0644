package org.dorvitor.layer0.meta;

import org.dorvitor.request.IRequestResponseFields;

/**
 * An endpoint that reports its running state.
 */
public interface IEndpointStateMeta
	{
	/**
	 * Fields describing the endpoint's current state, read on demand.
	 */
	IRequestResponseFields getState();
	}
