package org.dorvitor.container.config;

/**
 * The kernel's settings.
 */
public interface IConfiguration
	{
	/**
	 * aDefault is the value when aKey has no setting.
	 */
	int getInt(String aKey, int aDefault);
	}
