package org.dorvitor.http.transport.representation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet request and response of one HTTP exchange, handed to the kernel as the primary
 * argument of its root request.
 */
public class HTTPRequestResponseRepresentation
  {
  private final HttpServletRequest mRequest;
  private final HttpServletResponse mResponse;

  /**
   * Both objects are held as given, with no null check.
   */
  public HTTPRequestResponseRepresentation(HttpServletRequest aRequest, HttpServletResponse aResponse)
    {
    mRequest = aRequest;
    mResponse = aResponse;
    }

  /**
   * Each getter returns the same object on every call.
   */
  public HttpServletRequest getHttpRequest()
    {
    return mRequest;
    }

  public HttpServletResponse getHttpResponse()
    {
    return mResponse;
    }
  }
