/*
 * Reads integer settings from JVM system properties.
 */
package org.dorvitor.container.impl;

import org.dorvitor.container.config.IConfiguration;

/**
 * Settings from -D system properties.
 */
public class Configuration implements IConfiguration
	{
	public int getInt(String aKey, int aDefault)
		{
		String value = System.getProperty(aKey);
		// An unset property gives the default; a set value is trimmed first, and non-numeric text
		// throws NumberFormatException.
		return value == null ? aDefault : Integer.parseInt(value.trim());
		}
	}
