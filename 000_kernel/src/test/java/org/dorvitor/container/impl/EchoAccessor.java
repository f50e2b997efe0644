package org.dorvitor.container.impl;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * A test accessor: active:echo answers its type, its text argument, and the param greeting;
 * active:count answers how often it ran, always expired.
 */
public class EchoAccessor extends StandardAccessorImpl
	{
	static int sCount;

	public void onSource(INKFRequestContext aContext) throws Exception
		{
		String type = aContext.getThisRequest().getArgumentValue("activeType");
		if (type.equals("count"))
			{
			aContext.createResponseFrom(++sCount).setExpiry(INKFResponse.EXPIRY_ALWAYS);
			}
		else
			{
			String text = (String)aContext.source("arg:text", String.class);
			INKFResponse response = aContext.createResponseFrom(aContext.source("param:greeting", String.class) + " " + type + " " + text);
			response.setMimeType("text/plain");
			response.setHeader("X-Echo", "yes");
			}
		}
	}
