/*
 * Boots one kernel for the whole class from branchmerge.xml and sources identifiers from several
 * of its root spaces to check how branch overlays route requests. source builds a root-scoped
 * context over the named space, asks for a String and captures everything written to System.err
 * during that call into mLog, which the tests then search for configuration warnings. failure
 * expects sourcing t:one to throw and returns the exception message. Because the kernel is static
 * and shared, each test relies only on the spaces it names.
 */
package org.dorvitor.module.standard.builtin.branchmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BranchMergeOverlayTest
    {
    private static Kernel sKernel;
    /**
     * Holds the stderr of the most recent source call only; each call overwrites it, including
     * calls that throw.
     */
    private String mLog;

    @BeforeClass
    public static void boot() throws Exception
        {
        sKernel = new Kernel();
        sKernel.boot(new String[] { BranchMergeOverlayTest.class.getResource("branchmerge.xml").toString() });
        }

    @AfterClass
    public static void shutdown()
        {
        sKernel.shutdown();
        }

    /** SOURCE aId as a root request into root space aSpace; what it logs goes to mLog. */
    private Object source(String aSpace, String aId) throws NKFException
        {
        StandardSpace space = sKernel.getSpace(aSpace);
        NKFLifecycleEventContextImpl context = new NKFLifecycleEventContextImpl(sKernel, RequestScopeLevelImpl.createRootScopeLevel(space), space, ParametersImpl.EMPTY);
        context.setSpace(space, this);
        // The stream swap is undone, and mLog is set, in finally, so both happen even when
        // sourcing throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try
            {
            return context.source(aId, String.class);
            }
        finally
            {
            System.setErr(err);
            mLog = log.toString();
            }
        }

    private String failure(String aSpace) throws Exception
        {
        try
            {
            source(aSpace, "t:one");
            // fail throws an AssertionError, which is not an NKFException, so it escapes the
            // catch; the final return null only satisfies the compiler.
            fail();
            }
        catch (NKFException e)
            {
            return e.getMessage();
            }
        return null;
        }

    @Test
    public void targetsTakeTheirBranchChainOthersTheDelegate() throws Exception
        {
        // Read with tags appended as TagOverlay appends them: each overlay adds its tag after its
        // space's answer. So "one b a" means overlay a forwarded the request through b to the
        // endpoint that answers "one".
        assertEquals("one b a", source("bm", "t:one"));
        // Both configuration faults are only logged; the space still boots and serves requests.
        assertTrue(mLog, mLog.contains("Target none of branch x does not exist"));
        assertTrue(mLog, mLog.contains("Overlay idle is used by no branch"));
        // t:two falls outside the branch targets, so it reaches the delegate directly and gets no
        // tags.
        assertEquals("two", source("bm", "t:two"));
        }

    @Test
    public void configServedByALaterMappingOfTheSameSpace() throws Exception
        {
        // The same routing, with a single overlay, comes from configuration that a later mapping
        // in the space serves.
        assertEquals("one a", source("fromfile", "t:one"));
        assertEquals("two", source("fromfile", "t:two"));
        }

    @Test
    public void catchAllBranchAndConfigFaults() throws Exception
        {
        // Here t:one reaches the delegate untouched while t:two passes through overlay a, the
        // reverse of the bm space.
        assertEquals("one", source("rest", "t:one"));
        assertEquals("two a", source("rest", "t:two"));
        String invalid = failure("invalid");
        // Both faults appear in one message, so validation reports every fault it finds rather
        // than stopping at the first.
        assertTrue(invalid, invalid.contains("Only <overlay> and <branch> may stand in <config>"));
        assertTrue(invalid, invalid.contains("A <branch> takes only the attributes name, overlay and targets"));
        assertTrue(failure("noroute").contains("The overlays do not all lead to the delegate space"));
        }
    }
