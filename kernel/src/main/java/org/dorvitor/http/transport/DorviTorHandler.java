package org.dorvitor.http.transport;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.AbstractHandler;
import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;

/**
 * Issues each HTTP request as a root SOURCE request for its full URL and waits for it; the bridge
 * that answers it writes the servlet response.
 */
public class DorviTorHandler extends AbstractHandler implements IDorviTorHandler
  {
  private final AtomicInteger mCount = new AtomicInteger();
  /**
   * Must be set through registerHelper before handle is called.
   */
  private INKFRequestContext mContext;

  public void registerHelper(INKFRequestContext aTransportContext)
    {
    mContext = aTransportContext;
    }

  public int requestCount()
    {
    return mCount.get();
    }

  public void handle(String aTarget, HttpServletRequest aRequest, HttpServletResponse aResponse, int aDispatch) throws IOException
    {
    // Counts every request, including ones that end in an error.
    mCount.incrementAndGet();
    // getRequestURL leaves out the query string, so it is appended here.
    String url = aRequest.getRequestURL().toString();
    if (aRequest.getQueryString() != null)
      url = url + "?" + aRequest.getQueryString();
    INKFRequest request = mContext.createRequest(url);
    // The servlet request and response travel as the primary argument, so the bridge writes the
    // reply itself.
    request.addPrimaryArgument(new HTTPRequestResponseRepresentation(aRequest, aResponse));
    try
      {
      mContext.issueRequest(request);
      }
    catch (NKFException e)
      {
      // Nothing took the request, or the bridge could not report its failure.
      aResponse.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
      }
    // Marked handled in every case, so Jetty passes the request to no other handler.
    Request.getRequest(aRequest).setHandled(true);
    }

  public String toString()
    {
    return "DorviTorHandler";
    }
  }
