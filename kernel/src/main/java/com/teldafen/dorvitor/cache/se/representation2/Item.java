package com.teldafen.dorvitor.cache.se.representation2;

import org.dorvitor.scheduler.IInternalResponseMeta;

/**
 * A cached representation with its meta, hit count and last touch. Its cull index grows with the
 * time since it was last used and shrinks with its boost: its cost and hits.
 */
class Item
   {
   private final Object mRepresentation;
   private final IInternalResponseMeta mMeta;
   private final String mIdentifier;
   private final int mVerb;
   /**
    * Volatile, so the cull thread sees the writes made by request threads.
    */
   private volatile long mLastTouched;
   private volatile int mCount;
   /**
    * Zero until update first runs.
    */
   private volatile int mCacheIndex;
   private volatile Key mResolvedKey;

   Item(Object aRepresentation, Class aRepresentationClass, IInternalResponseMeta aMeta, String aIdentifier, int aVerb, long aNow)
      {
      mRepresentation = aRepresentation;
      mMeta = aMeta;
      mIdentifier = aIdentifier;
      mVerb = aVerb;
      mLastTouched = aNow;
      }

   void setResolvedKey(Key aKey)
      {
      // Set by put before any Key of this item enters the table.
      mResolvedKey = aKey;
      }

   Key getResolvedKey()
      {
      return mResolvedKey;
      }

   IInternalResponseMeta getMeta()
      {
      return mMeta;
      }

   Object getRepresentation()
      {
      return mRepresentation;
      }

   String getURI()
      {
      return mIdentifier;
      }

   int getVerb()
      {
      return mVerb;
      }

   int getCount()
      {
      return mCount;
      }

   long lastTouched()
      {
      return mLastTouched;
      }

   void increment(long aNow)
      {
      mCount++;
      mLastTouched = aNow;
      }

   /** 1 plus the cost in ms plus the hits. */
   int getBoost()
      {
      // With a total cost of 5,000,000 and 3 hits, the boost is 1+5+3=9. The cost term is capped
      // at 1,000,000.
      return 1 + (int)Math.min(1000000L, mMeta.getTotalCost() / 1000000L) + mCount;
      }

   /** Computes the cull index: ms since last use divided by the boost. */
   int update(long aNow)
      {
      // With 9000 ms since last use and a boost of 9, the index is 1000. A negative age counts as
      // 0, and the result is capped at Integer.MAX_VALUE.
      mCacheIndex = (int)Math.min(Integer.MAX_VALUE, Math.max(0L, aNow - mLastTouched) / getBoost());
      return mCacheIndex;
      }

   int getCacheIndex()
      {
      return mCacheIndex;
      }
   }
