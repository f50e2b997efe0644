package org.dorvitor.container.impl;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * A test accessor. active:echo answers the greeting param, its type and its text argument;
 * active:count how often it ran, always expired; active:thread the thread it runs on. With a
 * "fail" param it fails to commission; with a "slow" param its parts take that many ms.
 */
public class EchoAccessor extends StandardAccessorImpl
	{
	/**
	 * Statics outlive a kernel, so tests reset or compare them themselves.
	 */
	static int sCount;
	static boolean sDecommissioned;

	public void onCommissionEndpoint(IKernel aKernel, StandardSpace aSpace) throws Exception
		{
		super.onCommissionEndpoint(aKernel, aSpace);
		if (getParameters().getValue("fail") != null)
			{
			throw new IllegalStateException("commission refused");
			}
		}

	public void onDecommissionEndpoint() throws Exception
		{
		sDecommissioned = true;
		}

	public ISpaceElements getParts(INKFRequestContext aContext) throws Exception
		{
		Object slow = getParameters().getValue("slow");
		// With no slow param there is no delay. A non-numeric value throws NumberFormatException.
		Thread.sleep(slow == null ? 0 : Long.parseLong(slow.toString()));
		return super.getParts(aContext);
		}

	public void onSource(INKFRequestContext aContext) throws Exception
		{
		String type = aContext.getThisRequest().getArgumentValue("activeType");
		if (type.equals("count"))
			{
			// Always expired, so each request runs this again and gets a new count.
			aContext.createResponseFrom(++sCount).setExpiry(INKFResponse.EXPIRY_ALWAYS);
			}
		else if (type.equals("thread"))
			{
			aContext.createResponseFrom(Thread.currentThread().getName());
			}
		else
			{
			// The text argument is sourced, so it may name a sub-request such as active:count as
			// well as a passed value.
			String text = (String)aContext.source("arg:text", String.class);
			INKFResponse response = aContext.createResponseFrom(aContext.source("param:greeting", String.class) + " " + type + " " + text);
			response.setMimeType("text/x-echo");
			response.setHeader("X-Echo", "yes");
			}
		}
	}
