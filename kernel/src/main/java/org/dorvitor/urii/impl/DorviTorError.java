package org.dorvitor.urii.impl;

/**
 * An unrecoverable kernel failure.
 */
public class DorviTorError extends Error
	{
	/**
	 * This extends Error, so catch (Exception) blocks do not catch it.
	 */
	public DorviTorError(String aMessage, Throwable aCause)
		{
		super(aMessage, aCause);
		}
	}
