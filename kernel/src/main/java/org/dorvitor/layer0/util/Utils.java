/*
 * Static helpers used across the kernel: picking a heap memory pool, building endpoint ids and
 * formatted kernel exceptions, rendering stack traces, reading a resource as a DOM, and splitting
 * strings. Each method stands alone and keeps no state.
 */
package org.dorvitor.layer0.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.StringTokenizer;

import org.dorvitor.container.ILogger;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;
import org.w3c.dom.Document;

public class Utils
	{
	/** The heap pool whose usage threshold can be set: the old generation. */
	public static MemoryPoolMXBean getOldGen()
		{
		// Every pool is checked, so the last heap pool that supports a usage threshold wins; the
		// result is null when none does.
		MemoryPoolMXBean result = null;
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
			{
			if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported())
				{
				result = pool;
				}
			}
		return result;
		}

	public static String generateUniqueEndpointIdentifier(ISpace aSpace, IEndpoint aEndpoint, String aName)
		{
		// Gives "ep:NAME/SPACEHEX/ENDPOINTHEX", with the identity hash codes in hex, so a hash of
		// 255 shows as ff.
		return "ep:" + aName + "/" + Integer.toHexString(System.identityHashCode(aSpace)) + "/" + Integer.toHexString(System.identityHashCode(aEndpoint));
		}

	public static String throwableToString(Throwable aThrowable)
		{
		StringWriter result = new StringWriter();
		// printStackTrace writes the message, the frames and the cause chain into the
		// StringWriter, whose buffer is then returned.
		aThrowable.printStackTrace(new PrintWriter(result));
		return result.toString();
		}

	public static IDorviTorException createFormattedException(String aId, String aMessageId, ILogger aLogger, Throwable aCause, Object[] aArgs)
		{
		return new IDorviTorException(aId, aLogger.format(aMessageId, aArgs), aCause);
		}

	/**
	 * With four arguments, a Throwable lands in aArgs as a format argument, not as the cause; pass
	 * an explicit Object[] to reach the overload that takes a cause.
	 */
	public static IDorviTorException createFormattedException(String aId, String aMessageId, ILogger aLogger, Object... aArgs)
		{
		return createFormattedException(aId, aMessageId, aLogger, null, aArgs);
		}

	public static Document sourceAsDOMAvoidingTransrept(INKFRequestContext aContext, String aIdentifier) throws NKFException
		{
		return (Document)aContext.source(aIdentifier, Document.class);
		}

	/** The tokens of aString between any of the delimiter characters; none for an empty string. */
	public static String[] splitString(String aString, String aDelimiters)
		{
		// StringTokenizer skips runs of delimiters, so "a,,b" with "," gives {"a", "b"};
		// countTokens sizes the array before any token is taken.
		StringTokenizer tokens = new StringTokenizer(aString, aDelimiters);
		String[] result = new String[tokens.countTokens()];
		for (int i = 0; i < result.length; i++)
			{
			result[i] = tokens.nextToken();
			}
		return result;
		}
	}
