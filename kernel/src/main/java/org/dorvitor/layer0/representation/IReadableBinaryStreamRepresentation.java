package org.dorvitor.layer0.representation;

import java.io.InputStream;

/**
 * A binary stream that can also be read and knows its length.
 */
public interface IReadableBinaryStreamRepresentation extends IBinaryStreamRepresentation
	{
	InputStream getInputStream();
	/**
	 * An int, so the length is limited to Integer.MAX_VALUE bytes.
	 */
	int getContentLength();
	}
