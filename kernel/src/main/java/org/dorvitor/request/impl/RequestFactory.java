package org.dorvitor.request.impl;

/**
 * Names of the verbs.
 */
public class RequestFactory
	{
	private static final int[] sVerbs = { 1, 2, 4, 8, 16, 32, 256 };
	private static final String[] sNames = { "SOURCE", "SINK", "EXISTS", "DELETE", "NEW", "TRANSREPT", "META" };

	public static String verbString(int aVerb)
		{
		for (int i = 0; i < sVerbs.length; i++)
			{
			if (sVerbs[i] == aVerb)
				{
				return sNames[i];
				}
			}
		return Integer.toString(aVerb);
		}
	}
