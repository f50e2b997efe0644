/*
 * Writes log lines to standard error at a settable threshold, 2 by default, so severe and info
 * lines pass while debug (5) and fine (6) lines are dropped. Message ids are formatted from a
 * properties table that is loaded once, at construction.
 */
package org.dorvitor.container.impl;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;

import org.dorvitor.container.ILogger;

/**
 * Writes log lines to stderr; message ids come from messages.properties beside this class.
 */
public class Logger implements ILogger
	{
	/**
	 * Indexed by level: index 0 is blank, and levels 2 to 4 all read INFO.
	 */
	private static final String[] sLevels = { "", "SEVERE", "INFO", "INFO", "INFO", "DEBUG", "FINE" };
	private final Properties mMessages = new Properties();
	private volatile int mLevel = 2;

	public Logger()
		{
		try (InputStream is = Logger.class.getResourceAsStream("messages.properties"))
			{
			mMessages.load(is);
			}
		catch (IOException e)
			{
			throw new IllegalStateException(e);
			}
		}

	public void setLevel(int aLevel)
		{
		mLevel = aLevel;
		}

	public void log(int aLevel, Object aSource, String aMessageId, Object... aArgs)
		{
		if (shouldLog(aLevel, aSource))
			{
			logRaw(aLevel, aSource, format(aMessageId, aArgs));
			}
		}

	public void logRaw(int aLevel, Object aSource, String aMessage)
		{
		if (shouldLog(aLevel, aSource))
			{
			String source = aSource == null ? "" : aSource instanceof Class ? ((Class)aSource).getSimpleName() : aSource.getClass().getSimpleName();
			// Any level above 6 uses the FINE label, and a Class passed as the source is named by
			// its own simple name.
			System.err.println(sLevels[Math.min(aLevel, 6)] + " " + source + ": " + aMessage);
			}
		}

	public String format(String aMessageId, Object[] aArgs)
		{
		String pattern = mMessages.getProperty(aMessageId);
		// Example: an unknown id X with arguments 1 and 2 logs "X [1, 2]".
		return pattern == null ? aMessageId + " " + Arrays.toString(aArgs) : MessageFormat.format(pattern, aArgs);
		}

	public boolean shouldLog(int aLevel, Object aSource)
		{
		// The source is ignored, so only the level decides.
		return aLevel <= mLevel;
		}
	}
