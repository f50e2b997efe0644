package org.dorvitor.layer0.meta;

/**
 * The identifiers an endpoint answers.
 */
public interface IIdentifierGrammar
	{
	/**
	 * Grammars built by BNFGrammarFactory need a full match, not a prefix.
	 */
	boolean match(String aIdentifier);
	}
