package org.dorvitor.scheduler;

import org.dorvitor.layer0.nkf.INKFExpiryFunction;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.ResponseImpl;

/**
 * The kernel's meta of a response. Scopes are depths in the scope of the request that was
 * answered: the resolved scope is the lowest level the response depends on, the unresolved scope
 * the same measured in the scope the endpoint ran in. Cost is in timer units.
 */
public interface IInternalResponseMeta
	{
	INKFExpiryFunction getExpiry();
	IRequestResponseFields getUserMetaData();
	String getMimeType();
	int getResolvedScope();
	int getUnresolvedScope();
	long getTotalCost();

	/**
	 * Wraps aMeta in a new ResponseImpl and then sets both its resolved and unresolved scope to
	 * aScope.
	 */
	static IInternalResponseMeta cloneWithScope(IInternalResponseMeta aMeta, int aScope)
		{
		ResponseImpl result = new ResponseImpl(null, null, aMeta);
		result.setScope(aScope, aScope);
		return result;
		}
	}
