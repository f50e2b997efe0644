package org.dorvitor.layer0.bnf;

/**
 * Marker for a group of grammar alternatives under construction.
 */
public interface IGrammarGroup
	{
	}
