/*
 * Answers the transport tests by case argument. fail throws, handler puts the operand's message
 * into its text, meta sets a header, a cookie, code 201 and a 60 s expiry, and redirect attaches
 * redirect metadata; every case that does not throw answers text/plain.
 */
package org.dorvitor.http.transport;

import javax.servlet.http.Cookie;

import org.dorvitor.http.rep.HttpRedirectImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/** Answers active:httpTest+case@CASE behind the bridge in the transport tests. */
public class TestAccessor extends StandardAccessorImpl
  {
  public void onSource(INKFRequestContext aContext) throws Exception
    {
    String c = aContext.getThisRequest().getArgumentValue("case");
    if (c.equals("fail"))
      throw new Exception("broken");
    String text = "hello";
    if (c.equals("handler"))
      text = "handled " + ((IHDSNode)aContext.source("arg:operand", IHDSNode.class)).getFirstValue("message");
    if (c.equals("meta"))
      {
      // The request's text parameter, already decoded, is copied into the X-Text response header.
      aContext.sink("httpResponse:/header/X-Text", aContext.source("httpRequest:/param/text", String.class));
      aContext.sink("httpResponse:/cookie", new Cookie("flavour", "plain"));
      }
    INKFResponse response = aContext.createResponseFrom(text);
    response.setMimeType("text/plain");
    if (c.equals("meta"))
      {
      response.setHeader("httpResponse:/code", 201);
      // Sets a 60 s cache lifetime, seen as max-age=60 and the Expires header.
      response.setHeader(HTTPBridgeOverlayConfig.HTTP_CACHE_EXPIRES_DELTA_SECONDS, 60);
      }
    // The redirect metadata carries code 300, the Location and the list of choices written to the
    // body.
    if (c.equals("redirect"))
      response.setHeader("HTTP_REDIRECT_METADATA", new HttpRedirectImpl(300, "http://a/1", new String[] { "http://a/1", "http://a/2" }));
    }
  }
