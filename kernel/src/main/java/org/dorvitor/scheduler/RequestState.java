package org.dorvitor.scheduler;

import org.dorvitor.request.IRequest;

/**
 * A root request waiting in the PriorityRequestTable for a kernel worker thread.
 */
public class RequestState
	{
	private final IRequest mRequestIn;
	private final RootState mRoot;

	public RequestState(IRequest aRequestIn, RootState aRoot)
		{
		mRequestIn = aRequestIn;
		mRoot = aRoot;
		}

	public IRequest getRequestIn()
		{
		return mRequestIn;
		}

	/**
	 * PriorityRequestTable.clear matches on this with ==, not equals.
	 */
	public RootState getRoot()
		{
		return mRoot;
		}
	}
