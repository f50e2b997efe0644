/*
 * The kernel's view of an answer: its request, meta and representation.
 */
package org.dorvitor.request;

import org.dorvitor.scheduler.IInternalResponseMeta;

public interface IResponse
	{
	IRequest getRequest();
	IInternalResponseMeta getMeta();
	Object getRepresentation();
	}
