/*
 * Gives verb codes display names for request text and trace output.
 */
package org.dorvitor.request.impl;

import org.dorvitor.layer0.nkf.INKFRequestReadOnly;

/**
 * Names of the verbs.
 */
public class RequestFactory
	{
	private static final int[] sVerbs = { INKFRequestReadOnly.VERB_SOURCE, INKFRequestReadOnly.VERB_SINK, INKFRequestReadOnly.VERB_EXISTS,
		INKFRequestReadOnly.VERB_DELETE, INKFRequestReadOnly.VERB_NEW, INKFRequestReadOnly.VERB_TRANSREPT, INKFRequestReadOnly.VERB_META };
	private static final String[] sNames = { "SOURCE", "SINK", "EXISTS", "DELETE", "NEW", "TRANSREPT", "META" };

	/**
	 * Searches the parallel arrays in order, so they must stay the same length and order; a code
	 * that is not listed comes back as its decimal text.
	 */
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
