/*
 * Matches requests against an endpoint's grammar; an endpoint with no grammar matches nothing.
 */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;

public class MetadataUtils
	{
	/** True when the endpoint's grammar accepts the request's identifier. */
	public static boolean match(IEndpointMeta aMeta, INKFRequestReadOnly aRequest, INKFResolutionContext aContext)
		{
		return aMeta.getGrammar() != null && aMeta.getGrammar().match(aRequest.getIdentifier());
		}

	public static boolean match(IEndpointMeta aMeta, INKFRequestReadOnly aRequest, INKFResolutionContext aContext, String aElementId)
		{
		// The element id is not used, so this gives the same answer as the three-argument form.
		return match(aMeta, aRequest, aContext);
		}
	}
