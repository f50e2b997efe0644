/*
 * Holds bytes in memory and hands them out by writing, through a fresh stream on each call, or as
 * UTF-8 text.
 */
package org.dorvitor.layer0.representation.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;

/**
 * Bytes held in memory; equal content gives an equal hash.
 */
public class ByteArrayRepresentation implements IReadableBinaryStreamRepresentation
	{
	private final byte[] mBytes;
	private final String mEncoding;

	public ByteArrayRepresentation(byte[] aBytes, String aEncoding)
		{
		mBytes = aBytes;
		mEncoding = aEncoding;
		}

	public void write(OutputStream aStream) throws IOException
		{
		aStream.write(mBytes);
		}

	public String getEncoding()
		{
		return mEncoding;
		}

	public InputStream getInputStream()
		{
		// Each call starts a new stream at the first byte.
		return new ByteArrayInputStream(mBytes);
		}

	public int getContentLength()
		{
		return mBytes.length;
		}

	public int hashCode()
		{
		// Hash and equality use the byte content alone, so two instances with equal bytes but
		// different encodings are equal.
		return Arrays.hashCode(mBytes);
		}

	public boolean equals(Object aOther)
		{
		return aOther instanceof ByteArrayRepresentation && Arrays.equals(mBytes, ((ByteArrayRepresentation)aOther).mBytes);
		}

	public String toString()
		{
		// Always decodes with UTF-8; the stored encoding plays no part.
		return new String(mBytes, StandardCharsets.UTF_8);
		}
	}
