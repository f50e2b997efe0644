package org.dorvitor.request.impl;

import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.urii.ISpace;

/**
 * Durable, non-durable, root and orphaned root levels all resolve alike: a root has no parent, an
 * orphaned root keeps its parent so that requests can fall back to it.
 */
public class RequestScopeLevelImpl implements IRequestScopeLevel
	{
	private final ISpace mSpace;
	private final IRequestScopeLevel mParent;
	private final int mDepth;

	private RequestScopeLevelImpl(ISpace aSpace, IRequestScopeLevel aParent)
		{
		mSpace = aSpace;
		mParent = aParent;
		// A root has depth 0; each level pushed over it adds 1, so a space over a root has depth
		// 1.
		mDepth = aParent == null ? 0 : aParent.getDepth() + 1;
		}

	public static IRequestScopeLevel createDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent)
		{
		return new RequestScopeLevelImpl(aSpace, aParent);
		}

	public static IRequestScopeLevel createNonDurableScopeLevel(ISpace aSpace, IRequestScopeLevel aParent)
		{
		// All four factories build the same kind of level; only the parent they are given differs.
		return new RequestScopeLevelImpl(aSpace, aParent);
		}

	public static IRequestScopeLevel createRootScopeLevel(ISpace aSpace)
		{
		return new RequestScopeLevelImpl(aSpace, null);
		}

	public static IRequestScopeLevel createOrphanedRootScopeLevel(ISpace aSpace, IRequestScopeLevel aParent)
		{
		return new RequestScopeLevelImpl(aSpace, aParent);
		}

	public ISpace getSpace()
		{
		return mSpace;
		}

	public IRequestScopeLevel getParent()
		{
		return mParent;
		}

	public int getDepth()
		{
		return mDepth;
		}

	public int getAvailableDepth()
		{
		return mDepth + 1;
		}

	public String toString()
		{
		// The innermost level comes first, e.g. "A > B" for A pushed over B.
		return mSpace + (mParent == null ? "" : " > " + mParent);
		}
	}
