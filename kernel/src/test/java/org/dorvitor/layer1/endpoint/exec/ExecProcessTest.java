/*
 * Exercises the active:exec endpoint by booting a kernel from two module descriptors and issuing
 * requests into the "exec-test" space through a root-scoped lifecycle context. Each test builds
 * its request through exec, which always adds the command, adds each optional argument only when
 * it is non-null, asks for a String representation and returns the whole response so that both the
 * body and the mime type can be checked. Catcher writes what it receives into the static sCaught,
 * which the stderr test reads afterwards. A fresh kernel is booted before each test and shut down
 * after it, so no endpoint state carries from one test to the next.
 */
package org.dorvitor.layer1.endpoint.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.layer1.representation.IDeterminateStringArray;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExecProcessTest {

    /**
     * Static so that the test can read it without holding the Catcher instance. Only the stderr
     * test reads it, and nothing resets it between tests.
     */
    static String sCaught;

    /** active:catch keeps the stderr and command it is sent. */
    public static class Catcher extends StandardAccessorImpl {
        public void onSource(INKFRequestContext aContext) throws Exception {
            // Joins both arguments with "|" so one assertion checks both; stderr "caught\n" and
            // command "sh -c echo caught >&2" give "caught\n|sh -c echo caught >&2".
            sCaught = aContext.source("arg:stderr", String.class) + "|" + aContext.source("arg:command", String.class);
        }
    }

    private Kernel mKernel;
    private NKFLifecycleEventContextImpl mContext;

    @Before
    public void boot() throws Exception {
        mKernel = new Kernel();
        // Both descriptors are looked up next to this class on the classpath; a missing one makes
        // getResource return null and toString throw.
        mKernel.boot(new String[] { getClass().getResource("module.xml").toString(), getClass().getResource("test-module.xml").toString() });
        StandardSpace space = mKernel.getSpace("exec-test");
        // A root scope over exec-test with no parameters, so "active:exec" and "active:catch"
        // resolve from that space.
        mContext = new NKFLifecycleEventContextImpl(mKernel, RequestScopeLevelImpl.createRootScopeLevel(space), space, ParametersImpl.EMPTY);
        mContext.setSpace(space, this);
    }

    @After
    public void shutdown() {
        mKernel.shutdown();
    }

    /**
     * The command goes by value, so it may be a plain String or an IDeterminateStringArray from
     * sh. stderr and wd go in as identifiers, not values: stderr names an endpoint to receive the
     * output, and wd must be a URI. A null argument is left out entirely.
     */
    private INKFResponseReadOnly exec(Object aCommand, String aStdin, String aParam, String aStderr, String aWd) throws Exception {
        INKFRequest request = mContext.createRequest("active:exec");
        request.addArgumentByValue("command", aCommand);
        if (aStdin != null) {
            request.addArgumentByValue("stdin", aStdin);
        }
        if (aParam != null) {
            // Callers pass only the inner elements, so "<ignoreStderr/>" becomes
            // "<p><ignoreStderr/></p>".
            request.addArgumentByValue("param", "<p>" + aParam + "</p>");
        }
        if (aStderr != null) {
            request.addArgument("stderr", aStderr);
        }
        if (aWd != null) {
            request.addArgument("wd", aWd);
        }
        // A String representation lets the tests compare getRepresentation directly to string
        // literals.
        request.setRepresentationClass(String.class);
        return mContext.issueRequestForResponse(request);
    }

    /**
     * Runs the script as the argv ["sh", "-c", aScript] so the shell handles redirects and exit
     * codes; error messages show this array joined by spaces, as "sh -c exit 3".
     */
    private static IDeterminateStringArray sh(String aScript) {
        return () -> new String[] { "sh", "-c", aScript };
    }

    @Test
    public void echoAnswersStdoutAsTextPlainOrTheParamMimetype() throws Exception {
        INKFResponseReadOnly response = exec("echo hello", null, null, null, null);
        assertEquals("hello\n", response.getRepresentation());
        assertEquals("text/plain", response.getMimeType());
        // A mimetype element in the param replaces the text/plain default.
        assertEquals("text/x-y", exec("echo hello", null, "<mimetype>text/x-y</mimetype>", null, null).getMimeType());
    }

    @Test
    public void stdinReachesTheProcess() throws Exception {
        // cat returns stdin unchanged, and no trailing newline is added.
        assertEquals("abc", exec("cat", "abc", null, null, null).getRepresentation());
        // input the process leaves unread is no failure
        assertEquals("xxxxx", exec("head -c 5", "x".repeat(1 << 20), null, null, null).getRepresentation());
    }

    @Test
    public void nonZeroExitFailsUnlessIgnoreReturnCode() throws Exception {
        try {
            exec(sh("exit 3"), null, null, null, null);
            fail();
        } catch (NKFException e) {
            // The message quotes the space-joined command and then gives the exit status.
            assertEquals("exec(\"sh -c exit 3\") returned 3", e.getMessage());
        }
        // With ignoreReturnCode, stdout is still answered even though the process exits with 3.
        assertEquals("out\n", exec(sh("echo out; exit 3"), null, "<ignoreReturnCode/>", null, null).getRepresentation());
    }

    @Test
    public void stderrIsLoggedOrSentToTheGivenIdentifierOrIgnored() throws Exception {
        // System.err is swapped for a buffer around the three calls and restored in finally even
        // if one throws, so later output goes to the real stream.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            exec(sh("echo oops >&2"), null, null, null, null);
            exec(sh("echo caught >&2"), null, null, "active:catch", null);
            exec(sh("echo ignored >&2"), null, "<ignoreStderr/>", null, null);
        } finally {
            System.setErr(err);
        }
        String log = captured.toString();
        // Splitting on the marker yields two pieces only when it appears once. The first run logs
        // its output, the second sends it to active:catch, and the third drops it.
        assertEquals(log, 2, log.split("stderr from exec").length);
        assertEquals(log, true, log.contains("stderr from exec(\"sh -c echo oops >&2\"): oops"));
        // The stderr text keeps its trailing newline when it is passed on to the catcher.
        assertEquals("caught\n|sh -c echo caught >&2", sCaught);
    }

    @Test
    public void workingDirectoryMustBeAFileURI() throws Exception {
        // getCanonicalFile resolves links in the temp path so that the result can equal what pwd
        // prints.
        File dir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // toURI turns the directory into a file: URI, which is the form wd accepts.
        assertEquals(dir + "\n", exec("pwd", null, null, null, dir.toURI().toString()).getRepresentation());
        try {
            // A bare path with no scheme is rejected before anything runs.
            exec("pwd", null, null, null, "/tmp");
            fail();
        } catch (NKFException e) {
            // The failure is identified by its id, not by its message.
            assertEquals("Working Directory invalid", e.getId());
        }
    }
}
