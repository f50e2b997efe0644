package org.dorvitor.layer0.nkf;

/**
 * A request as an endpoint reads it. Active identifiers look like active:TYPE+NAME@VALUE+...
 */
public interface INKFRequestReadOnly
	{
	/**
	 * Each verb is a distinct bit, so verbs can be combined into one int.
	 */
	int VERB_SOURCE = 1;
	int VERB_SINK = 2;
	int VERB_EXISTS = 4;
	int VERB_DELETE = 8;
	int VERB_NEW = 16;
	int VERB_TRANSREPT = 32;
	int VERB_META = 256;

	String getIdentifier();
	int getVerb();
	Class getRepresentationClass();
	Object getPrimary();
	/** "activeType" gives TYPE; a name gives its unescaped VALUE; null when absent. */
	String getArgumentValue(String aName);
	boolean argumentExists(String aName);
	/**
	 * Unlike this read-only view, the returned request can be changed and issued.
	 */
	INKFRequest getIssuableClone();
	}
