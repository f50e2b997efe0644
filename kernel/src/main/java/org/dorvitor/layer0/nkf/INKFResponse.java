package org.dorvitor.layer0.nkf;

public interface INKFResponse
	{
	/** Always expired. */
	int EXPIRY_ALWAYS = 0;
	/** Expired as soon as something it used is; the default. */
	int EXPIRY_DEPENDENT = 1;
	/** Expired when its expiry function is. */
	int EXPIRY_FUNCTION = 7;

	/**
	 * aType takes an EXPIRY_ constant; EXPIRY_FUNCTION needs the two-argument form with its
	 * function.
	 */
	void setExpiry(int aType);
	void setExpiry(int aType, INKFExpiryFunction aFunction);
	void setMimeType(String aMimeType);
	/** A "no-cache" header keeps the response out of the cache. */
	void setHeader(String aName, Object aValue);
	}
