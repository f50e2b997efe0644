package org.dorvitor.urii;

/**
 * A kernel exception with an id and a formatted message.
 */
public class IDorviTorException extends Exception
	{
	private final String mId;

	public IDorviTorException(String aId, String aMessage, Throwable aCause)
		{
		super(aMessage, aCause);
		mId = aId;
		}

	public String getId()
		{
		return mId;
		}

	/**
	 * Gives the id before the message, as "id: message", with no class name or cause.
	 */
	public String toString()
		{
		return mId + ": " + getMessage();
		}
	}
