/*
 * Exercises the Kernel end to end. A kernel is booted from module.xml before each test and shut
 * down after it, unless the test has already shut it down and set mKernel to null. transport
 * builds a root-scope context into the kernel-test space, and source issues requests through it
 * with an optional by-value text argument and a wanted representation class. The tests cover boot
 * and shutdown through Kernel.main, debug logging, a failing start in a separate JVM, accessor
 * arguments and sub-requests, active identifier escaping, space meta and late imports,
 * EndpointMonitor counts and traces under concurrency, and concurrent meta lookups.
 */
package org.dorvitor.container.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.layer0.tools.EndpointMonitor;
import org.dorvitor.layer0.tools.ShutdownMonitor;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.StandardSpaceMeta;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KernelTest
	{
	/**
	 * Set to null by tests that shut the kernel down themselves, so that the after-test shutdown
	 * skips it.
	 */
	private Kernel mKernel;

	@Before
	public void boot() throws Exception
		{
		mKernel = new Kernel();
		mKernel.boot(new String[] { module("module.xml") });
		}

	@After
	public void shutdown()
		{
		if (mKernel != null)
			{
			mKernel.shutdown();
			}
		}

	private static String module(String aName)
		{
		// A resource URL string, which is the form that boot and main take.
		return KernelTest.class.getResource(aName).toString();
		}

	/** A transport's context: its requests are root requests into the space. */
	private NKFLifecycleEventContextImpl transport()
		{
		StandardSpace space = mKernel.getSpace("kernel-test");
		// A root scope level makes the request a root request, as a transport would issue it, and
		// setSpace then places it in the space.
		NKFLifecycleEventContextImpl result = new NKFLifecycleEventContextImpl(mKernel, RequestScopeLevelImpl.createRootScopeLevel(space), space, ParametersImpl.EMPTY);
		result.setSpace(space, this);
		return result;
		}

	private Object source(String aIdentifier, String aText, Class aClass) throws NKFException
		{
		// Each call to transport builds a fresh context; the request made by one is issued through
		// another.
		INKFRequest request = transport().createRequest(aIdentifier);
		if (aText != null)
			{
			// Passing by value makes the identifier carry pbv:text, as the monitor trace test
			// expects.
			request.addArgumentByValue("text", aText);
			}
		request.setRepresentationClass(aClass);
		return transport().issueRequest(request);
		}

	@Test
	public void shutdownRequestedDuringBootDecommissions() throws Exception
		{
		// The kernel booted before the test is stopped, and mKernel is nulled so that the
		// after-test hook does nothing, because this test boots through Kernel.main instead.
		mKernel.shutdown();
		mKernel = null;
		// The flag is static in EchoAccessor and must be cleared, or a decommission in an earlier
		// test would pass the check.
		EchoAccessor.sDecommissioned = false;
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Debug is switched on and stderr is redirected with autoflush, so that every log line is
		// in the buffer when it is checked after the thread ends.
		System.setProperty("debug", "1");
		System.setErr(new PrintStream(log, true));
		Thread main = new Thread(() ->
			{
			try
				{
				// Kernel.main runs on its own thread so that the test can wait on it with a time
				// limit.
				Kernel.main(new String[] { module("module.xml") });
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			});
		try
			{
			// as a signal while the modules commission: the request comes before the start waits
			ShutdownMonitor.requestShutdown();
			main.start();
			// The join is bounded to 10 s; isAlive below tells whether main actually returned.
			main.join(10000);
			}
		finally
			{
			// Restored in finally so later tests log normally even if the wait fails.
			System.setErr(err);
			System.clearProperty("debug");
			}
		assertFalse(main.isAlive());
		// Both lines come from module.xml entries that fail: the commission failure matches
		// EchoAccessor throwing when it has a fail param.
		assertTrue(log.toString(), log.toString().contains("failed to commission"));
		assertTrue(log.toString(), log.toString().contains("Class org.example.Missing could not be created"));
		assertTrue(log.toString(), log.toString().contains("Kernel shut down"));
		assertTrue(EchoAccessor.sDecommissioned);
		// After shutdown no monitor instance is left.
		assertNull(EndpointMonitor.getInstance());
		}

	@Test
	public void debugLogsResolution() throws Exception
		{
		// The kernel from the before-test hook is shut down so a new one can boot with debug on;
		// mKernel is reassigned, so the after-test hook shuts down the new one.
		mKernel.shutdown();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setProperty("debug", "1");
		System.setErr(new PrintStream(log, true));
		try
			{
			mKernel = new Kernel();
			mKernel.boot(new String[] { module("module.xml") });
			source("active:thread", null, String.class);
			// debug only logs: an import still binds once its space is loaded
			mKernel.loadModules(new String[] { module("later.xml") });
			assertEquals("hello late x", source("active:late", "x", String.class));
			}
		finally
			{
			System.setErr(err);
			System.clearProperty("debug");
			}
		// The debug log names the endpoint that matched each identifier.
		assertTrue(log.toString(), log.toString().contains("active:thread: matched by EchoAccessor[echo]"));
		}

	@Test(timeout = 20000)
	public void startWithAMissingModuleFileExitsAtOnce() throws Exception
		{
		// A separate JVM with the same class path runs Kernel.main on a missing file, and stderr
		// is merged into stdout so that a single read sees the exception.
		Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Kernel.class.getName(), "missing.xml").redirectErrorStream(true).start();
		// readAllBytes returns only once the child process closes its output.
		String out = new String(start.getInputStream().readAllBytes());
		assertTrue(out, out.contains("FileNotFoundException"));
		assertTrue(start.waitFor(10, TimeUnit.SECONDS));
		// A non-zero exit code shows that the start failed rather than waiting for a shutdown.
		assertTrue(start.exitValue() != 0);
		}

	@Test
	public void accessorGetsArgumentsParamsAndSubRequests() throws Exception
		{
		INKFRequest request = transport().createRequest("active:echo");
		// The argument is an identifier, not a value, so EchoAccessor's source of arg:text runs
		// active:count, and the text becomes the incremented sCount.
		request.addArgument("text", "active:count+unused@a+b");
		// Asking for byte[] gets the echo text as bytes, which are decoded as UTF-8 below.
		request.setRepresentationClass(byte[].class);
		INKFResponseReadOnly response = transport().issueRequestForResponse(request);
		assertEquals("hello echo " + EchoAccessor.sCount, new String((byte[])response.getRepresentation(), "UTF-8"));
		assertEquals("text/x-echo", response.getMimeType());
		assertEquals("yes", response.getHeader("X-Echo"));
		assertTrue(response.isExpired());
		assertFalse(transport().issueRequestForResponse(transport().createRequest("res:/greeting.txt")).isExpired());
		// Requests run on kernel worker threads, whose names begin with KernelWorker-.
		assertTrue(((String)source("active:thread", null, String.class)).startsWith("KernelWorker-"));
		}

	@Test
	public void activeIdentifiersAreParsedAndEscaped()
		{
		RequestImpl request = new RequestImpl("active:sum");
		// Plus, at and percent signs in values are escaped, so "active:x+b@1" becomes
		// active:x%2Bb%401 and "50% off" becomes 50%25%20off.
		request.addArgument("a", "active:x+b@1");
		request.addArgument("b", "50% off");
		assertEquals("active:sum+a@active:x%2Bb%401+b@50%25%20off", request.getIdentifier());
		// activeType is the part after active: and before the first plus sign.
		assertEquals("sum", request.getArgumentValue("activeType"));
		assertEquals("active:x+b@1", request.getArgumentValue("a"));
		assertEquals("50% off", request.getArgumentValue("b"));
		assertFalse(request.argumentExists("c"));
		}

	@Test
	public void spaceResolvesInOrderAndAnswersMeta() throws Exception
		{
		assertEquals("hello echo x", source("active:echo", "x", String.class));
		INKFRequest request = transport().createRequest("");
		// A request with verb 256 and an empty identifier is answered here with the space's
		// StandardSpaceMeta, as the cast shows.
		request.setVerb(256);
		StandardSpaceMeta meta = (StandardSpaceMeta)transport().issueRequest(request);
		assertEquals(3, meta.getElements().size());
		assertTrue(transport().meta("echo") instanceof IEndpointMeta);
		// The endpoint meta exposes the grammar that decides which identifiers it matches.
		assertTrue(((IEndpointMeta)transport().meta("echo")).getGrammar().match("active:count"));
		}

	@Test
	public void importBindsOnceItsSpaceExists() throws Exception
		{
		INKFRequest request = transport().createRequest("");
		request.setVerb(256);
		// The meta response is kept so that its expiry can be checked again after the new module
		// loads.
		INKFResponseReadOnly meta = transport().issueRequestForResponse(request);
		try
			{
			source("active:late", "x", String.class);
			fail();
			}
		catch (NKFException e)
			{
			assertTrue(e.getMessage().contains("did not resolve"));
			}
		assertFalse(meta.isExpired());
		// Loading later.xml creates the imported space, which binds the import and expires the
		// meta fetched before.
		mKernel.loadModules(new String[] { module("later.xml") });
		assertEquals("hello late x", source("active:late", "x", String.class));
		assertTrue(meta.isExpired());
		}

	@Test
	public void monitorCountsAndTracesMatchingRoots() throws Exception
		{
		EndpointMonitor monitor = EndpointMonitor.getInstance();
		// The capture group names a sub key per active type, giving echo and thread counts under
		// EchoAccessor.
		monitor.addSubKey(EchoAccessor.class.getName(), "active:(\\w*).*");
		monitor.enableTrace(true);
		// Only roots matching active:echo.* are traced, so the thread request leaves no trace.
		monitor.setRootTraceMatch("active:echo.*");
		source("active:echo", "x", String.class);
		source("active:thread", null, String.class);
		StringWriter xml = new StringWriter();
		monitor.dumpXML(xml);
		assertTrue(xml.toString(), xml.toString().contains("<n>EchoAccessor</n><c>2</c><e>0</e>"));
		assertTrue(xml.toString(), xml.toString().contains("<ks><ep><n>echo</n><c>1</c>"));
		EndpointMonitor.RequestTrace[] traces = monitor.getCapturedTraces();
		assertEquals(1, traces.length);
		assertEquals("active:echo+text@pbv:text", traces[0].getRoot().getRequestIn().getIdentifier());
		// The first sub-request of the echo root is for res:/greeting.txt.
		assertEquals("res:/greeting.txt", traces[0].getRoot().getSubRequests().get(0).getRequestIn().getIdentifier());
		}

	@Test
	public void monitorKeepsEveryCountAndTraceOfConcurrentRoots() throws Exception
		{
		EndpointMonitor monitor = EndpointMonitor.getInstance();
		// Capturing the number gives each of the 4000 requests its own sub key with a count of 1.
		monitor.addSubKey(EchoAccessor.class.getName(), "active:count\\+text@(\\d+)");
		monitor.enableTrace(true);
		List<Throwable> failed = new CopyOnWriteArrayList<Throwable>();
		Thread[] issuers = new Thread[8];
		for (int t = 0; t < issuers.length; t++)
			{
			// Each thread takes its own block of 500 numbers; thread 3 issues 1500 to 1999.
			final int first = t * 500;
			issuers[t] = new Thread(() ->
				{
				try
					{
					for (int i = first; i < first + 500; i++)
						{
						source("active:count+text@" + i, null, String.class);
						}
					}
				catch (Throwable e)
					{
					// Failures are collected, because an exception thrown in a worker thread would
					// not fail the test.
					failed.add(e);
					}
				});
			issuers[t].start();
			}
		for (Thread issuer : issuers)
			{
			// the traces are read while the roots come in
			while (issuer.isAlive())
				{
				monitor.getCapturedTraces();
				}
			}
		assertTrue(failed.toString(), failed.isEmpty());
		// 8 threads × 500 requests give 4000 traces.
		assertEquals(4000, monitor.getCapturedTraces().length);
		StringWriter xml = new StringWriter();
		monitor.dumpXML(xml);
		assertTrue(xml.toString().contains("<n>EchoAccessor</n><c>4000</c>"));
		// Splitting with -1 keeps trailing empty parts, so the number of parts minus one counts
		// every sub key with a count of 1.
		assertEquals(4000, xml.toString().split("</n><c>1</c>", -1).length - 1);
		}

	@Test
	public void metaLookupsBeforeTheFirstSpaceMetaAllGetAnAnswer() throws Exception
		{
		StandardSpace space = mKernel.getSpace("slow");
		List<Throwable> failed = new CopyOnWriteArrayList<Throwable>();
		// The latch releases all 40 threads at once, so their lookups overlap before any space
		// meta exists.
		CountDownLatch start = new CountDownLatch(1);
		Thread[] lookups = new Thread[40];
		for (int i = 0; i < lookups.length; i++)
			{
			lookups[i] = new Thread(() ->
				{
				try
					{
					start.await();
					// inline, as an endpoint's sub-requests run
					assertTrue(new NKFLifecycleEventContextImpl(mKernel, RequestScopeLevelImpl.createRootScopeLevel(space), space, ParametersImpl.EMPTY).meta("slow") instanceof IEndpointMeta);
					}
				catch (Throwable e)
					{
					failed.add(e);
					}
				});
			lookups[i].start();
			}
		start.countDown();
		for (Thread lookup : lookups)
			{
			lookup.join();
			}
		// Each thread adds its failure to the list, so an empty list means every lookup got an
		// endpoint meta.
		assertTrue(failed.toString(), failed.isEmpty());
		}
	}
