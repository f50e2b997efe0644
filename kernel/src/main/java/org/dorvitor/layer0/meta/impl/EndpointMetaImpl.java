/*
 * Describes an endpoint. Of the constructor's arguments it stores only the name, description and
 * grammar; icon, category, verbs, arguments, responses and exceptions are not kept. Extra fields
 * go into a small field map.
 */
package org.dorvitor.layer0.meta.impl;

import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;

/**
 * The meta of an endpoint: its name, description, verbs and grammar.
 */
public class EndpointMetaImpl implements IEndpointMeta
	{
	/**
	 * Shared empty arrays for endpoints that declare no arguments, responses or exceptions.
	 */
	public static final String[] NO_ARGS = new String[0];
	public static final String[] NO_RESPONSES = new String[0];
	public static final String[] NO_EXCEPTIONS = new String[0];

	private final String mName;
	private final String mDescription;
	private final IIdentifierGrammar mGrammar;
	private final RequestResponseFieldsImpl mAdditionalFields = new RequestResponseFieldsImpl(2);

	public EndpointMetaImpl(String aName, String aDescription, Object aIcon, Object aCategory, int aVerbs, IIdentifierGrammar aGrammar, String[] aArgs, String[] aResponses, String[] aExceptions)
		{
		mName = aName;
		mDescription = aDescription;
		mGrammar = aGrammar;
		}

	public IIdentifierGrammar getGrammar()
		{
		return mGrammar;
		}

	public void addAdditionalField(String aName, Object aValue)
		{
		mAdditionalFields.put(aName, aValue);
		}

	public String toString()
		{
		// Example: name X with no description prints X, and with description d it prints "X: d".
		return mName + (mDescription == null ? "" : ": " + mDescription);
		}
	}
