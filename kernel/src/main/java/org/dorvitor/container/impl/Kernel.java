package org.dorvitor.container.impl;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.IKernelListener;
import org.dorvitor.container.ILogger;
import org.dorvitor.container.IRepresentationCache;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFResolutionContextImpl;
import org.dorvitor.layer0.tools.EndpointMonitor;
import org.dorvitor.layer0.tools.ShutdownMonitor;
import org.dorvitor.module.standard.StandardModule;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.scheduler.PriorityRequestTable;
import org.dorvitor.scheduler.RequestState;
import org.dorvitor.scheduler.RootState;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;

import com.teldafen.dorvitor.cache.se.representation2.ConcurrentCache;

/**
 * The kernel and its start: it loads the module files named on the command line, commissions
 * their spaces, resolves and evaluates requests, and decommissions everything on shutdown.
 */
public class Kernel implements IKernel
	{
	private final Logger mLogger = new Logger();
	private final Timer mTimer = new Timer();
	private final Configuration mConfiguration = new Configuration();
	private final List<IKernelListener> mListeners = new CopyOnWriteArrayList<IKernelListener>();
	private final PriorityRequestTable mTable = new PriorityRequestTable();
	private final Map<String, StandardSpace> mSpaces = new ConcurrentHashMap<String, StandardSpace>();
	/**
	 * Kept in commission order; shutdown walks it backwards. Only spaces whose commissioning
	 * succeeded are added.
	 */
	private final List<StandardSpace> mCommissioned = new ArrayList<StandardSpace>();
	private IRepresentationCache mCache;
	private boolean mDebug;

	public static void main(String[] aArgs) throws Exception
		{
		// Lets the shutdown hook wait, for up to 30 seconds, until the last kernel has shut down.
		final CountDownLatch stopped = new CountDownLatch(1);
		final AtomicBoolean hook = new AtomicBoolean();
		Runtime.getRuntime().addShutdownHook(new Thread(() ->
			{
			// Set before asking for shutdown, so the loop below does not reboot while the JVM is
			// exiting.
			hook.set(true);
			ShutdownMonitor.requestShutdown();
			try
				{
				stopped.await(30, TimeUnit.SECONDS);
				}
			catch (InterruptedException e)
				{
				}
			}));
		try
			{
			// Each pass boots a fresh Kernel; a reboot request starts another pass unless the JVM
			// is exiting.
			do
				{
				Kernel kernel = new Kernel();
				try
					{
					kernel.boot(aArgs);
					ShutdownMonitor.waitForShutdownRequest();
					}
				finally
					{
					// Runs whether boot completes or throws.
					kernel.shutdown();
					}
				}
			while (ShutdownMonitor.rebootFlag() && !hook.get());
			}
		finally
			{
			// Released on every exit from main, so the hook does not wait out its full 30 seconds.
			stopped.countDown();
			}
		}

	/** Starts the cache, monitor and workers, then loads and commissions the module files. */
	public void boot(String[] aModuleFiles) throws Exception
		{
		mDebug = mConfiguration.getInt("debug", 0) != 0;
		// Debug forces level 6, the finest, regardless of log.level.
		mLogger.setLevel(mDebug ? 6 : mConfiguration.getInt("log.level", 2));
		ConcurrentCache cache = new ConcurrentCache(this);
		mCache = cache;
		EndpointMonitor monitor = new EndpointMonitor(this);
		mListeners.add(monitor);
		// Cache and monitor receive the settings before any worker or module starts.
		for (IConfigurationListener listener : new IConfigurationListener[] { cache, monitor })
			{
			listener.configurationChanged(mConfiguration);
			}
		int workers = mConfiguration.getInt("kernel.threads", 4);
		for (int i = 0; i < workers; i++)
			{
			Thread worker = new Thread(this::work, "KernelWorker-" + i);
			// Daemon threads, so the workers never keep the JVM running on their own.
			worker.setDaemon(true);
			worker.start();
			}
		// Workers are already running, so requests issued while commissioning can be served.
		loadModules(aModuleFiles);
		mLogger.log(2, this, "MSG_BOOT", aModuleFiles.length, workers);
		}

	/** Loads module files, then commissions their root spaces. */
	public void loadModules(String[] aModuleFiles) throws Exception
		{
		List<StandardSpace> spaces = new ArrayList<StandardSpace>();
		for (String file : aModuleFiles)
			{
			URL url = file.contains(":/") ? new URL(file) : new File(file).getAbsoluteFile().toURI().toURL();
			StandardModule module = new StandardModule(url, this);
			for (StandardSpace space : module.getSpaces())
				{
				// A later space with the same name replaces the earlier one in the lookup.
				mSpaces.put(space.getName(), space);
				spaces.add(space);
				}
			mLogger.log(2, this, "MSG_MODULE_LOADED", module.getMeta().getIdentifier(), url);
			}
		// Every space from every file is registered before any is commissioned, and all are
		// commissioned before any gets postCommissionSpace.
		for (StandardSpace space : spaces)
			{
			space.onCommissionSpace(this);
			// Added only after commissioning returns, so shutdown never decommissions a space that
			// failed here.
			mCommissioned.add(space);
			}
		for (StandardSpace space : spaces)
			{
			space.postCommissionSpace();
			mLogger.log(2, this, "MSG_SPACE_COMMISSIONED", space.getName());
			}
		}

	/** Decommissions every space, stops the cache and the workers. */
	public void shutdown()
		{
		// Reverse commission order. A space that throws is logged and the rest still run.
		for (int i = mCommissioned.size() - 1; i >= 0; i--)
			{
			try
				{
				mCommissioned.get(i).preDecommissionSpace();
				}
			catch (Exception e)
				{
				mLogger.logRaw(1, this, e.toString());
				}
			}
		// A second pass, so every space gets preDecommissionSpace before any gets
		// onDecommissionSpace.
		for (int i = mCommissioned.size() - 1; i >= 0; i--)
			{
			try
				{
				mCommissioned.get(i).onDecommissionSpace();
				}
			catch (Exception e)
				{
				mLogger.logRaw(1, this, e.toString());
				}
			}
		mCommissioned.clear();
		mSpaces.clear();
		// The cache and the workers stop only after every space is decommissioned.
		mCache.stop();
		mTable.interrupt();
		EndpointMonitor.removeInstance();
		mLogger.log(2, this, "MSG_SHUTDOWN");
		}

	public ILogger getLogger()
		{
		return mLogger;
		}

	public Timer getTimer()
		{
		return mTimer;
		}

	public boolean inDebug()
		{
		return mDebug;
		}

	public IRepresentationCache getCache()
		{
		return mCache;
		}

	/** The commissioned root space of that name, or null. */
	public StandardSpace getSpace(String aName)
		{
		return mSpaces.get(aName);
		}

	private void work()
		{
		try
			{
			while (true)
				{
				// Blocks until a root request is queued; an InterruptedException ends this worker.
				RequestState state = mTable.take();
				Object result;
				try
					{
					result = evaluate((RequestImpl)state.getRequestIn());
					}
				catch (Throwable e)
					{
					// Every failure, Errors included, is handed back as an NKFException, so the
					// waiting caller is always completed.
					result = e instanceof NKFException ? e : new NKFException("EX_IN_ENDPOINT", null, e);
					}
				state.getRoot().complete(result);
				}
			}
		catch (InterruptedException e)
			{
			}
		}

	/** Queues a root request for the workers and waits for its response. */
	public ResponseImpl issueRootRequest(RequestImpl aRequest, Object aTransport, ISpace aSpace) throws NKFException
		{
		// Listeners see the request before it is queued.
		for (IKernelListener listener : mListeners)
			{
			listener.externalRequest(aRequest, aTransport, aSpace);
			}
		RootState root = new RootState();
		mTable.put(new RequestState(aRequest, root));
		Object result;
		try
			{
			result = root.waitForResult();
			}
		catch (InterruptedException e)
			{
			throw new NKFException("EX_INTERRUPTED", null, e);
			}
		// Failures come back from the worker as results and are rethrown on the caller's thread.
		if (result instanceof NKFException)
			{
			throw (NKFException)result;
			}
		return (ResponseImpl)result;
		}

	/** Answers a request from the cache, or resolves it and runs its endpoint, on this thread. */
	public ResponseImpl evaluate(RequestImpl aRequest) throws NKFException
		{
		IRequest root = aRequest.getRoot();
		IRequest parent = aRequest.getParent();
		// TRANSREPT is never resolved or cached: it converts the primary argument to the requested
		// class and expires at once.
		if (aRequest.getVerb() == INKFRequestReadOnly.VERB_TRANSREPT)
			{
			ResponseImpl result = new ResponseImpl(aRequest, aRequest.getPrimary(), null);
			result.setExpiry(INKFResponse.EXPIRY_ALWAYS);
			result.setRepresentation(convert(result, aRequest.getRepresentationClass()));
			return result;
			}
		ResponseImpl result = fromCache(aRequest, root, parent);
		if (result == null)
			{
			List<String> debug = mDebug ? new ArrayList<String>() : null;
			NKFResolutionContextImpl resolution = null;
			IRequestScopeLevel level = aRequest.getRequestScope();
			try
				{
				// Each level that does not resolve passes the request to its parent; a null level
				// means every level failed.
				while (level != null && (resolution = resolve(aRequest, level, debug)) == null)
					{
					level = level.getParent();
					}
				}
			catch (Exception e)
				{
				throw e instanceof NKFException ? (NKFException)e : new NKFException("EX_RESOLVE", null, e);
				}
			finally
				{
				// Debug lines are logged even when resolution throws.
				for (int i = 0; debug != null && i < debug.size(); i++)
					{
					mLogger.logRaw(5, this, aRequest.getIdentifier() + ": " + debug.get(i));
					}
				}
			// Listeners are told of the failure before it is thrown.
			if (resolution == null)
				{
				NKFException e = new NKFException("EX_RESOLVE", mLogger.format("MSG_RESOLVE_FAIL", new Object[] { aRequest, aRequest.getRequestScope() }), null);
				for (IKernelListener listener : mListeners)
					{
					listener.resolutionFailure(root, parent, aRequest, e);
					}
				throw e;
				}
			if (resolution.isAnswered())
				{
				result = resolution.getResponse();
				result.setRepresentation(convert(result, aRequest.getRepresentationClass()));
				}
			else
				{
				RequestImpl inner = aRequest.copy(resolution.getResolvedIdentifier(), resolution.getResolvedScope());
				// Only a request moved to another scope can hit a different cache entry from the
				// one already tried.
				if (inner.getRequestScope() != aRequest.getRequestScope())
					{
					result = fromCache(inner, root, parent);
					if (result != null)
						{
						// As in invoke: the entry depends on this level and on every level below it that it used.
						result.setScope(Math.min(level.getDepth(), result.getResolvedScope()), result.getUnresolvedScope());
						// The entry is also registered under the original request's scope, up to
						// its resolved depth.
						mCache.putAdditionalUnresolvedScope(aRequest.getRequestScope(), result.getResolvedScope(), inner);
						}
					}
				if (result == null)
					{
					// level is the one that resolved, so its depth bounds the resolved scope of
					// the response.
					result = invoke(aRequest, inner, resolution.getResolvedEndpoint(), level.getDepth(), root, parent);
					}
				}
			}
		return result;
		}

	/** Asks the space of aLevel, and the spaces it delegates to, to resolve aRequest. */
	public NKFResolutionContextImpl resolve(RequestImpl aRequest, IRequestScopeLevel aLevel, List<String> aDebug) throws Exception
		{
		NKFResolutionContextImpl context = new NKFResolutionContextImpl(this, aRequest, aLevel, aDebug);
		aLevel.getSpace().onResolve(context);
		if (context.getDelegate() != null)
			{
			// The delegate is asked in a non-durable level pushed on aLevel; recursion stops at a
			// space that answers without delegating.
			return resolve(aRequest, RequestScopeLevelImpl.createNonDurableScopeLevel(context.getDelegate(), aLevel), aDebug);
			}
		// null means this level did not resolve, and evaluate moves on to its parent.
		return context.isResponseSet() ? context : null;
		}

	private ResponseImpl fromCache(RequestImpl aRequest, IRequest aRoot, IRequest aParent) throws NKFException
		{
		// Only SOURCE, EXISTS and META responses are cached; other verbs do not count as gets.
		int verb = aRequest.getVerb();
		ResponseImpl result = verb != INKFRequestReadOnly.VERB_SOURCE && verb != INKFRequestReadOnly.VERB_EXISTS && verb != INKFRequestReadOnly.VERB_META ? null : (ResponseImpl)mCache.get(aRequest);
		if (result != null)
			{
			// A hit takes its unresolved depth as both its resolved and its unresolved depth.
			result.setScope(result.getUnresolvedScope(), result.getUnresolvedScope());
			result.setRepresentation(convert(result, aRequest.getRepresentationClass()));
			for (IKernelListener listener : mListeners)
				{
				listener.cacheHit(aRoot, aParent, aRequest, result);
				}
			}
		return result;
		}

	private ResponseImpl invoke(RequestImpl aRequest, RequestImpl aInner, IEndpoint aEndpoint, int aDepth, IRequest aRoot, IRequest aParent) throws NKFException
		{
		NKFContextImpl context = new NKFContextImpl(this, aRequest, aInner, aEndpoint);
		ResponseImpl result = context.getResponse();
		for (IKernelListener listener : mListeners)
			{
			listener.endpointInvoke(aRoot, aParent, aRequest, aInner, aEndpoint);
			}
		long start = mTimer.getRelativeTime();
		try
			{
			aEndpoint.onRequest(context);
			// E.g. unresolved 5 and inner scope depth 3 give 3; with aDepth 2 the resolved scope
			// becomes 2.
			int unresolved = Math.min(result.getUnresolvedScope(), aInner.getRequestScope().getDepth());
			result.setScope(Math.min(aDepth, unresolved), unresolved);
			result.setRepresentation(convert(result, aRequest.getRepresentationClass()));
			}
		catch (Throwable e)
			{
			// Listeners see the failure and its elapsed time before it is rethrown.
			NKFException exception = e instanceof NKFException ? (NKFException)e : new NKFException("EX_IN_ENDPOINT", null, e);
			for (IKernelListener listener : mListeners)
				{
				listener.endpointResponse(aRoot, aRequest, aEndpoint, mTimer.getRelativeTime() - start, exception);
				}
			throw exception;
			}
		long duration = mTimer.getRelativeTime() - start;
		// Cost is in timer units (ns), i.e. divide by getRelativeTimeDivisor for ms.
		result.setTotalCost(duration);
		for (IKernelListener listener : mListeners)
			{
			listener.endpointResponse(aRoot, aRequest, aEndpoint, duration, result);
			}
		// Only responses not already expired are cached, keyed by the original request.
		if (!result.isExpired())
			{
			mCache.put(result, aRequest);
			}
		return result;
		}

	/** aResponse's representation converted to aClass. */
	public Object convert(ResponseImpl aResponse, Class aClass) throws NKFException
		{
		try
			{
			return Converter.convert(aResponse, aClass);
			}
		catch (NKFException e)
			{
			throw e;
			}
		catch (Exception e)
			{
			// NKFException keeps its own id; any other conversion failure becomes EX_NO_TRANSREPT.
			throw new NKFException("EX_NO_TRANSREPT", null, e);
			}
		}
	}
