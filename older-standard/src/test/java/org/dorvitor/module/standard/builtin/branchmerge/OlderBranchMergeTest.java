/*
 * Boots a kernel from older-branchmerge.xml and checks which location on the classpath supplies
 * the classes that route a branch request, and that many concurrent meta lookups on a space with
 * slow parts all get an answer. Tag claims every request once it holds a space, appends its tag to
 * that space's answer, and sleeps in getParts for its slow parameter. from returns a class's code
 * source location, so two equal results mean the classes were loaded from the same jar or
 * directory. Each test boots its own kernel and shuts it down in finally.
 */
package org.dorvitor.module.standard.builtin.branchmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.ISpace;
import org.junit.Test;

/**
 * The older copy's StandardSpace and BranchMergeOverlay, not the kernel jar's, route a request
 * through a branch overlay.
 */
public class OlderBranchMergeTest
	{
	/**
	 * Answers its tag; given a "space" it claims every request and appends its tag to that space's answer.
	 * With a "slow" param its parts take that many ms.
	 */
	public static class Tag extends StandardAccessorImpl
		{
		/**
		 * Set only when a parameter value is a space; while it is null, Tag resolves as a plain
		 * accessor.
		 */
		private ISpace mSpace;

		public void setParameterRaw(String aName, Object aValue, IKernel aKernel) throws Exception
			{
			// Any ISpace value is taken whatever its name, so a second space parameter replaces
			// the first.
			if (aValue instanceof ISpace)
				mSpace = (ISpace)aValue;
			else
				super.setParameterRaw(aName, aValue, aKernel);
			}

		public void onResolve(INKFResolutionContext aContext) throws Exception
			{
			if (mSpace == null)
				super.onResolve(aContext);
			else
				aContext.createResolutionResponse(this);
			}

		public ISpaceElements getParts(INKFRequestContext aContext) throws Exception
			{
			// "slow" holds milliseconds as text: "200" sleeps 200 ms, absent means no sleep, and
			// non-numeric text throws NumberFormatException.
			Object slow = getParameters().getValue("slow");
			Thread.sleep(slow == null ? 0 : Long.parseLong(slow.toString()));
			return super.getParts(aContext);
			}

		public void onSource(INKFRequestContext aContext) throws Exception
			{
			String result = "";
			if (mSpace != null)
				{
				// The clone is scoped into mSpace so that space answers it; its answer, a space
				// and the tag give, for example, "one a".
				INKFRequest request = aContext.getThisRequest().getIssuableClone();
				request.injectRequestScope(mSpace);
				result = aContext.issueRequest(request) + " ";
				}
			aContext.createResponseFrom(result + aContext.getParamValue("tag"));
			}
		}

	private static String from(Class aClass)
		{
		return aClass.getProtectionDomain().getCodeSource().getLocation().toString();
		}

	@Test
	public void routesThroughItsOwnClasses() throws Exception
		{
		Kernel kernel = new Kernel();
		kernel.boot(new String[] { getClass().getResource("older-branchmerge.xml").toString() });
		try
			{
			StandardSpace space = kernel.getSpace("bm");
			NKFLifecycleEventContextImpl context = new NKFLifecycleEventContextImpl(kernel, RequestScopeLevelImpl.createRootScopeLevel(space), space, ParametersImpl.EMPTY);
			context.setSpace(space, this);
			// A single overlay tag a on the answer "one".
			assertEquals("one a", context.source("t:one", String.class));
			}
		finally
			{
			kernel.shutdown();
			}
		// The overlay class comes from the same location as StandardSpace, while BranchMergeSpace
		// comes from a different one.
		assertEquals(from(StandardSpace.class), from(BranchMergeOverlay.class));
		assertNotEquals(from(StandardSpace.class), from(BranchMergeSpace.class));
		}

	@Test
	public void metaLookupsBeforeTheFirstSpaceMetaAllGetAnAnswer() throws Exception
		{
		Kernel kernel = new Kernel();
		kernel.boot(new String[] { getClass().getResource("older-branchmerge.xml").toString() });
		// CopyOnWriteArrayList lets 40 threads add failures concurrently.
		List<Throwable> failed = new CopyOnWriteArrayList<Throwable>();
		try
			{
			StandardSpace space = kernel.getSpace("slow");
			// The latch releases all threads at once so their lookups overlap before any space
			// meta exists.
			CountDownLatch start = new CountDownLatch(1);
			Thread[] lookups = new Thread[40];
			for (int i = 0; i < lookups.length; i++)
				{
				lookups[i] = new Thread(() ->
					{
					try
						{
						// Each thread builds its own root context and asks for the meta of "slow"
						// on its own thread.
						start.await();
						// inline, as an endpoint's sub-requests run
						assertTrue(new NKFLifecycleEventContextImpl(kernel, RequestScopeLevelImpl.createRootScopeLevel(space), space, ParametersImpl.EMPTY).meta("slow") instanceof IEndpointMeta);
						}
					catch (Throwable e)
						{
						// Catching Throwable also collects AssertionErrors, because a failure on
						// another thread would not fail the test by itself.
						failed.add(e);
						}
					});
				lookups[i].start();
				}
			start.countDown();
			for (Thread lookup : lookups)
				{
				// Every lookup is joined before shutdown, so none runs against a stopped kernel.
				lookup.join();
				}
			}
		finally
			{
			kernel.shutdown();
			}
		// Prints every collected failure if any lookup failed.
		assertTrue(failed.toString(), failed.isEmpty());
		}
	}
