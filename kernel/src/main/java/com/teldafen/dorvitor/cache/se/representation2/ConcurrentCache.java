/*
 * Caches responses to SOURCE, EXISTS and META requests and trims the cache from a background
 * thread. put stores a response under one or more scope keys in mTable, and records each
 * identifier, verb, space and depth in mDepthTable. get first finds the stored depth in
 * mDepthTable, then uses it to look the key up in mTable. Culls are requested when the table grows
 * past mMaxSize or when the platform memory bean sends a notification; triggerCull and run share
 * the mCull flag through this object's monitor. configurationChanged should run before put, since
 * mMaxSize and mCullPercent are zero until then, which makes every stored entry request a cull
 * that removes nothing by target.
 */
package com.teldafen.dorvitor.cache.se.representation2;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.ILogger;
import org.dorvitor.container.IRepresentationCache;
import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.MultiMap;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.request.IRequest;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.RequestFactory;
import org.dorvitor.request.impl.ResponseImpl;
import org.dorvitor.scheduler.IInternalResponseMeta;

/**
 * The constructor starts the cull thread and registers with the memory bean, and stop undoes both,
 * so each instance should be stopped before it is replaced.
 */
public class ConcurrentCache implements IRepresentationCache, IConfigurationListener, Runnable, NotificationListener
   {
   /**
    * Each key maps to itself, so a lookup with an equal key returns the stored Key together with
    * its Item and NKey.
    */
   private ConcurrentMap<Key,Key> mTable;
   /**
    * Holds one shared NKey per identifier, verb, space and depth; its reference count tracks how
    * many mTable keys use it, so cull can drop it once the last one goes.
    */
   private ConcurrentMap<NKey,NKey> mDepthTable;

   private int mHitCount, mGetCount;
   private String mStatus = "";

   private ILogger mLogger;
   private IKernel mKernel;
   
   private boolean mDebug;
   private int mCullPercent, mGCHeapAvailable, mMaxSize;
   /**
    * Cache-index threshold above which cull evicts items; it persists between culls and is adapted
    * by each one.
    */
   private int mLastThreshold = 1024;

   private Thread mCullThread;
   /**
    * Set by triggerCull under the monitor and cleared by run once a cull finishes, so repeated
    * requests during a pending cull collapse into one.
    */
   private boolean mCull = false;
   
   private static ConcurrentCache sInstance;

   public ConcurrentCache(final IKernel aKernel)
      {
      mTable = new ConcurrentHashMap<Key,Key>(1024);
      mDepthTable = new ConcurrentHashMap<NKey,NKey>(1024);
      
      mLogger = aKernel.getLogger();
      mKernel = aKernel;
      // The most recently constructed instance becomes the one getInstance returns, until stop
      // clears it.
      sInstance = this;
      
      mCullThread = new Thread(this, "ConcurrentCacheCullThread");
      mCullThread.setPriority(Thread.MAX_PRIORITY);
      mCullThread.start();
      
      MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
      NotificationEmitter emitter = (NotificationEmitter) mbean;
      
      // No filter is given, so every notification the memory bean emits reaches
      // handleNotification.
      emitter.addNotificationListener(this,null,null);
      }
   
   public static ConcurrentCache getInstance()
      {
      return sInstance;
      }
   
   public void stop()
      {
      // The interrupt ends run through its InterruptedException handler, whether the thread is
      // waiting or sleeping between memory polls.
      mCullThread.interrupt();
      MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
      NotificationEmitter emitter = (NotificationEmitter) mbean;
      try
         {
         emitter.removeNotificationListener(this);
         }
      catch (ListenerNotFoundException e)
         {
         }
      sInstance = null;
      }

   public void configurationChanged(final IConfiguration aConfiguration)
      {
      // The old-generation usage threshold is the maximum minus this headroom, for example a 512
      // MB maximum with the default 10 MB gives a threshold of 502 MB; crossing it produces the
      // notification that requests a cull.
      final int headRoomMb = aConfiguration.getInt("se.concurrentcache.headroomMb",10);
      MemoryPoolMXBean oldGen = Utils.getOldGen();
      oldGen.setUsageThreshold(oldGen.getUsage().getMax()-headRoomMb*1024*1024);
      oldGen.resetPeakUsage();
      
      mCullPercent = aConfiguration.getInt("se.concurrentcache.cull%",25);
      mMaxSize = aConfiguration.getInt("se.concurrentcache.maxsize",2000);
      }

   public void put(final IResponse aResponse, final IRequest aPrimaryRequest)
      {
      final long now = mKernel.getTimer().getApproximateTime();
      IRequest request = aResponse.getRequest();
      IInternalResponseMeta meta = aResponse.getMeta();
      final int requestType = request.getVerb();   
      
      boolean worthless=false;
      
      switch (requestType)
         {
         case INKFRequestReadOnly.VERB_SOURCE:
         case INKFRequestReadOnly.VERB_EXISTS:
         case INKFRequestReadOnly.VERB_META:
            
            // A response that is already expired, or whose user metadata carries a no-cache entry,
            // is never stored.
            worthless = meta.getExpiry().isExpired(now) || meta.getUserMetaData().getValue("no-cache")!=null;
            if (!worthless)
               {
               Object rep = aResponse.getRepresentation();
               Item item = new Item(rep, request.getRepresentationClass(), meta, request.getIdentifier(), requestType, now);
               
               // Without a primary request no key is built, so the response is not cached at all.
               if (aPrimaryRequest!=null)
                  {
                  // The depth counts the scope levels above the resolved one, e.g. a primary scope
                  // depth of 5 with resolved scope 2 gives depth 3.
                  int depth = aPrimaryRequest.getRequestScope().getDepth() - meta.getResolvedScope();
               
                  NKey nkey = new NKey(aPrimaryRequest.getIdentifier(),aPrimaryRequest.getVerb(), aPrimaryRequest.getRequestScope().getSpace(),depth);   
                  // putIfAbsent makes all keys with the same identifier, verb, space and depth
                  // share one NKey instance, which the reference count relies on.
                  NKey existingNKey = mDepthTable.putIfAbsent(nkey, nkey);
                  if (existingNKey != null)
                     {
                     nkey=existingNKey;
                     }
                  
                  Key key = new Key(aPrimaryRequest.getRequestScope(),depth,item,nkey);
                  
                  // Only this primary-scope key is marked as the item's resolved key; get checks
                  // it to decide whether keys added for other spaces are still valid.
                  item.setResolvedKey(key);
                  Key out = mTable.put(key,key);
                  // The reference is counted only when no equal key was present, so replacing an
                  // existing entry does not inflate the count.
                  if (out==null)
                     {
                     nkey.reference();
                     }
                  }
               
               // A second key is added under the primary identifier and verb when the issuing
               // request came from a different space object, so lookups made from that space also
               // hit.
               if (aPrimaryRequest!=null && request.getRequestScope().getSpace() != aPrimaryRequest.getRequestScope().getSpace())
                  {
                  int depth = request.getRequestScope().getDepth() - meta.getUnresolvedScope();

                  NKey nkey = new NKey(aPrimaryRequest.getIdentifier(),aPrimaryRequest.getVerb(), request.getRequestScope().getSpace(),depth);
                  NKey existingNKey = mDepthTable.putIfAbsent(nkey, nkey);
                  if (existingNKey != null)
                     {
                     nkey = existingNKey;
                     }
                  
                  Key key = new Key(request.getRequestScope(),depth,item,nkey);
                  Key out = mTable.put(key,key);
                  if (out==null)
                     {
                     nkey.reference();
                     }
                  }
               
               // Exceeding the configured size only requests a cull; the entry is stored either
               // way.
               if (mTable.size()>mMaxSize)
                  {
                  triggerCull();
                  }
               }
            break;
         }
      
      }

   /**
    * Adds another scope key for a response that is already cached for aResolved, sharing its Item;
    * if no cached entry is found, nothing happens.
    */
   public void putAdditionalUnresolvedScope(IRequestScopeLevel aUnResolvedScope, int aHighwaterMark, final IRequest aResolved)
      {
      NKey nkey = new NKey(aResolved.getIdentifier(),aResolved.getVerb(), aResolved.getRequestScope().getSpace());   
      NKey storedNKey = mDepthTable.get(nkey);
      if (storedNKey!=null)
         {
         GetKey getKey = new GetKey(aResolved,storedNKey.getDepth());
         Key key = mTable.get(getKey);
         if (key!=null)
            {
            // Depth for the new key is the unresolved scope depth minus the high-water mark, e.g.
            // 7 minus 4 gives 3.
            int depth = aUnResolvedScope.getDepth() - aHighwaterMark;
            
            NKey newNKey = new NKey(aResolved.getIdentifier(),aResolved.getVerb(), aUnResolvedScope.getSpace(),depth);
            NKey existingNKey = mDepthTable.putIfAbsent(newNKey, newNKey);
            if (existingNKey != null)
               {
               newNKey = existingNKey;
               }
            
            Key newKey = new Key(aUnResolvedScope,depth,key.getItem(),newNKey);
            Key out = mTable.put(newKey,newKey);
            if (out==null)
               {
               newNKey.reference();
               }
            }
         }
      }

   public IResponse get(final IRequest aRequest)
      {
      IResponse result=null;

      int verb = aRequest.getVerb();

      // Other verbs are never cached, so they always miss but still count towards mGetCount.
      if (verb==INKFRequestReadOnly.VERB_SOURCE || verb == INKFRequestReadOnly.VERB_META || verb==INKFRequestReadOnly.VERB_EXISTS)
         {
         NKey nkey = new NKey(aRequest.getIdentifier(),aRequest.getVerb(), aRequest.getRequestScope().getSpace());   
         // The stored NKey supplies the depth at which this identifier, verb and space was cached,
         // which GetKey needs to match the stored Key.
         NKey storedNKey = mDepthTable.get(nkey);
         if (storedNKey!=null)
            {
            int depth = storedNKey.getDepth();
            GetKey getKey = new GetKey(aRequest, depth);
            Key key = mTable.get(getKey);
            if (key != null)
               {
               Item item = key.getItem();
               Key resolvedKey = item.getResolvedKey();
               //make sure this is not stale
   
               IInternalResponseMeta meta = item.getMeta();
               final long now = mKernel.getTimer().getApproximateTime();
   
               // An expired entry is reported as a miss and left in the table for a later cull to
               // remove.
               if ( meta.getExpiry().isExpired(now) )
                  {
                  }
               else if (resolvedKey == key || !resolvedKey.isExpired() )
                  {
                  Object resource = item.getRepresentation();
                  // Recording the hit on the item feeds the cache index that cull later compares
                  // against the threshold.
                  item.increment(now);
   
                  // The scope expected by this caller is its own scope depth minus the key depth,
                  // e.g. 6 minus 4 gives 2; the metadata is cloned only when this differs from the
                  // stored unresolved scope.
                  int expectedScope = aRequest.getRequestScope().getDepth()-key.getDepth();
                  if (expectedScope != meta.getUnresolvedScope())
                     {
                     meta = IInternalResponseMeta.cloneWithScope(meta, expectedScope);
                     }
                  
                  result= new ResponseImpl(aRequest, resource, meta);
   
                  // The hit and get counters are plain ints updated without locking, so statistics
                  // derived from them are approximate.
                  mHitCount++;
                  }
               }
            }
         }
      mGetCount++;
      return result;
      }

   public void run()
      {
      // The outer loop keeps the thread alive after an unexpected exception; only an interrupt
      // ends it.
      while (true)
         {
         try
            {
            while (true)
               {
               synchronized (this)
                  {
                  // The thread blocks on this object's monitor until triggerCull sets mCull and
                  // calls notify.
                  if (!mCull)wait();
                  }
               
               if (mCull)
                  {
                  cull();
                  mCull=false;
                  }
               
               // After a cull this polls the old generation every 50 ms until usage drops below
               // its threshold. Attempts 0 to 4 only request a GC, unless usage is past the
               // emergency level. The tables are cleared on the tenth attempt, and polling stops
               // there, so the thread waits for the next cull request again.
               int gentleAttemptCount = 0;
               while (true)
                  {
                  Thread.sleep(50);
                  MemoryPoolMXBean oldGen = Utils.getOldGen();
                  MemoryUsage mu = oldGen.getUsage();
                  // The emergency level lies three quarters of the way from the usage threshold to
                  // the maximum, e.g. threshold 900 MB and maximum 1000 MB give 975 MB.
                  long emergencyThreshold = (mu.getMax()-oldGen.getUsageThreshold())*3/4 + oldGen.getUsageThreshold();
                  if (mu.getUsed() < oldGen.getUsageThreshold())
                     {
                     break;
                     }
                  else if (mu.getUsed() > emergencyThreshold || gentleAttemptCount>4)
                     {
                     // Between the fifth attempt and the tenth, or once usage is past the
                     // emergency level, the loop only sleeps and counts until the tables are
                     // cleared.
                     if (gentleAttemptCount==10)
                        {
                        mLogger.log(1, this, "MSG_CACHE_EMERGENCY_CULL", new Object[0]);
                        mTable.clear();
                        mDepthTable.clear();
                        System.gc();
                        break;
                        }
                     }
                  else
                     {
                     System.gc();
                     }
                  gentleAttemptCount++;
                  }
               }
            }
         catch (InterruptedException e)
            {
            return;
            }
         catch (Exception e)
            {
            // Any other failure discards the whole cache, so the next loop starts from empty
            // tables.
            e.printStackTrace();
            mTable.clear();
            mDepthTable.clear();
            System.gc();
            }
         }
      }

   @Override
   public void handleNotification(Notification notification, Object handback)
      {
      // Every notification is treated the same, whatever its type.
      triggerCull();
      }

   private synchronized void triggerCull()
      {
      // While a cull is already pending, further requests are ignored.
      if (!mCull)
         {
         MemoryPoolMXBean oldGen = Utils.getOldGen();
         MemoryUsage mu = oldGen.getUsage();
         // Records the free old-generation space in whole megabytes for the status message, e.g. a
         // 512 MB maximum with 400 MB used gives 112.
         mGCHeapAvailable = (int)((mu.getMax()-mu.getUsed())/(1024*1024));
         mCull=true;
         notify();
         }
      }
   
   private int cull()
      {
      int size = mTable.size();
      // With the default 25 percent and 2000 entries, the cull aims to remove 500.
      int removeTarget = size*mCullPercent/100;
      long now = System.currentTimeMillis();

      int c1 = 0, c2 = 0, c3 = 0;
      // Counts are taken against half, one and one-and-a-half times the current threshold, e.g.
      // 512, 1024 and 1536 for the initial 1024.
      int t1 = mLastThreshold/2, t2=mLastThreshold, t3=mLastThreshold + mLastThreshold/2;

      for (Key key : mTable.keySet())
         {
         Item item = key.getItem();
         // Only this first pass calls update, which returns the item's current index; the later
         // passes read the stored index with getCacheIndex.
         final int idx = item.update(now);

         if (idx > t1)
            {
            c1++;
            if (idx>t2)
               {
               c2++;
               if (idx>t3)
                  {
                  c3++;
                  }
               }
            }
         }

      // Up to three refinement passes halve the threshold when too few items exceed half of it, or
      // double it when too many exceed one and a half times it, recounting after each change.
      for (int n=0; n<3; n++)
         {
         // if the number of victims is far too small, cut down threshold and try again
         if (c1<removeTarget)
            {
            mLastThreshold /= 2;  
            }
         // if the number of victims is far too large, increase the threshold and try again
         else if (c3>removeTarget)
            {
            mLastThreshold *= 2;
            }
         else
            {
            break;
            }

         c1 = c2 = c3 = 0;
         t1 = mLastThreshold/2;
         t2 = mLastThreshold;
         t3 = mLastThreshold + mLastThreshold/2;

         for (Key key : mTable.keySet())
            {
            int idx = key.getItem().getCacheIndex();

            if (idx > t1)
               {
               c1++;
               if (idx>t2)
                  {
                  c2++;
                  if (idx>t3)
                     {
                     c3++;
                     }
                  }
               }
            }
         }

      // guard against case where all items start with index zero and then stay in
      // cache due to missing updates while the collection is calculated
      if (mLastThreshold==0)
         {
         mLastThreshold = 1;
         }

      long diff;
      // Moves the threshold in proportion to the miss against the target, e.g. threshold 1000, c2
      // 600, c3 100, target 500 gives 100000/2001 = 49, raising it to 1049; c2 400 and c1 700 give
      // -100000/601 = -166, lowering it to 834.
      if (c2>removeTarget)
         {
         diff = (mLastThreshold*(c2-((long)removeTarget)))/(1+4*(c2-c3));
         }
      else
         {
         diff = -(mLastThreshold*(((long)removeTarget)-c2))/(1+2*(c1-c2));
         }

      // A rise is capped at doubling. A fall of the whole threshold or more becomes a halving,
      // so the threshold never goes to zero or below from this step.
      if (diff>mLastThreshold)
         {
         diff = mLastThreshold;
         }
      else if (diff<=-mLastThreshold)
         {
         diff = -mLastThreshold/2;
         }

      mLastThreshold += (int) diff;

      int removed=0;
      Iterator<Key> i = mTable.keySet().iterator();
      while (i.hasNext())
         {
         Key key = i.next();
         Item item = key.getItem();
         // Items whose index exceeds the final threshold are removed; items exactly at it stay.
         if (item.getCacheIndex() > mLastThreshold)
            {
            // The ConcurrentHashMap key-set iterator supports removal while puts and gets continue
            // on other threads.
            i.remove();
            NKey nkey = key.getNKey();
            // Each removed key releases one reference; the NKey leaves mDepthTable only when none
            // remain.
            if (nkey.dereferenceAndIsDead())
               {
               mDepthTable.remove(nkey);
               }
            removed++;
            }
         }

      long duration = System.currentTimeMillis()-now;
      // Adding one to the divisor avoids division by zero on an empty table, e.g. 500 removed of
      // 2000 gives 24 percent.
      int removedPercent = removed*100/(size+1);
      int hitPercent = mHitCount*100/(mGetCount+1);
      mStatus = mLogger.format("MSG_CACHE_STATUS", new Object[]{duration,mGCHeapAvailable,size,mLastThreshold,removedPercent});
      mLogger.logRaw(6,this, mStatus);

      System.gc();
      return removed;
      }
   
   /**
    * Return the statistics of this Cache as an IHDSNode.
    * */
   public IHDSNode getStatistics()
      {
      final HDSBuilder b=new HDSBuilder();
      b.pushNode("cache");
      // Adding one to the get count avoids division by zero, e.g. 3 hits in 9 gets gives 300/10 =
      // 30.
      b.addNode("hitPercent",mHitCount*100/(mGetCount+1));
      b.addNode("cacheSize",mTable.size());

      b.popNode();
      return b.getRoot();
      }
   
   public IHDSNode getState()
      {
      final HDSBuilder b=new HDSBuilder();
      final long now = System.currentTimeMillis();
      b.pushNode("cache");

      b.addNode("hitPercent",mHitCount*100/(mGetCount+1));
      b.addNode("status",mStatus);

      // Keys are grouped by their Item so each cached response is listed once with all the scopes
      // it is stored under.
      final MultiMap item2keys = new MultiMap(mTable.size(), 4);
      Iterator<Map.Entry<Key,Key>> i = mTable.entrySet().iterator();
      while(i.hasNext())
         {
         Map.Entry<Key,Key> entry = i.next();
         final Key k = entry.getKey();
         final Item item = k.getItem();
         item2keys.put(item, k);
         }

      int size = 0;

      final Iterator i1 = item2keys.keyIterator();
      while(i1.hasNext())
         {
         final Item item = (Item)i1.next();
         final IInternalResponseMeta meta = item.getMeta();

         // Expired items are left out of the report, although they may still be in the table.
         if (meta.getExpiry().isExpired(now))
            {
            }
         else
            {
            b.pushNode("item");

            b.addNode("id",item.getURI().toString());
            String toString, className;
            final Object resource = item.getRepresentation();
            if (resource!=null)
               {
               toString = item.getRepresentation().toString();
               if (toString.length()>100)
                  {
                  // Keeps the text at 100 characters: 97 of the original plus the three dots.
                  toString = toString.substring(0,97) + "...";
                  }
               className = item.getRepresentation().getClass().getName();
               }
            else
               {
               toString = className = "<null>";
               }
            b.addNode("tostring",toString);
            // The identity hash shown here is the value getByHash accepts.
            b.addNode("hash",System.identityHashCode(item));
            b.addNode("class",className);
            b.addNode("index",item.getCacheIndex());
            b.addNode("boost",item.getBoost());
            b.addNode("cost",meta.getTotalCost());
            b.addNode("hit",item.getCount());
            b.addNode("age",(now-item.lastTouched())/1000);
            b.addNode("verb", RequestFactory.verbString(item.getVerb()));

            b.pushNode("scopes");

            final List l = item2keys.get(item);
            Key resolvedKey = item.getResolvedKey();

            final Iterator j = l.iterator();
            while(j.hasNext())
               {
               final Key k = (Key)j.next();

               b.pushNode("scope");
               b.addNode("resolved",Boolean.toString(k == resolvedKey));

               IRequestScopeLevel rc = k.getScope();
               // Lists the key's space and its parents, depth plus one levels, stopping early if
               // the scope chain ends.
               for (int n=0; n<=k.getDepth() && rc != null; n++, rc = rc.getParent())
                  {
                  b.addNode("s",rc.getSpace());
                  }

               if (k.hasNullTailScope())
                  {
                  b.addNode("s","<null>");
                  }
               b.popNode();
               }

            b.popNode();
            // The running count is written into each item node, so the last listed item shows the
            // number of live items reported.
            b.addNode("cacheSize",++size);
            b.popNode();
            }
         }
      b.popNode();
      return b.getRoot();
      }

   /**
    * Scans every key for an item whose identity hash matches; identity hashes need not be unique,
    * so the first match wins, and the response carries no request.
    */
   public IResponse getByHash(final int aHash)
      {
      IResponse result = null;
      Iterator<Key> i = mTable.keySet().iterator();
      while (i.hasNext() && result==null)
         {
         final Key k = i.next();
         if (System.identityHashCode(k.getItem())==aHash)
            {
            final Item item = k.getItem();
            result = new ResponseImpl(null,item.getRepresentation(), item.getMeta());
            }
         }
      return result;
      }

   @Override
   public String toString()
      {
      return mStatus;
      }

   /**
    * Resets the counters along with both tables, so hit percentages restart from zero.
    */
   public void clear()
      {
      mTable.clear();
      mDepthTable.clear();
      mGetCount=0;
      mHitCount=0;
      }

   /**
    * Hash of the identifier combined with the spaces of the scope down to the given depth.
    * */
   static int primaryTableHash(final String aIdentifier, final IRequestScopeLevel aScope, int aDepth)
      {
      int hash = aIdentifier.hashCode();

      // The depth is clamped to the range 0 to available depth minus one, e.g. depth 5 with an
      // available depth of 3 uses depth 2 and combines three spaces.
      if (aDepth<0)
         {
         aDepth = 0;
         }
      if (aDepth>=aScope.getAvailableDepth())
         {
         aDepth = aScope.getAvailableDepth()-1;
         }
      
      IRequestScopeLevel scope = aScope;
      
      for (int i=0; i<=aDepth; i++)
         {
         // Because spaces are combined with XOR, their order does not change the hash and two
         // equal spaces cancel each other out.
         hash ^= scope.getSpace().hashCode();
         scope = scope.getParent();
         }
      return hash;

      }
   }
