/*
 * Runs end-to-end HTTP tests of the visualizer module. boot picks a free local port and sets
 * http.host and http.port before booting the transport, security and visualizer modules. The tests
 * drive capture through query parameters on /visualizer/ and run checksum requests through
 * /checksum/ paths. The list page links each trace as ?trace=N followed by its root path, and
 * traceId extracts N so that later requests can open a trace's detail or response, or save it. The
 * tests cover capture start, stop and clear, a save and upload round trip for a zip, and the match
 * filter.
 */
package org.teldafen.dorvitor.visualizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvitor.container.impl.Kernel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VisualizerTest
{
	private Kernel mKernel;
	private String mBase;

	@Before
	public void boot() throws Exception
	{
		// Port 0 lets the OS choose a free port; the socket closes at the end of the try so the
		// kernel's transport can bind that port.
		try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")))
		{
			mBase = "http://127.0.0.1:" + s.getLocalPort();
			// Both properties are set before boot so the transport module sees them when it
			// starts.
			System.setProperty("http.port", String.valueOf(s.getLocalPort()));
		}
		System.setProperty("http.host", "127.0.0.1");
		mKernel = new Kernel();
		mKernel.boot(new String[] { module("org/dorvitor/http/transport"), module("org/teldafen/dorvitor/security"), module("org/teldafen/dorvitor/visualizer") });
	}

	@After
	public void shutdown()
	{
		mKernel.shutdown();
	}

	private static String module(String aFolder)
	{
		// The leading slash makes the resource path absolute on the classpath rather than relative
		// to this package.
		return VisualizerTest.class.getResource("/" + aFolder + "/module.xml").toString();
	}

	private HttpURLConnection open(String aPath) throws Exception
	{
		return (HttpURLConnection)new URL(mBase + aPath).openConnection();
	}

	private String get(String aPath) throws Exception
	{
		HttpURLConnection c = open(aPath);
		// Checks the status before reading the body, with the path as the assertion message.
		assertEquals(aPath, 200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The id of the listed trace whose root request is aPath. */
	private static String traceId(String aList, String aPath)
	{
		// [^<]* skips any text in the link before the path, and quote escapes the "?" in it; a
		// list holding ?trace=7"> followed by link text ending in /checksum/md5?text=abc< yields
		// "7".
		Matcher m = Pattern.compile("\\?trace=(\\d+)\">[^<]*" + Pattern.quote(aPath) + "<").matcher(aList);
		assertTrue(aList, m.find());
		return m.group(1);
	}

	@Test
	public void capturedRequestIsListedAndShown() throws Exception
	{
		get("/visualizer/?start=Start");
		// trim drops the trailing line break after the digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", get("/checksum/md5?text=abc").trim());
		String list = get("/visualizer/");
		assertTrue(list, list.contains("Capture is on"));
		String id = traceId(list, "/checksum/md5?text=abc");
		String trace = get("/visualizer/?trace=" + id);
		assertTrue(trace, trace.contains(mBase + "/checksum/md5?text=abc") && trace.contains("active:md5"));
		// For the same element 0.0, the detail view names the accessor class and the response view
		// holds the digest.
		assertTrue(get("/visualizer/?trace=" + id + "&detail=0.0").contains("CryptoCheckSumAccessor"));
		assertTrue(get("/visualizer/?trace=" + id + "&response=0.0").contains("900150983cd24fb0d6963f7d28e17f72"));

		get("/visualizer/?stop=Stop");
		get("/checksum/md5?text=stopped");
		list = get("/visualizer/?clear=Clear");
		// After clear the list has no trace links at all.
		assertFalse(list, list.contains("?trace="));
	}

	@Test
	public void savedTraceWithBinaryResponseLoadsBackIntoTheList() throws Exception
	{
		get("/visualizer/?start=Start");
		get("/checksum/md5?text=abc");
		String first = "/visualizer/?trace=" + traceId(get("/visualizer/"), "/checksum/md5?text=abc") + "&save=1";
		// The first save's zip, kept for the byte comparison at the end.
		byte[] zip = open(first).getInputStream().readAllBytes();
		// the trace of that save holds the zip as a response
		String id = traceId(get("/visualizer/"), first.replace("&", "&amp;"));
		HttpURLConnection c = open("/visualizer/?trace=" + id + "&save=1");
		// The attachment's file name carries the trace id.
		assertEquals("attachment; filename=dorvitor_trace_" + id + ".zip", c.getHeaderField("Content-Disposition"));
		byte[] saved = c.getInputStream().readAllBytes();
		get("/visualizer/?clear=Clear");

		c = open("/visualizer/");
		c.setDoOutput(true);
		// A hand-built multipart body: boundary XyZ, a field upload with the value Upload, and a
		// file part uploaded holding the saved zip, closed by --XyZ--.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = c.getOutputStream())
		{
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"upload\"\r\n\r\nUpload\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"uploaded\"; filename=\"t.zip\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(saved);
			out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		String list = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The list marks traces that were loaded from an upload.
		assertTrue(list, list.contains("(loaded)"));
		String loaded = traceId(list, first.replace("&", "&amp;"));
		// The loaded trace's response is byte-for-byte the first zip, so binary responses survive
		// save and load.
		assertArrayEquals(zip, open("/visualizer/?trace=" + loaded + "&response=0.0").getInputStream().readAllBytes());
	}

	@Test
	public void filterCapturesOnlyMatchingRootRequests() throws Exception
	{
		get("/visualizer/?start=Start&match=.*sha1.*");
		get("/checksum/md5?text=abc");
		get("/checksum/sha1?text=abc");
		String list = get("/visualizer/");
		// The form echoes the active filter back in its input value.
		assertTrue(list, list.contains("value=\".*sha1.*\""));
		// traceId asserts that the sha1 request was captured.
		traceId(list, "/checksum/sha1?text=abc");
		assertFalse(list, list.contains("/checksum/md5"));
	}
}
