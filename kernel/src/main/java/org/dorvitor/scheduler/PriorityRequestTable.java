package org.dorvitor.scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PriorityRequestTable
	{
	private Comparator<RequestState> mComparator =
		new Comparator<RequestState>()
			{
			public int compare(RequestState aState1, RequestState aState2)
				{
				int priority1 = aState1.getRequestIn().getPriority();
				int priority2 = aState2.getRequestIn().getPriority();

				// Higher priority sorts first, so the queue head is the highest priority request.
				return priority2 - priority1;
				}
			};

	private PriorityBlockingQueue<RequestState> mQueue = new PriorityBlockingQueue<RequestState>(64, mComparator);
	private volatile int mInterruptCount;

	public void put(RequestState aState)
		{
		mQueue.add(aState);
		}

	public RequestState take() throws InterruptedException
		{
		RequestState result = null;
		int interruptCount = mInterruptCount;

		// Poll with a timeout so that a call to interrupt() is noticed even while the queue stays empty
		while (result == null)
			{
			result = mQueue.poll(1000, TimeUnit.MILLISECONDS);

			// A changed count means interrupt() ran after this call began; the per-call snapshot
			// makes each interrupt wake only takers already waiting. A request already polled is
			// still returned, not dropped.
			if (result == null && mInterruptCount != interruptCount)
				throw new InterruptedException();
			}

		return result;
		}

	public void interrupt()
		{
		// Not atomic; concurrent calls may lose an increment, but any change still wakes waiting
		// takers.
		mInterruptCount++;
		}

	public RequestState[] dump()
		{
		RequestState[] result = mQueue.toArray(new RequestState[mQueue.size()]);
		Arrays.sort(result, mComparator);
		return result;
		}

	public List<RequestState> clear(RootState aRoot)
		{
		int size = mQueue.size();
		List<RequestState> result = new ArrayList<RequestState>(size);

		RequestState[] states = mQueue.toArray(new RequestState[size]);

		for (RequestState state : states)
			if (state.getRoot() == aRoot)
				if (mQueue.remove(state))
					result.add(state);

		return result;
		}
	}
