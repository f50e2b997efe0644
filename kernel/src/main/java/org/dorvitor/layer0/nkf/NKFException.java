package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.scheduler.IInternalResponseMeta;

/**
 * A failed request. It is also the response the kernel reports to its listeners for it.
 */
public class NKFException extends Exception implements IResponse
	{
	private final String mId;

	public NKFException(String aMessage)
		{
		this(aMessage, null, null);
		}

	public NKFException(String aId, String aMessage, Throwable aCause)
		{
		// The message falls back to the cause's text, then to the id, so it is null only when all
		// three are.
		super(aMessage != null ? aMessage : aCause != null ? aCause.toString() : aId, aCause);
		mId = aId;
		}

	public String getId()
		{
		return mId;
		}

	public IRequest getRequest()
		{
		// Not tied to a request or meta; getRepresentation returns the exception itself.
		return null;
		}

	public IInternalResponseMeta getMeta()
		{
		return null;
		}

	public Object getRepresentation()
		{
		return this;
		}
	}
