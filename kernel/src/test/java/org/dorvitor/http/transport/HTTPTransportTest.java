/*
 * Boots a kernel from test-module.xml with its HTTP transport bound to a free loopback port and
 * checks the answers through HttpURLConnection. The checks cover plain GET and transport state,
 * ETag and HEAD handling, headers, cookies, codes and expiry set by the endpoint, redirect
 * choices, failure output with and without a handler, and chained rewrites.
 */
package org.dorvitor.http.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.StandardSpaceMeta;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPTransportTest
  {
  private Kernel mKernel;
  private int mPort;

  @Before
  public void boot() throws Exception
    {
    // Binding port 0 picks a free port, and the socket is closed at once so that the transport can
    // bind it.
    try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")))
      {
      mPort = s.getLocalPort();
      }
    // Set before boot so that the transport listens on that host and port.
    System.setProperty("http.host", "127.0.0.1");
    System.setProperty("http.port", String.valueOf(mPort));
    mKernel = new Kernel();
    mKernel.boot(new String[] { HTTPTransportTest.class.getResource("test-module.xml").toString() });
    }

  @After
  public void shutdown()
    {
    if (mKernel != null)
      mKernel.shutdown();
    }

  private HttpURLConnection open(String aMethod, String aPath) throws Exception
    {
    HttpURLConnection result = (HttpURLConnection)new URL("http://127.0.0.1:" + mPort + aPath).openConnection();
    result.setRequestMethod(aMethod);
    // Redirects are not followed, so a 300 answer and its Location header stay visible.
    result.setInstanceFollowRedirects(false);
    return result;
    }

  private static String body(HttpURLConnection aConnection) throws Exception
    {
    // For codes of 400 and above HttpURLConnection throws from getInputStream, so those bodies are
    // read from the error stream instead; a 304 has an empty input stream.
    return new String((aConnection.getResponseCode() < 400 ? aConnection.getInputStream() : aConnection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

  @Test
  public void getThroughTheBridgeThenShutdown() throws Exception
    {
    HttpURLConnection c = open("GET", "/test/plain");
    assertEquals(200, c.getResponseCode());
    assertEquals("hello", body(c));
    // "hello" is five bytes.
    assertEquals("5", c.getHeaderField("Content-Length"));
    assertTrue(c.getContentType().startsWith("text/plain"));
    assertNotNull(c.getHeaderField("ETag"));
    assertNotNull(c.getHeaderField("Last-Modified"));

    StandardSpace space = mKernel.getSpace("transport-test");
    NKFLifecycleEventContextImpl context = new NKFLifecycleEventContextImpl(mKernel, RequestScopeLevelImpl.createRootScopeLevel(space), space, ParametersImpl.EMPTY);
    // Reads the space meta, takes the endpoint mapped with id http, and reads its state fields.
    IRequestResponseFields state = ((HTTPTransportEndpoint)((StandardSpaceMeta)context.meta("")).getMappingWithId("http")[0]).getState();
    assertTrue(c.getHeaderField("Server").startsWith("DorviTor"));
    assertEquals(c.getHeaderField("Server"), state.getValue("serverstring"));
    // This GET is the only request so far.
    assertEquals(1, state.getValue("requests"));

    mKernel.shutdown();
    mKernel = null;
    // Binding the port again after shutdown shows the transport released it.
    new ServerSocket(mPort, 50, InetAddress.getByName("127.0.0.1")).close();
    }

  @Test
  public void etagAnswers304AndHeadHasNoBody() throws Exception
    {
    String etag = open("GET", "/test/plain").getHeaderField("ETag");
    HttpURLConnection c = open("GET", "/test/plain");
    // Sending back the ETag from the first GET makes the server answer 304 with no body.
    c.setRequestProperty("If-None-Match", etag);
    assertEquals(304, c.getResponseCode());
    assertEquals("", body(c));

    c = open("HEAD", "/test/plain");
    assertEquals(200, c.getResponseCode());
    assertEquals(etag, c.getHeaderField("ETag"));
    assertEquals("", body(c));
    }

  @Test
  public void endpointSetsHeaderCodeCookieAndExpiry() throws Exception
    {
    // %C3%A9 is é encoded as UTF-8, which must come back decoded in the header.
    HttpURLConnection c = open("GET", "/test/meta?text=caf%C3%A9");
    assertEquals(201, c.getResponseCode());
    assertEquals("café", c.getHeaderField("X-Text"));
    assertTrue(c.getHeaderField("Set-Cookie").startsWith("flavour=plain"));
    assertEquals("public, max-age=60", c.getHeaderField("Cache-Control"));
    long expires = c.getHeaderFieldDate("Expires", 0);
    // Expires should be about 60 s from now, with 5 s of slack.
    assertTrue(Math.abs(expires - System.currentTimeMillis() - 60000) < 5000);
    }

  @Test
  public void redirectMetadataAnswersTheChoices() throws Exception
    {
    HttpURLConnection c = open("GET", "/test/redirect");
    assertEquals(300, c.getResponseCode());
    assertEquals("http://a/1", c.getHeaderField("Location"));
    assertEquals("http://a/1\nhttp://a/2\n", body(c));
    }

  @Test
  public void failuresAnswerTheExceptionOrTheHandler() throws Exception
    {
    HttpURLConnection c = open("GET", "/test/fail");
    assertTrue(c.getContentType().startsWith("text/xml"));
    String xml = body(c);
    // An unhandled failure is answered as XML carrying the exception.
    assertTrue(xml, xml.contains("<ex>") && xml.contains("java.lang.Exception: broken"));

    // Under /handled the failure goes to the handler case, which includes the exception message;
    // an unmapped path gives 404.
    assertEquals("handled java.lang.Exception: broken", body(open("GET", "/handled/fail")));
    assertEquals(404, open("GET", "/nothing").getResponseCode());
    }

  @Test
  public void rewritesChainInOrder() throws Exception
    {
    // /alias/plain reaches the plain case only if the rewrites apply one after another.
    assertEquals("hello", body(open("GET", "/alias/plain")));
    }
  }
