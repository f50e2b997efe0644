/*
 * Endpoint meta that gives the grammar of identifiers the endpoint accepts.
 */
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

public interface IEndpointMeta extends IMetaRepresentation
	{
	IIdentifierGrammar getGrammar();
	}
