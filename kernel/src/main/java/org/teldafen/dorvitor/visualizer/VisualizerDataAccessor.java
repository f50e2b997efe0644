/*
 * Serves the visualizer's requests by their active type: the trace listing, one trace as XML, one
 * request's detail or response, a trace saved as a zip, loading a saved zip, and switching
 * capture, filter and clearing on the shared EndpointMonitor. Traces captured by the monitor and
 * traces loaded from zips share one id map, and update gives each newly captured trace the next id
 * before any lookup. Trace XML is rebuilt from the live capture tree on each request, while loaded
 * traces are served from their saved documents.
 */
package org.teldafen.dorvitor.visualizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.impl.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSNodeImpl;
import org.dorvitor.layer0.tools.EndpointMonitor;
import org.dorvitor.layer0.tools.EndpointMonitor.RequestCapture;
import org.dorvitor.layer0.tools.EndpointMonitor.RequestTrace;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.urii.IEndpoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The visualizer's data: the list of traces, one trace, one request's detail or response, a trace
 * saved as a zip, and the capture controls. A trace's id is its place in the order traces were
 * first seen, never reused; a request's id is the path of sub-request indexes from the root, "0".
 */
public class VisualizerDataAccessor extends StandardAccessorImpl
{
	/** Captured traces (RequestTrace) and loaded ones (their saved Document) by id. */
	private final Map<Integer, Object> mTraces = new LinkedHashMap<Integer, Object>();
	/**
	 * The next trace id; it is only ever incremented, so ids stay unique after clearing. Like
	 * mTraces and the formats, it is guarded by the lock on mTraces.
	 */
	private int mNextId;
	/**
	 * SimpleDateFormat is not thread-safe; it is only used while the mTraces lock is held.
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Shows up to three decimals, e.g. 2500 timer units over a divisor of 1000 gives 2.5.
	 */
	private final DecimalFormat mMillisFormat = new DecimalFormat("0.###");

	public VisualizerDataAccessor()
	{
		declareThreadSafe();
		declareDescription("visualizer trace data");
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		EndpointMonitor monitor = EndpointMonitor.getInstance();
		INKFRequestReadOnly req = aContext.getThisRequest();
		String type = req.getArgumentValue("activeType");
		Object result = null;
		String mimeType = null;
		// One lock for every branch keeps the map, the id counter and the formats consistent,
		// although the accessor is declared thread-safe.
		synchronized (mTraces)
		{
			if (type.equals("visualizer"))
			{
				Object trace = getTrace(monitor, req.getArgumentValue("trace"));
				if (req.argumentExists("detail"))
				{
					result = detail(aContext, trace, req.getArgumentValue("trace"), req.getArgumentValue("detail"));
				}
				else if (req.argumentExists("response"))
				{
					String requestId = req.getArgumentValue("response");
					if (trace instanceof Document)
					{
						// Loaded traces keep the response text and mime type in the request's
						// element.
						XMLReadable r = new XMLReadable(findRequest((Document)trace, requestId));
						String saved = r.getText("response");
						// Saved responses are base64 text in the trace XML; decoding gives back
						// the bytes written at save time.
						result = saved == null ? null : new ByteArrayRepresentation(Base64.getDecoder().decode(saved), null);
						mimeType = r.getText("mimeType");
					}
					else
					{
						// A live capture gives the representation object itself, not bytes.
						IResponse response = findCapture((RequestTrace)trace, requestId).getResponse();
						result = response == null ? null : response.getRepresentation();
						mimeType = response == null || response.getMeta() == null ? null : response.getMeta().getMimeType();
					}
				}
				else if (req.argumentExists("save"))
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					ZipOutputStream zip = new ZipOutputStream(bytes);
					zip.putNextEntry(new ZipEntry("trace.xml"));
					// A loaded trace is written back as it was loaded; a captured one is rebuilt
					// with its responses included.
					XMLUtils.serialize(trace instanceof Document ? (Document)trace : capture(aContext, req.getArgumentValue("trace"), (RequestTrace)trace, true), zip);
					// close finishes the zip entry and writes the central directory before the
					// bytes are read.
					zip.close();
					result = new ByteArrayRepresentation(bytes.toByteArray(), null);
					mimeType = "application/zip";
				}
				else
				{
					// Without detail, response or save, the whole trace is returned without
					// responses.
					result = trace instanceof Document ? trace : capture(aContext, req.getArgumentValue("trace"), (RequestTrace)trace, false);
				}
			}
			else if (type.equals("visualizerData"))
			{
				result = list(monitor);
			}
			else if (type.equals("visualizerClear"))
			{
				monitor.clearCapturedTraces();
				// mNextId is left unchanged, so new traces do not reuse ids.
				mTraces.clear();
			}
			else if (type.equals("visualizerStart") || type.equals("visualizerStop"))
			{
				// Start enables capture and stop disables it.
				monitor.enableTrace(type.equals("visualizerStart"));
			}
			else if (type.equals("visualizerSetFilter"))
			{
				monitor.setRootTraceMatch((String)aContext.source("arg:data", String.class));
			}
			else if (type.equals("visualizerLoad"))
			{
				ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[])aContext.source("arg:data", byte[].class)));
				// Only the first entry is read, matching the single trace.xml entry written by
				// save.
				zip.getNextEntry();
				Document trace = XMLUtils.parse(zip);
				Integer id = mNextId++;
				// The saved id is replaced with a fresh one so that it matches the key in mTraces.
				XMLUtils.evaluate(trace, "/capture/trace/id").get(0).setTextContent(id.toString());
				mTraces.put(id, trace);
			}
		}
		INKFResponse response = aContext.createResponseFrom(result);
		// The data changes with every capture, so the response is marked expired at once.
		response.setExpiry(INKFResponse.EXPIRY_ALWAYS);
		if (mimeType != null)
			response.setMimeType(mimeType);
	}

	private Object getTrace(EndpointMonitor aMonitor, String aId) throws NKFException
	{
		update(aMonitor);
		// A non-numeric id makes Integer.valueOf throw NumberFormatException.
		Object result = mTraces.get(Integer.valueOf(aId));
		if (result == null)
			throw new NKFException("no trace " + aId);
		return result;
	}

	/** Gives newly captured traces their ids, oldest first. */
	private void update(EndpointMonitor aMonitor)
	{
		RequestTrace[] captured = aMonitor.getCapturedTraces();
		// Sorting by start time gives older traces lower ids when several appear between calls.
		Arrays.sort(captured, Comparator.comparingLong(RequestTrace::getStart));
		for (RequestTrace trace : captured)
		{
			// containsValue scans every entry and compares with equals, so each new trace is added
			// once.
			if (!mTraces.containsValue(trace))
				mTraces.put(mNextId++, trace);
		}
	}

	private Object list(EndpointMonitor aMonitor)
	{
		update(aMonitor);
		HDSBuilder b = new HDSBuilder();
		b.pushNode("traces");
		b.addNode("capture", aMonitor.isTraceEnabled());
		b.addNode("match", aMonitor.getRootTraceMatch());
		// LinkedHashMap keeps insertion order, which is id order.
		for (Map.Entry<Integer, Object> entry : mTraces.entrySet())
		{
			b.pushNode("trace");
			b.addNode("id", entry.getKey());
			if (entry.getValue() instanceof Document)
			{
				XMLReadable r = new XMLReadable((Document)entry.getValue());
				b.addNode("identifier", r.getText("/capture/trace/trace/identifier"));
				b.addNode("start", r.getText("/capture/trace/start"));
				b.addNode("duration", r.getText("/capture/trace/duration"));
				b.addNode("loaded", true);
			}
			else
			{
				RequestTrace trace = (RequestTrace)entry.getValue();
				b.addNode("identifier", trace.getRoot().getRequestIn().getIdentifier());
				b.addNode("start", mDateFormat.format(new Date(trace.getStart())));
				// This is the raw difference between the trace's end and start times, not divided
				// like request durations.
				b.addNode("duration", trace.getEnd() - trace.getStart());
			}
			b.popNode();
		}
		return b.getRoot();
	}

	/** One trace as /capture/trace with its root request at /capture/trace/trace, responses (base64) when asked. */
	private Document capture(INKFRequestContext aContext, String aId, RequestTrace aTrace, boolean aResponses) throws NKFException
	{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("capture");
		b.pushNode("trace");
		b.addNode("id", aId);
		b.addNode("start", mDateFormat.format(new Date(aTrace.getStart())));
		b.addNode("duration", aTrace.getEnd() - aTrace.getStart());
		addRequest(aContext, b, aTrace.getRoot(), "0", aResponses);
		// The HDS tree is backed by a DOM node, whose owner document is returned.
		return ((HDSNodeImpl)b.getRoot()).getNode().getOwnerDocument();
	}

	private void addRequest(INKFRequestContext aContext, HDSBuilder aBuilder, RequestCapture aCapture, String aId, boolean aResponses) throws NKFException
	{
		IRequest in = aCapture.getRequestIn();
		IEndpoint endpoint = aCapture.getEndpoint();
		IResponse response = aCapture.getResponse();
		Object rep = response == null ? null : response.getRepresentation();
		// Durations and costs are stored in timer units; dividing by this divisor gives the
		// figures shown.
		long divisor = getKernel().getTimer().getRelativeTimeDivisor();
		aBuilder.pushNode("trace");
		aBuilder.addNode("id", aId);
		aBuilder.addNode("identifier", in.getIdentifier());
		aBuilder.addNode("verb", RequestFactory.verbString(in.getVerb()));
		// Without an endpoint, the label depends on whether a resolved request was captured: none
		// gives unresolved, and one gives cache.
		String endpointName = endpoint != null ? endpoint.toString() : aCapture.getRequest() == null ? "unresolved" : "cache";
		aBuilder.addNode("endpoint", endpointName);
		aBuilder.addNode("endpointShort", endpoint != null ? endpoint.getClass().getSimpleName() : endpointName);
		aBuilder.addNode("endpointClass", endpoint != null ? endpoint.getClass().getName() : null);
		aBuilder.addNode("resolvedIdentifier", aCapture.getRequest() != null ? aCapture.getRequest().getIdentifier() : null);
		aBuilder.addNode("duration", mMillisFormat.format((double)aCapture.getDuration() / divisor));
		aBuilder.addNode("requestedClass", in.getRepresentationClass() != null ? in.getRepresentationClass().getName() : null);
		aBuilder.addNode("representationClass", rep != null ? rep.getClass().getName() : null);
		if (response != null && response.getMeta() != null)
		{
			aBuilder.addNode("mimeType", response.getMeta().getMimeType());
			aBuilder.addNode("expired", response.getMeta().getExpiry().isExpired(System.currentTimeMillis()));
			aBuilder.addNode("cost", mMillisFormat.format((double)response.getMeta().getTotalCost() / divisor));
		}
		if (rep instanceof Throwable)
			aBuilder.addNode("exception", rep.toString());
		if (aResponses && rep != null)
		{
			// A TRANSREPT request with the representation as primary argument and byte[] as the
			// wanted class yields the bytes to save.
			INKFRequest transrept = aContext.createRequest("literal:response");
			transrept.setVerb(INKFRequestReadOnly.VERB_TRANSREPT);
			transrept.addPrimaryArgument(rep);
			transrept.setRepresentationClass(byte[].class);
			byte[] value;
			try
			{
				value = (byte[])aContext.issueRequest(transrept);
			}
			catch (NKFException e)
			{
				// a representation the kernel cannot write as bytes is saved as its toString
				value = rep.toString().getBytes(StandardCharsets.UTF_8);
			}
			// base64, as a binary response would not be well-formed XML text
			aBuilder.addNode("response", Base64.getEncoder().encodeToString(value));
		}
		List<RequestCapture> subRequests = aCapture.getSubRequests();
		for (int i = 0; i < subRequests.size(); i++)
			addRequest(aContext, aBuilder, subRequests.get(i), aId + "." + i, aResponses);
		aBuilder.popNode();
	}

	/** The request's element with its own fields only, inside /detail beside the trace id. */
	private Document detail(INKFRequestContext aContext, Object aTrace, String aTraceId, String aRequestId) throws NKFException
	{
		// A captured trace is first rendered to XML without responses, so both kinds of trace are
		// searched the same way.
		Element request = findRequest(aTrace instanceof Document ? (Document)aTrace : capture(aContext, aTraceId, (RequestTrace)aTrace, false), aRequestId);
		Document result = XMLUtils.newDocument();
		Element detail = (Element)result.appendChild(result.createElement("detail"));
		detail.appendChild(result.createElement("id")).setTextContent(aTraceId);
		Element copy = (Element)detail.appendChild(result.importNode(request, true));
		// Sub-request and response children are removed so that the detail shows this request
		// alone.
		for (Node n : XMLUtils.evaluate(copy, "trace|response"))
			copy.removeChild(n);
		return result;
	}

	private Element findRequest(Document aTrace, String aRequestId) throws NKFException
	{
		// // reaches the root request at /capture/trace/trace and every nested one; the first
		// element with a matching id is returned.
		List<Node> found = XMLUtils.evaluate(aTrace, "/capture/trace//trace[id='" + aRequestId + "']");
		if (found.isEmpty())
			throw new NKFException("no request " + aRequestId);
		return (Element)found.get(0);
	}

	private RequestCapture findCapture(RequestTrace aTrace, String aRequestId)
	{
		String[] steps = aRequestId.split("\\.");
		RequestCapture result = aTrace.getRoot();
		// Step 0 is the root itself, so the walk starts at index 1. For example, 0.2.1 takes
		// sub-request 2 of the root, then its sub-request 1. An index past the end throws
		// IndexOutOfBoundsException.
		for (int i = 1; i < steps.length; i++)
			result = result.getSubRequests().get(Integer.parseInt(steps[i]));
		return result;
	}
}
