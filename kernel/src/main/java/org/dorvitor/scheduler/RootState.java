package org.dorvitor.scheduler;

/**
 * The outcome of one root request: the issuing thread waits here until a worker completes it.
 */
public class RootState
	{
	private Object mResult;
	private boolean mDone;

	public synchronized void complete(Object aResult)
		{
		mResult = aResult;
		mDone = true;
		notifyAll();
		}

	public synchronized Object waitForResult() throws InterruptedException
		{
		// The loop covers spurious wakeups. A request completed before this call returns at once,
		// because mDone is already true.
		while (!mDone)
			{
			wait();
			}
		return mResult;
		}
	}
