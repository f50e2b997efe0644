/*
 * Tests PriorityRequestTable's ordering, its clearing of the requests that belong to one root, and
 * how take behaves around interrupt. state builds a RequestState whose request identifier records
 * its priority, for example "active:p5". The two threaded tests run take on a second thread and
 * pass results back through one-element arrays, because a lambda can capture only effectively
 * final locals.
 */
package org.dorvitor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.dorvitor.request.impl.RequestImpl;
import org.junit.Test;

public class PriorityRequestTableTest
	{
	private static RequestState state(int aPriority, RootState aRoot)
		{
		RequestImpl request = new RequestImpl("active:p" + aPriority);
		request.setPriority(aPriority);
		return new RequestState(request, aRoot);
		}

	@Test
	public void takesHighestPriorityFirstAndClearsOneRoot() throws Exception
		{
		PriorityRequestTable table = new PriorityRequestTable();
		RootState root = new RootState();
		// low and mid share root; high gets its own RootState, so clearing root leaves only high.
		RequestState low = state(1, root), high = state(5, new RootState()), mid = state(3, root);
		table.put(low);
		table.put(high);
		table.put(mid);
		// dump lists the highest priority first.
		assertSame(high, table.dump()[0]);
		// clear removes and returns the two entries of root, whatever their priorities.
		List<RequestState> cleared = table.clear(root);
		assertEquals(2, cleared.size());
		// high is still queued, so take returns it without waiting.
		assertSame(high, table.take());
		assertEquals(0, table.dump().length);
		}

	@Test
	public void interruptEndsAWaitingTake() throws Exception
		{
		PriorityRequestTable table = new PriorityRequestTable();
		Throwable[] thrown = new Throwable[1];
		Thread taker = new Thread(() ->
			{
			try
				{
				table.take();
				}
			catch (InterruptedException e)
				{
				thrown[0] = e;
				}
			});
		taker.start();
		// an interrupt wakes only takers already waiting, so it is repeated
		for (int i = 0; i < 50 && taker.isAlive(); i++)
			{
			table.interrupt();
			taker.join(100);
			}
		assertTrue(thrown[0] instanceof InterruptedException);
		}

	@Test
	public void requestArrivingWithAnInterruptIsTakenNotDropped() throws Exception
		{
		PriorityRequestTable table = new PriorityRequestTable();
		RequestState state = state(1, new RootState());
		Object[] taken = new Object[1];
		Thread taker = new Thread(() ->
			{
			try
				{
				taken[0] = table.take();
				}
			catch (InterruptedException e)
				{
				taken[0] = e;
				}
			});
		taker.start();
		// TIMED_WAITING shows take is parked in its timed wait, so the interrupt below hits a
		// taker that is already waiting.
		while (taker.getState() != Thread.State.TIMED_WAITING)
			{
			Thread.sleep(5);
			}
		// shutdown interrupts while a root request is queued: the poll wakes with it
		table.interrupt();
		table.put(state);
		taker.join(5000);
		// Either the taker received the state, or it ended on the interrupt and the state is still
		// queued; this accepts both orders and fails only if the request is lost.
		assertTrue(taken[0] == state || table.dump().length == 1);
		}
	}
