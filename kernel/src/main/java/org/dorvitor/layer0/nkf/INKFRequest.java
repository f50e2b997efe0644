package org.dorvitor.layer0.nkf;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/**
 * A request being built; it does nothing until passed to a context's issueRequest.
 */
public interface INKFRequest extends INKFRequestReadOnly
	{
	/**
	 * aVerb takes one of the VERB_ constants.
	 */
	void setVerb(int aVerb);
	void setRepresentationClass(Class aClass);
	void setRequestScope(IRequestScopeLevel aScope);
	/** Pushes a space over the scope the request would run in. */
	void injectRequestScope(ISpace aSpace);
	void addPrimaryArgument(Object aValue);
	/** Adds NAME@VALUE to the identifier, VALUE being an identifier. */
	void addArgument(String aName, String aIdentifier);
	/** arg:NAME then answers the value itself, always expired. */
	void addArgumentByValue(String aName, Object aValue);
	}
