/*
 * Tells, for a given current time, whether a response using function expiry is now expired.
 */
package org.dorvitor.layer0.nkf;

public interface INKFExpiryFunction
	{
	boolean isExpired(long aNow);
	}
