package org.dorvitor.container;

/**
 * The kernel's logger. Levels: 1 severe, 2 info, 5 debug, 6 fine. Message ids are looked up in the
 * kernel's message table and formatted with their arguments.
 */
public interface ILogger
	{
	void log(int aLevel, Object aSource, String aMessageId, Object... aArgs);
	/**
	 * Writes aMessage as given, without looking it up in the message table.
	 */
	void logRaw(int aLevel, Object aSource, String aMessage);
	String format(String aMessageId, Object[] aArgs);
	boolean shouldLog(int aLevel, Object aSource);
	}
