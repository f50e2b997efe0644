/*
 * Read side of a completed response: its representation typed as T, its MIME type, its headers and
 * whether it has expired.
 */
package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestResponseFields;

public interface INKFResponseReadOnly<T>
	{
	T getRepresentation();
	String getMimeType();
	IRequestResponseFields getHeaders();
	boolean hasHeader(String aName);
	Object getHeader(String aName);
	boolean isExpired();
	}
