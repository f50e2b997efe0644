/*
 * Collects per-endpoint call statistics and, optionally, per-root-request call trees. Callers
 * report events through externalRequest, endpointInvoke, endpointResponse, cacheHit and
 * resolutionFailure. endpointResponse updates a counter row keyed by endpoint class name every
 * time. When a regex is registered for that class, it also updates a second row keyed by class
 * name plus a sub key taken from the request identifier. Tracing records events only while enabled
 * and only for roots matching the optional root pattern, and externalRequest must open a trace
 * before later events for that root are kept. dumpXML writes the counters as nested XML, and
 * getCapturedTraces returns the recorded trees; getInstance returns the most recently constructed
 * monitor.
 */
package org.dorvitor.layer0.tools;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.IKernelListener;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.ISpace;
import org.dorvitor.layer0.util.MultiMap;

public class EndpointMonitor implements IKernelListener, IConfigurationListener
{
	/**
	 * Set by the constructor and cleared by removeInstance.
	 */
	private static EndpointMonitor sSingleton;
	/**
	 * Keys are the class name alone or the class name with the sub key appended; updateStats,
	 * dumpXML and resetEndpointStats touch it only while holding the monitor's own lock.
	 */
	private Map<String, EndpointStat> mEndpointToStats;
	/**
	 * One Matcher per class name is shared by all threads, so each use resets it inside a block
	 * synchronized on that matcher.
	 */
	private Map<String, Matcher> mEndpointToSubKeyRegex;
	/**
	 * Identity keyed, so two equal but distinct request objects get separate traces.
	 */
	private Map<IRequest, RequestTrace> mRootRequestToTrace;
	private boolean mTraceEnabled;
	/**
	 * Null means every root request matches.
	 */
	private Matcher mTraceRootIdentifierMatch;
	private IKernel mKernel;
	private boolean mDebug;
	
	/**
	 * Prints up to two decimals and drops trailing zeros, e.g. 2.5 gives "2.5" and 2.0 gives "2".
	 */
	private static NumberFormat sDecimalFormat = new DecimalFormat("0.##");

	/**
	 * Accumulates one counter row; a null mSubKey marks the whole-endpoint row, and a non-null one
	 * marks a sub-key row of the same class.
	 */
	private static class EndpointStat
	{
		public int mCount;
		public int mExceptionCount;
		public long mTotalDuration;
		public long mTotalSquaredDuration;
		public IEndpoint mEndpoint;
		public String mSubKey;		
		private ReentrantLock mSyncLock = new ReentrantLock(false);
		
		/**
		 * Integer division truncates, so a total of 10 over 3 calls gives 3; a zero count returns
		 * 0 instead of dividing by zero.
		 */
		public long getAverage()
		{
			long avg = 0;
			if (mCount != 0)
			{
				avg = mTotalDuration / mCount;
			}
			return avg;
		}
		
		public void lock()
		{
			mSyncLock.lock();
		}

		public void unlock()
		{
			mSyncLock.unlock();
		}
	}	

	/**
	 * Builds a tree of RequestCapture nodes under a synthetic root node that holds no requests;
	 * top-level calls reach it by passing a null parent.
	 */
	public static class RequestTrace
	{
		private IRequest mRootRequest;
		private RequestCapture mRootCapture;
		private Map<IRequest, RequestCapture> mRequestToCapture;
		private long mStart;
		private long mEnd;
		private Object mTransportInstance;
		private ISpace mTransportContext;
		
		public RequestTrace(IRequest aRootRequest, Object aTransportInstance, ISpace aTransportContext)
		{
			mRootRequest = aRootRequest;
			mRootCapture = new RequestCapture(null, null);
			mRequestToCapture = new IdentityHashMap<>();
			// Start and end begin equal; the end moves only when a response arrives for a request
			// with no parent.
			mStart = mEnd = System.currentTimeMillis();
			mTransportInstance = aTransportInstance;
			mTransportContext = aTransportContext;
		}
		
		public void setTransport(Object aTransportInstance)
		{
			mTransportInstance = aTransportInstance;
		}
		
		/**
		 * A null request maps to the synthetic root; an unknown request returns null, so callers
		 * drop the link for parents that were never recorded.
		 */
		private RequestCapture forRequest(IRequest aRequest)
		{
			RequestCapture result;
			if (aRequest == null)
			{
				result = mRootCapture;
			}
			else
			{
				result = mRequestToCapture.get(aRequest);
			}
			return result;
		}

		/**
		 * The capture is stored under the incoming request so later events naming it as parent can
		 * find it. If the parent is unknown, the capture is still stored but is not attached to
		 * the tree.
		 */
		public void endpointInvoke(IRequest aRequestIn, IRequest aRequestOut, IRequest aParent)
		{
			RequestCapture rc = new RequestCapture(aRequestIn, aRequestOut);
			RequestCapture parentRc = forRequest(aParent);
			if (parentRc != null)
			{
				parentRc.addSubRequest(rc);
			}
			mRequestToCapture.put(aRequestIn, rc);
		}

		/**
		 * aRequest is dereferenced for its parent, so it must not be null, even when no capture
		 * exists for it.
		 */
		public void endpointResponse(IRequest aRequest, IEndpoint aEndpoint, long aDuration, IResponse aResponse)
		{
			RequestCapture rc = forRequest(aRequest);
			if (rc != null)
			{
				rc.requestResponse(aDuration, aEndpoint, aResponse);
			}
			if (aRequest.getParent() == null)
			{
				mEnd = System.currentTimeMillis();
			}
		}
		
		/**
		 * Unlike endpointInvoke, there is no outgoing request, so no start time is taken and the
		 * response is stored at once.
		 */
		public void resolutionFailure(IRequest aRequestIn, IRequest aParent, IResponse aResponse)
		{
			RequestCapture rc = new RequestCapture(aRequestIn, null);
			rc.mResponse = aResponse;
			RequestCapture parentRc = forRequest(aParent);
			if (parentRc != null)
			{
				parentRc.addSubRequest(rc);
			}
			mRequestToCapture.put(aRequestIn, rc);
		}
		
		/**
		 * The first child of the synthetic root, or null until a top-level event has arrived.
		 */
		public RequestCapture getRoot()
		{
			RequestCapture result = null;
			List<RequestCapture> subReqs = mRootCapture.getSubRequests();
			if (subReqs.size() > 0)
			{
				result = subReqs.get(0);
			}
			return result;
		}
		
		public long getStart()
		{
			return mStart;
		}
		
		public long getEnd()
		{
			return mEnd;
		}
		
		public Object getTransport()
		{
			return mTransportInstance;
		}
		
		public ISpace getTransportContext()
		{
			return mTransportContext;
		}
	}
	
	public static class RequestCapture
	{
		private List<RequestCapture> mSubRequests;
		private long mDuration;
		private IRequest mRequestIn;
		private IRequest mRequestOut;
		private IEndpoint mEndpoint;
		private IResponse mResponse;
		private RequestCapture mParent;
		private long mTime;
		
		public RequestCapture(IRequest aRequestIn, IRequest aRequestOut)
		{
			mRequestIn = aRequestIn;
			mRequestOut = aRequestOut;
			mSubRequests = new ArrayList<>();
			if (aRequestOut != null)
			{
				//we only time out requests.
				mTime = System.currentTimeMillis();
			}
		}
		
		private void setParent(RequestCapture aCapture)
		{
			mParent = aCapture;
		}
		
		public void requestResponse(long aDuration, IEndpoint aEndpoint, IResponse aResponse)
		{
			mDuration = aDuration;
			mEndpoint = aEndpoint;
			mResponse = aResponse;
			// Turns the start stamp into elapsed milliseconds: started at 1000 and answered at
			// 1250 gives 250.
			mTime = System.currentTimeMillis() - mTime;
		}
		
		public void addSubRequest(RequestCapture aSubRequest)
		{
			// The back link is set before the node joins the list, so every listed child already
			// knows its parent.
			aSubRequest.setParent(this);
			mSubRequests.add(aSubRequest);
		}
		
		public List<RequestCapture> getSubRequests()
		{
			return mSubRequests;
		}
		
		public IEndpoint getEndpoint()
		{
			return mEndpoint;
		}
		
		public long getDuration()
		{
			return mDuration;
		}
		
		public long getElapsed()
		{
			return mTime;
		}
		
		
		/**
		 * Returns the outgoing request, which is null for captures made by resolutionFailure.
		 */
		public IRequest getRequest()
		{
			return mRequestOut;
		}
		
		public IRequest getRequestIn()
		{
			return mRequestIn;
		}
		
		public IResponse getResponse()
		{
			return mResponse;
		}
		
		public RequestCapture getParent()
		{
			return mParent;
		}
	}
	
	public EndpointMonitor(IKernel aKernel)
	{   
		sSingleton = this;
		mEndpointToStats = new HashMap<>();
		mEndpointToSubKeyRegex = new HashMap<>();
		// Each built-in pattern captures, as group 1, the identifier text after the marker, lazily
		// up to the next '+' or the end; "x+operator@foo+y" yields "foo".
		addSubKey("org.teldafen.dorvitor.lang.beanshell.BeanShellRuntime", ".*\\+operator@(.*?)(\\+.*)?");
		addSubKey("org.dorvitor.xml.accessor.xslt.XSLTAccessor", ".*\\+operator@(.*?)(\\+.*)?");
		addSubKey("org.teldafen.dorvitor.dpml.runtime.DPMLRuntime", ".*\\+operator@(.*?)(\\+.*)?");
		addSubKey("org.dorvitor.layer1.endpoint.JavaRuntimeAccessor", ".*\\+class@(.*?)(\\+.*)?");
		addSubKey("org.teldafen.dorvitor.lang.xrl.endpoint.XRL2Runtime", ".*\\+operand@(.*?)(\\+.*)?");
		addSubKey("org.dorvitor.lang.groovy.endpoint.GroovyRuntime", ".*\\+operator@(.*?)(\\+.*)?");
		addSubKey("org.dorvitor.lang.ruby.endpoint.RubyRuntime", ".*\\+operator@(.*?)(\\+.*)?");
		mRootRequestToTrace = Collections.synchronizedMap(new IdentityHashMap<>());
		mKernel = aKernel;
		mDebug = mKernel.inDebug();
	}
	
	public void addSubKey(String aEndpointName, String aRegex)
	{
		// A later call for the same name replaces the earlier regex. Compiling here makes a bad
		// pattern throw PatternSyntaxException at registration time.
		mEndpointToSubKeyRegex.put(aEndpointName, Pattern.compile(aRegex).matcher(""));
	}
	
	public static EndpointMonitor getInstance()
	{
		return sSingleton;
	}
	
	public static void removeInstance()
	{
		sSingleton = null;
	}
	
	private RequestTrace getRequestTrace(IRequest aRootRequest)
	{
		return mRootRequestToTrace.get(aRootRequest);
	}
	
	private boolean matchedRequest(IRequest aRootRequest)
	{
		boolean result = true;
		String identifierString = aRootRequest.getIdentifier().toString();
		// The field is read once into a local, so a concurrent setRootTraceMatch cannot swap the
		// matcher between the reset and the match.
		Matcher match = mTraceRootIdentifierMatch;
		if (match != null)
		{
			synchronized (match)
			{
				match.reset(identifierString);
				result = match.matches();
			}
		}
		return result;
	}
	
	
	public void externalRequest(IRequest aRootRequest, Object aTransportInstance, ISpace aTransportSpace)
	{
		if (mTraceEnabled && matchedRequest(aRootRequest))
		{
			RequestTrace trace = new RequestTrace(aRootRequest, aTransportInstance, aTransportSpace);
			// Replaces any earlier trace held for the same root object.
			mRootRequestToTrace.put(aRootRequest, trace);
		}
	}
	
	public void cacheHit(IRequest aRootRequest, IRequest aParentRequest, IRequest aRequest, IResponse aResponse)
	{
		if (mTraceEnabled && matchedRequest(aRootRequest))
		{
			RequestTrace trace = getRequestTrace(aRootRequest);
			if (trace != null)
			{
				// A cache hit becomes a capture with the same request in and out, no endpoint and
				// zero duration; because an outgoing request is present, its elapsed time is
				// measured from here.
				trace.endpointInvoke(aRequest, aRequest, aParentRequest);
				trace.endpointResponse(aRequest, null, 0, aResponse);
			}
		}
	}
	
	public void resolutionFailure(IRequest aRootRequest, IRequest aParentRequest, IRequest aRequest, IResponse aResponse)
	{
		if (mTraceEnabled && matchedRequest(aRootRequest))
		{
			RequestTrace trace = getRequestTrace(aRootRequest);
			if (trace != null)
			{
				trace.resolutionFailure(aRequest, aParentRequest, aResponse);
			}
		}		
	}
	
	public void endpointInvoke(
		IRequest aRootRequest,
		IRequest aParentRequest,
		IRequest aRequestIn,
		IRequest aRequestOut,
		IEndpoint aEndpoint)
	{
		if (mTraceEnabled && matchedRequest(aRootRequest))
		{
			RequestTrace trace = getRequestTrace(aRootRequest);
			if (trace != null)
			{
				trace.endpointInvoke(aRequestIn, aRequestOut, aParentRequest);
			}
		}
	}

	public void endpointResponse(
		IRequest aRootRequest,
		IRequest aRequestIn,
		IEndpoint aEndpoint,
		long aDuration,
		IResponse aResponse)
	{
		if (mTraceEnabled && matchedRequest(aRootRequest))
		{
			RequestTrace trace = getRequestTrace(aRootRequest);
			if (trace != null)
			{
				trace.endpointResponse(aRequestIn, aEndpoint, aDuration, aResponse);
			}
		}
		
		// Only a response object that is itself a Throwable counts as an exception. Counters
		// update whether or not tracing is on, and aEndpoint must be non-null.
		boolean isException = (aResponse instanceof Throwable);
		String endpointName = aEndpoint.getClass().getName();
		updateStats(aEndpoint, endpointName, null, aDuration, isException);

		//additionally record stats per sub key when a regex is registered for this endpoint class
		Matcher m = mEndpointToSubKeyRegex.get(endpointName);
		if (m != null)
		{
			String match = null;
			String id = aRequestIn.getIdentifier().toString();
			synchronized (m)
			{
				m.reset(id);
				// groupCount guards against a registered pattern with no capturing group; if group
				// 1 takes no part in the match it is null, and only the class row is updated.
				if (m.matches() && m.groupCount() > 0)
				{
					match = m.group(1);
				}
			}
			if (match != null)
			{
				updateStats(aEndpoint, endpointName, match, aDuration, isException);
			}
		}
	}

	private synchronized void updateStats(IEndpoint aEndpoint, String aEndpointName, String aSubKey, long aDuration, boolean aException)
	{
		String key;
		if (aSubKey == null)
		{
			key = aEndpointName;
		}
		else
		{
			// No separator is added, so "a.B" with sub key "foo" becomes "a.Bfoo".
			key = aEndpointName + aSubKey;
		}

		EndpointStat stat = mEndpointToStats.get(key);
		if (stat == null)
		{
			stat = new EndpointStat();
			stat.mEndpoint = aEndpoint;
			stat.mSubKey = aSubKey;
			mEndpointToStats.put(key, stat);
		}
		// The per-stat lock is taken in addition to the monitor lock already held by this
		// synchronized method.
		stat.lock();
		stat.mCount++;
		if (aException)
		{
			stat.mExceptionCount++;
		}
		stat.mTotalDuration += aDuration;
		stat.unlock();
	}
		
	public synchronized void dumpXML(Writer aWriter) throws IOException
	{
		aWriter.append("<eps>");

		// Two passes: the first groups sub-key rows by the class name of their stored endpoint,
		// and the second writes each class row followed by its sub-key rows. Output order follows
		// HashMap iteration and is unspecified.
		MultiMap endpointsToSubKeys = new MultiMap(128,8);

		//iterate through all the subkey endpoints and put them in a multimap by endpoint name
		Iterator<EndpointStat> i = mEndpointToStats.values().iterator();
		while (i.hasNext())
		{
			EndpointStat stat = i.next();
			if (stat.mSubKey != null)
			{
				endpointsToSubKeys.put(stat.mEndpoint.getClass().getName(), stat);
			}
		}

		//now create the stats
		i = mEndpointToStats.values().iterator();
		while (i.hasNext())
		{
			EndpointStat stat = i.next();
			if (stat.mSubKey == null)
			{
				aWriter.append("<ep>");
				String endpointName = stat.mEndpoint.getClass().getName();
				String endpointPackage;
				String shortName;

				// Splits at the last dot: "a.b.C" gives package "a.b" and name "C", and a name
				// without a dot gets an empty package.
				int k = endpointName.lastIndexOf('.');
				if (k >= 0)
				{
					endpointPackage = endpointName.substring(0, k);
					shortName = endpointName.substring(k + 1);
				}
				else
				{
					endpointPackage = "";
					shortName = endpointName;
				}
				XMLUtils.writeEscaped(aWriter, "p", endpointPackage);
				XMLUtils.writeEscaped(aWriter, "n", shortName);
				writeStat(aWriter, stat);

				List subKeys = endpointsToSubKeys.get(endpointName);
				if (subKeys.size() > 0)
				{
					aWriter.append("<ks>");
					Iterator j = subKeys.iterator();
					while (j.hasNext())
					{
						EndpointStat subKey = (EndpointStat) j.next();
						aWriter.append("<ep>");
						XMLUtils.writeEscaped(aWriter, "n", subKey.mSubKey);
						writeStat(aWriter,subKey);
						aWriter.append("</ep>");
					}
					aWriter.append("</ks>");
				}
				aWriter.append("</ep>");
			}
		}
		aWriter.append("</eps>");
		aWriter.flush();
	}

	private void writeStat(Writer aWriter, EndpointStat aStat) throws IOException
	{
		// Durations are divided by the kernel timer divisor through a float, so fractions survive;
		// a total of 2500 with divisor 1000 prints "2.5".
		long divisor = mKernel.getTimer().getRelativeTimeDivisor();
		XMLUtils.write(aWriter, "c",Integer.toString(aStat.mCount));
		XMLUtils.write(aWriter, "e",Integer.toString(aStat.mExceptionCount));
		XMLUtils.write(aWriter, "t", sDecimalFormat.format((float)aStat.mTotalDuration / divisor));
		XMLUtils.write(aWriter, "a", sDecimalFormat.format((float)aStat.getAverage() / divisor));
	}
	
	public synchronized void resetEndpointStats()
	{
		// Clears the counters but keeps the registered sub-key regexes.
		mEndpointToStats.clear();
	}
	
	public void enableTrace(boolean aEnabled)
	{
		// Disabling stops new events from being recorded; existing traces remain until
		// clearCapturedTraces.
		mTraceEnabled = aEnabled;
	}
	
	public boolean isTraceEnabled()
	{
		return mTraceEnabled;
	}
	
	public String getRootTraceMatch()
	{
		// Gives an empty string when no filter is set, mirroring how setRootTraceMatch treats
		// empty input.
		return (mTraceRootIdentifierMatch != null) ? mTraceRootIdentifierMatch.pattern().pattern() : "";
	}
	
	public void setRootTraceMatch(String aPattern) throws PatternSyntaxException
	{
		// Null or empty input removes the filter, so every root request matches.
		if (aPattern == null || aPattern.length() <= 0)
		{
			mTraceRootIdentifierMatch = null;
		}
		else
		{
			mTraceRootIdentifierMatch = Pattern.compile(aPattern).matcher(""); 
		}
	}
	
	public void clearCapturedTraces()
	{
		mRootRequestToTrace.clear();
	}
	
	/**
	 * Counts first, then fills the array up to that count, skipping traces that never got a root
	 * capture.
	 */
	public RequestTrace[] getCapturedTraces()
	{
		// A copy is taken so both passes walk the same traces. The j < s bound keeps the fill
		// inside the array if a trace gains its root between the passes.
		Collection<RequestTrace> c = new ArrayList<>(mRootRequestToTrace.values());
		int s = 0;
		Iterator<RequestTrace> i = c.iterator();
		while (i.hasNext())
		{
			RequestTrace trace = i.next();
			if (trace.getRoot() != null)
			{
				s++;
			}
		}
		RequestTrace[] result = new RequestTrace[s];
		int j = 0;
		i = c.iterator();
		while (i.hasNext() && j < s)
		{
			RequestTrace trace = i.next();
			if (trace.getRoot() != null)
			{
				result[j++] = trace;
			}
		}
		return result;
	}
	
	public void configurationChanged(IConfiguration aConfiguration)
	{
		// Refreshes the debug flag from the kernel each time the configuration changes.
		mDebug = mKernel.inDebug();
	}

}
