/*
 * Rewrites strings with one compiled regular expression and its replacement.
 */
package org.dorvitor.layer0.util;

import java.util.regex.Pattern;

/**
 * A regex match and its replacement.
 */
public class RegexRewriterRule
	{
	private final Pattern mMatch;
	private final String mTo;

	public RegexRewriterRule(String aMatch, String aTo)
		{
		mMatch = Pattern.compile(aMatch);
		mTo = aTo;
		}

	public boolean matches(String aInput)
		{
		// The whole input must match, while map replaces every occurrence: with a(\d) to b$1,
		// "a1a2" fails matches yet maps to "b1b2".
		return mMatch.matcher(aInput).matches();
		}

	public String map(String aInput)
		{
		return mMatch.matcher(aInput).replaceAll(mTo);
		}
	}
