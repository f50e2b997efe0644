package org.dorvitor.container.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.dorvitor.container.config.IConfiguration;

/**
 * Settings from the properties file named by -Ddorvitor.config, overridden by -D system
 * properties. File entries become system properties too, so the Jetty configuration reads them.
 */
public class Configuration implements IConfiguration
	{
	public Configuration() throws IOException
		{
		String file = System.getProperty("dorvitor.config");
		if (file != null)
			{
			Properties properties = new Properties();
			try (InputStream is = new FileInputStream(file))
				{
				properties.load(is);
				}
			for (String key : properties.stringPropertyNames())
				{
				if (System.getProperty(key) == null)
					{
					System.setProperty(key, properties.getProperty(key));
					}
				}
			}
		}

	public int getInt(String aKey, int aDefault)
		{
		String value = System.getProperty(aKey);
		return value == null ? aDefault : Integer.parseInt(value.trim());
		}
	}
