package org.dorvitor.http.rep;

/**
 * A redirect an endpoint asks for with the response header HTTP_REDIRECT_METADATA: the status
 * (such as 301, 302 or 300), the location, and for 300 the choices.
 */
public interface IHttpRedirect
  {
  int getType();
  String getURL();
  /**
   * Written one per line as the body of a 300 response.
   */
  String[] getChoices();
  }
