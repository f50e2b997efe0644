/*
 * Serves a browser view of captured request traces and routes each request by its arguments. With
 * a trace argument it shows one view of that trace: a detail, a response, a save download or the
 * whole trace, checked in that order. Without one it reads the HTTP form parameters, runs at most
 * one of clear, start, stop or upload, optionally sets a match filter, and then renders the list
 * of traces. Trace data comes from the visualizer endpoint with action2=Data. Most views pass that
 * data through an XSLT stylesheet and set a WrappedControlPanel header as the panel title.
 */
package org.teldafen.dorvitor.visualizer;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.tools.EndpointMonitor;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

public class VisualizerViewAccessor  extends StandardAccessorImpl 
{
	public VisualizerViewAccessor()
	{
		// The class declares no fields, so one instance can serve concurrent requests.
		declareThreadSafe();
		declareDescription("visualizes stuff");
	}
	
	public void onSource(INKFRequestContext aHelper) throws Exception
	{
		EndpointMonitor monitor = EndpointMonitor.getInstance();
		// A missing monitor fails the request before any argument is read or any subrequest is
		// issued.
		if (monitor == null)
			throw new NKFException("EndpointMonitor not initialised");
		
		INKFRequestReadOnly req = aHelper.getThisRequest();
		if (req.argumentExists("trace"))
		{
			String traceId = req.getArgumentValue("trace");
		
			// Only the first matching argument is used, so a request with both detail and save
			// gets the detail view.
			if (req.argumentExists("detail"))
			{
				String requestId = req.getArgumentValue("detail");
				this.generateDetailView(aHelper, monitor, traceId, requestId);
			}
			else if (req.argumentExists("response"))
			{
				String requestId = req.getArgumentValue("response");
				this.generateResponseView(aHelper, monitor, traceId, requestId);
			}
			else if (req.argumentExists("save"))
			{
				this.generateSaveResponse(aHelper, monitor, traceId);
			}
			else
			{
				this.generateTraceView(aHelper, monitor, traceId);
			}
		}
		else
		{					
			// has an operation or search been requested ... ?
			
			IHDSNode param = (IHDSNode)aHelper.source("httpRequest:/params", IHDSNode.class);
			
			// These branches are exclusive: if both start and stop are sent, only
			// active:visualizerStart runs.
			if (param.getNodes("clear").size() > 0) {
				aHelper.source("active:visualizerClear");
			} else if (param.getNodes("start").size() > 0) {
				aHelper.source("active:visualizerStart");
			} else if (param.getNodes("stop").size() > 0) {
				aHelper.source("active:visualizerStop");
			} else if (param.getNodes("upload").size() > 0) {
				// The uploaded file is read as a binary stream and passed by value to
				// active:visualizerLoad.
				IBinaryStreamRepresentation rep = (IBinaryStreamRepresentation)aHelper.source("httpRequest:/upload/uploaded", IBinaryStreamRepresentation.class);
				INKFRequest subreq = aHelper.createRequest("active:visualizerLoad");
				subreq.addArgumentByValue("data", rep);
				aHelper.issueRequest(subreq);
			}
			
			// The filter is applied whatever the operation above did, and before the list is
			// rendered, so the list reflects the new filter.
			String matchString = (String)param.getFirstValue("match");
			if (matchString != null) {
				INKFRequest subreq = aHelper.createRequest("active:visualizerSetFilter");
				subreq.addArgumentByValue("data", matchString);
				aHelper.issueRequest(subreq);
			}
			
			// show the default view.
			generateTracesView(aHelper, monitor);
		}
	}

	
	private void generateTracesView(INKFRequestContext aHelper, EndpointMonitor aMonitor) throws Exception
	{
		// The operand is passed as an identifier, so the XSLT request sources
		// active:visualizerData itself.
		INKFRequest req = aHelper.createRequest("active:xslt");
		req.addArgument("operator", "res:/stylesheets/styleTraces.xsl");
		req.addArgument("operand", "active:visualizerData");
		// The result uses the representation class the caller asked for.
		req.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(req);
		INKFResponse respOut = aHelper.createResponseFrom(subResp);
		respOut.setHeader("WrappedControlPanel", "Visualizer - Traces");
	}

	
	private void generateTraceView(INKFRequestContext aHelper, EndpointMonitor aMonitor, String aTraceId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2", "Data");
		subreq.addArgument("trace", aTraceId);
		// The data is requested as a DOM Document so it can be both the XSLT operand and the
		// source for the title read with XPath below.
		subreq.setRepresentationClass(Document.class);
		Document data = (Document)aHelper.issueRequest(subreq);

		INKFRequest req = aHelper.createRequest("active:xslt");
		req.addArgument("operator", "res:/stylesheets/styleTrace.xsl");
		req.addArgumentByValue("operand", data);
		req.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(req);
		INKFResponse resp = aHelper.createResponseFrom(subResp);
		// EXPIRY_ALWAYS keeps the rendered view from being cached, so a later request sees the
		// current trace data.
		resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
		XMLReadable r = new XMLReadable(data);

		// The identifier of the trace's root request becomes the panel title, for example
		// "Visualizer - " followed by that identifier.
		String rootRequest = r.getText("/capture/trace/trace/identifier");
		
		resp.setHeader("WrappedControlPanel", "Visualizer - " + rootRequest);
	}

	
	private void generateDetailView(INKFRequestContext aHelper, EndpointMonitor aMonitor, String aTraceId, String aRequestId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2", "Data");
		subreq.addArgument("trace", aTraceId);
		subreq.addArgument("detail", aRequestId);
		subreq.setRepresentationClass(Document.class);
		Document data = (Document)aHelper.issueRequest(subreq);

		INKFRequest req = aHelper.createRequest("active:xslt");
		req.addArgument("operator", "res:/stylesheets/styleDetail.xsl");
		req.addArgumentByValue("operand", data);
		req.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(req);
		INKFResponse resp = aHelper.createResponseFrom(subResp);
		// As in the trace view, the detail view is never cached, so it shows the current data.
		resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
		XMLReadable r = new XMLReadable(data);

		// The title uses the short endpoint name of the selected request.
		String endpoint = r.getText("/detail/trace/endpointShort");
		
		resp.setHeader("WrappedControlPanel", "Visualizer - " + endpoint);
	}

	private void generateResponseView(INKFRequestContext aHelper, EndpointMonitor aMonitor, String aTraceId, String aRequestId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2", "Data");
		subreq.addArgument("trace", aTraceId);
		subreq.addArgument("response", aRequestId);
		// No stylesheet and no representation class are applied here. Whatever the visualizer
		// endpoint returns for this request is sent back unchanged.
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(subreq);

		aHelper.createResponseFrom(subResp);
	}

	
	private void generateSaveResponse(INKFRequestContext aHelper, EndpointMonitor aMonitor, String aTraceId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2", "Data");
		subreq.addArgument("trace", aTraceId);
		// The save argument, together with the trace id, is all this class passes to the
		// visualizer endpoint to produce the download.
		subreq.addArgument("save", "/save");
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(subreq);

		aHelper.createResponseFrom(subResp);
		
		// Set after the response is created. For trace id 42 the download is named
		// dorvitor_trace_42.zip.
		aHelper.sink("httpResponse:/header/Content-Disposition", "attachment; filename=dorvitor_trace_"+aTraceId+".zip"); 
	}
}
