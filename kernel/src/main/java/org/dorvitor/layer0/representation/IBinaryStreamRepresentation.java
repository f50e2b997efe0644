package org.dorvitor.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A representation that writes itself as bytes; getEncoding is the charset of text, or null.
 */
public interface IBinaryStreamRepresentation
	{
	void write(OutputStream aStream) throws IOException;
	String getEncoding();
	}
