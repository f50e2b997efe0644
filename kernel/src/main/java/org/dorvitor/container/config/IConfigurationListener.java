/*
 * Callback that receives the settings after they change, so values can be read again.
 */
package org.dorvitor.container.config;

public interface IConfigurationListener
	{
	void configurationChanged(IConfiguration aConfiguration);
	}
