/*
 * Space meta that lists the identifiers, endpoints and delegated spaces inside it.
 */
package org.dorvitor.layer0.meta;

import org.dorvitor.urii.IMetaRepresentation;

public interface ISpaceMeta extends IMetaRepresentation
	{
	ISpaceElements getElements();
	}
