/*
 * An expiry function that flips once: invalidate marks it expired, and nothing resets it.
 */
package org.dorvitor.layer0.util;

import org.dorvitor.layer0.nkf.INKFExpiryFunction;

/**
 * Unexpired until invalidate() is called, then expired for good.
 */
public class GoldenThreadExpiryFunction implements INKFExpiryFunction
	{
	private final String mName;
	/**
	 * Volatile so that an invalidate on one thread is seen by isExpired on others; the time passed
	 * in is ignored.
	 */
	private volatile boolean mInvalid;

	public GoldenThreadExpiryFunction(String aName)
		{
		mName = aName;
		}

	public void invalidate()
		{
		mInvalid = true;
		}

	public boolean isExpired(long aNow)
		{
		return mInvalid;
		}

	public String toString()
		{
		return mName;
		}
	}
