/*
 * Tests ConcurrentCache in two ways. The first goes through a Kernel booted from cache.xml, whose
 * own cache sees real requests answered by Counter. The second uses a separate ConcurrentCache,
 * built on an unbooted Kernel whose timer runs sAge ms behind the wall clock, and feeds it
 * ResponseImpl objects directly. The helpers turn space names into scope chains, issue NKF
 * requests into the booted kernel, and build responses for put and get. Each test gets a fresh
 * kernel and cache from start, with sAge at 0 and a max size of 100, and stop tears both down.
 */
package com.teldafen.dorvitor.cache.se.representation2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.Timer;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.RequestImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.request.impl.ResponseImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConcurrentCacheTest
   {
   // How far in the past mCache's clock puts new entries.
   private static long sAge;
   /**
    * Booted from cache.xml; the first test reads its own cache through getCache, while the other
    * tests only use its spaces.
    */
   private Kernel mKernel;
   /**
    * Built on a separate Kernel that only supplies the shifted timer; put, get and configure act
    * on this instance alone.
    */
   private ConcurrentCache mCache;

   /** active:base answers its value param; the others count their runs, active:deep after active:base. */
   public static class Counter extends StandardAccessorImpl
      {
      /**
       * Static and never reset, so it keeps counting across tests; tests compare against a value
       * read at their start.
       */
      static int sRuns;

      public void onSource(INKFRequestContext aContext) throws Exception
         {
         String type = aContext.getThisRequest().getArgumentValue("activeType");
         if (type.equals("base"))
            {
            aContext.createResponseFrom(aContext.getParamValue("value"));
            }
         else
            {
            // For active:deep, the value depends on which space resolves active:base in the
            // caller's scope; every other type uses an empty prefix.
            String base = type.equals("deep") ? (String)aContext.source("active:base", String.class) : "";
            // The pre-increment makes the first run yield 1; a deep run with a base of "t" after
            // four earlier runs answers "t5".
            INKFResponse response = aContext.createResponseFrom(base + ++sRuns);
            if (type.equals("expired"))
               {
               // Marked always expired so the cache neither keeps nor serves it, and each source
               // of active:expired runs the accessor again.
               response.setExpiry(INKFResponse.EXPIRY_ALWAYS);
               }
            }
         }
      }

   @Before
   public void start() throws Exception
      {
      mKernel = new Kernel();
      mKernel.boot(new String[] { getClass().getResource("cache.xml").toString() });
      sAge = 0;
      // Only getTimer is overridden, and each call makes a new Timer that reads sAge when asked,
      // so changing sAge between puts ages only the entries put while it is set.
      mCache = new ConcurrentCache(new Kernel()
         {
         public Timer getTimer()
            {
            return new Timer()
               {
               public long getApproximateTime()
                  {
                  // With sAge at 1000000, new entries look 1000 s old.
                  return System.currentTimeMillis() - sAge;
                  }
               };
            }
         });
      // Each test starts with a max size of 100; the cull tests lower it.
      configure(100);
      }

   @After
   public void stop()
      {
      mCache.stop();
      mKernel.shutdown();
      }

   private void configure(final int aMaxSize)
      {
      mCache.configurationChanged(new IConfiguration()
         {
         public int getInt(String aKey, int aDefault)
            {
            // Keys ending in "maxsize" get the requested size and keys ending in "%" get 50; any
            // other key keeps its default.
            return aKey.endsWith("maxsize") ? aMaxSize : aKey.endsWith("%") ? 50 : aDefault;
            }
         });
      }

   /** The kernel's spaces of those names, the first on top. */
   private IRequestScopeLevel scope(String... aSpaces)
      {
      IRequestScopeLevel result = null;
      // Walking from the last name to the first wraps each level around the one below it, so ("y",
      // "t") builds t first and then y on top of it; no names give null.
      for (int i = aSpaces.length - 1; i >= 0; i--)
         {
         result = RequestScopeLevelImpl.createDurableScopeLevel(mKernel.getSpace(aSpaces[i]), result);
         }
      return result;
      }

   private Object issue(int aVerb, String aIdentifier, String... aSpaces) throws Exception
      {
      // The context carries the whole chain, and setSpace puts the request in the first named
      // space, as if an endpoint there had issued it.
      NKFLifecycleEventContextImpl context = new NKFLifecycleEventContextImpl(mKernel, scope(aSpaces), null, ParametersImpl.EMPTY);
      context.setSpace(mKernel.getSpace(aSpaces[0]), this);
      INKFRequest request = context.createRequest(aIdentifier);
      request.setVerb(aVerb);
      return context.issueRequest(request);
      }

   private Object source(String aIdentifier, String... aSpaces) throws Exception
      {
      return issue(INKFRequestReadOnly.VERB_SOURCE, aIdentifier, aSpaces);
      }

   /** A response for aIdentifier in that scope, resolved at depth aResolved. */
   private ResponseImpl response(String aIdentifier, int aResolved, String... aSpaces)
      {
      RequestImpl request = new RequestImpl(aIdentifier);
      request.setRequestScope(scope(aSpaces));
      // The representation is the identifier plus " value", so "s" stores "s value", which the
      // last test reads back through getByHash.
      ResponseImpl result = new ResponseImpl(request, aIdentifier + " value", null);
      result.setScope(aResolved, aResolved);
      return result;
      }

   private void put(ResponseImpl aResponse)
      {
      // The response's own request is passed as the key it is stored under.
      mCache.put(aResponse, aResponse.getRequest());
      }

   private IResponse get(String aIdentifier, String... aSpaces)
      {
      // Only the built request is used, so the resolved depth of 0 plays no part in a lookup.
      return mCache.get(response(aIdentifier, 0, aSpaces).getRequest());
      }

   @Test
   public void accessorRunsOnceUnlessItsResponseIsExpired() throws Exception
      {
      // Read first because other tests may already have raised the shared count.
      int runs = Counter.sRuns;
      // Two sources of active:kept run the accessor once, and two of active:expired run it twice,
      // which makes the three runs checked next.
      assertEquals(source("active:kept", "s"), source("active:kept", "s"));
      assertNotEquals(source("active:expired", "s"), source("active:expired", "s"));
      assertEquals(runs + 3, Counter.sRuns);
      // The SINK's failure is ignored; it is issued only so that the statistics can show it was
      // not counted as a get.
      try
         {
         issue(INKFRequestReadOnly.VERB_SINK, "active:kept", "s");
         }
      catch (NKFException e)
         {
         }
      // One hit in four gets: the SINK is not a get.
      assertEquals("20", ((ConcurrentCache)mKernel.getCache()).getStatistics().getFirstValue("hitPercent"));
      }

   @Test
   public void entryReachedThroughAnImportKeepsTheLevelsItUsedBelowIt() throws Exception
      {
      // The first request stores the deep value, and its active:base part, for the scope y over t.
      Object first = source("active:deep", "y", "t");
      // z resolves nothing, so y's import finds the entry stored under s
      assertEquals(first, source("active:deep", "z", "y", "t"));
      // With t2 under y in place of t, the stored entry does not match, so a new value is built
      // from what active:base gives there.
      assertTrue(((String)source("active:deep", "z", "y", "t2")).startsWith("t2"));
      }

   @Test
   public void entryIsServedOnlyToScopesWithItsSpacesDownToTheResolvingLevel()
      {
      // Resolved at depth 0, the key holds y and t.
      put(response("x", 0, "y", "t"));
      // The same spaces, in the same order, down to depth 0 find the entry.
      assertNotNull(get("x", "y", "t"));
      assertNull(get("x", "y", "t2"));
      assertNull(get("x", "y"));
      // Deeper down the same spaces are served, the meta measured in this scope.
      assertEquals(1, get("x", "y", "t", "t2").getMeta().getUnresolvedScope());
      // Equal spaces cancel out in the hash; equality tells these apart.
      put(response("v", 0, "y", "t", "t"));
      assertNull(get("v", "y", "t2", "t2"));
      // Resolved at depth 1, the key holds y only.
      put(response("w", 1, "y", "t"));
      // At depth 1 only y is in the key, so the level below it may differ.
      assertNotNull(get("w", "y", "t2"));
      }

   @Test
   public void expiredAndNoCacheResponsesAreNeitherKeptNorServed()
      {
      // A no-cache header and an always-expired response are both refused at put, so the size
      // stays 0.
      ResponseImpl noCache = response("n", 0, "t");
      noCache.setHeader("no-cache", "yes");
      put(noCache);
      ResponseImpl expired = response("e", 0, "t");
      expired.setExpiry(INKFResponse.EXPIRY_ALWAYS);
      put(expired);
      assertEquals("0", mCache.getStatistics().getFirstValue("cacheSize"));
      // A one-element array lets the lambda see later changes through a captured final reference.
      final boolean[] invalid = { false };
      ResponseImpl later = response("l", 0, "t");
      // The expiry function is asked again on every get, so flipping the flag makes the next get
      // miss.
      later.setExpiry(INKFResponse.EXPIRY_FUNCTION, aNow -> invalid[0]);
      put(later);
      assertNotNull(get("l", "t"));
      invalid[0] = true;
      assertNull(get("l", "t"));
      }

   @Test
   public void cullPastMaxSizeRemovesOldEntriesAndTheirNKeys() throws Exception
      {
      // With a max size of 2, the third put goes over the limit and starts a cull.
      configure(2);
      // a and b are stored 1000 s in the past; c, put after the reset, is new.
      sAge = 1000000;
      put(response("a", 0, "t"));
      // As old, but its cost of 1000 s keeps it.
      ResponseImpl costly = response("b", 0, "t");
      costly.setTotalCost(1000000000000L);
      put(costly);
      sAge = 0;
      put(response("c", 0, "t"));
      // The cull runs apart from put, so this polls for up to 100 × 20 ms = 2 s until the size
      // reaches 2.
      for (int i = 0; i < 100 && !"2".equals(mCache.getStatistics().getFirstValue("cacheSize")); i++)
         {
         Thread.sleep(20);
         }
      assertNull(get("a", "t"));
      assertNotNull(get("b", "t"));
      assertNotNull(get("c", "t"));
      // A stale NKey would keep depth 0 for a and hide an entry stored at depth 1.
      configure(100);
      put(response("a", 0, "t", "t2"));
      assertNotNull(get("a", "t", "t2"));
      }

   @Test
   public void cullStillRunsAfterAnEmergencyClear() throws Exception
      {
      configure(2);
      // the old generation never falls below a threshold of 0, so each cull ends in an emergency clear
      Utils.getOldGen().setUsageThreshold(0);
      try
         {
         // Three rounds show that culling keeps running after each emergency clear, not just the
         // first.
         for (int round = 0; round < 3; round++)
            {
            put(response("a", 0, "t"));
            put(response("b", 0, "t"));
            put(response("c", 0, "t"));
            // Polls for up to 150 × 20 ms = 3 s until each clear has emptied the cache.
            for (int i = 0; i < 150 && !"0".equals(mCache.getStatistics().getFirstValue("cacheSize")); i++)
               {
               Thread.sleep(20);
               }
            assertEquals("0", mCache.getStatistics().getFirstValue("cacheSize"));
            }
         }
      finally
         {
         // Runs in finally so the cache goes back to 100 even when an assertion fails.
         configure(100);
         }
      }

   @Test
   public void stateAndHashReportEntriesAndClearResetsHitPercent()
      {
      put(response("s", 0, "t"));
      get("s", "t");
      get("u", "t");
      assertEquals("33", mCache.getStatistics().getFirstValue("hitPercent"));
      // The state node lists every entry with its identifier and hash as strings.
      IHDSNode state = mCache.getState();
      assertEquals("s", state.getFirstValue("item/id"));
      // The hash is read as text and parsed, then used to fetch the same entry directly.
      int hash = Integer.parseInt((String)state.getFirstValue("item/hash"));
      assertEquals("s value", mCache.getByHash(hash).getRepresentation());
      // clear drops the entries, so the hash no longer finds one, and it also resets the hit
      // counters.
      mCache.clear();
      assertEquals("0", mCache.getStatistics().getFirstValue("hitPercent"));
      assertNull(mCache.getByHash(hash));
      }
   }
