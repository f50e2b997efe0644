package com.teldafen.dorvitor.cache.se.representation2;

import java.util.concurrent.atomic.AtomicInteger;

import org.dorvitor.urii.ISpace;

/**
 * Maps an identifier, verb and space to the depth its entries were stored with. Equal on
 * identifier, verb and space only, so a lookup key without a depth finds the stored one; it
 * counts the Keys that share it.
 */
class NKey
   {
   private final String mIdentifier;
   private final int mVerb;
   private final ISpace mSpace;
   /**
    * This is -1 for a lookup key. The depth is not part of equals or hashCode, so a lookup key
    * matches the stored NKey whatever its depth.
    */
   private final int mDepth;
   /**
    * Starts at 0. ConcurrentCache raises it once for each new Key that uses this instance.
    */
   private final AtomicInteger mReferences = new AtomicInteger();

   NKey(String aIdentifier, int aVerb, ISpace aSpace, int aDepth)
      {
      mIdentifier = aIdentifier;
      mVerb = aVerb;
      mSpace = aSpace;
      mDepth = aDepth;
      }

   NKey(String aIdentifier, int aVerb, ISpace aSpace)
      {
      this(aIdentifier, aVerb, aSpace, -1);
      }

   String getIdentifier()
      {
      return mIdentifier;
      }

   int getVerb()
      {
      return mVerb;
      }

   int getDepth()
      {
      return mDepth;
      }

   void reference()
      {
      mReferences.incrementAndGet();
      }

   /** Drops one reference; true when none is left. */
   boolean dereferenceAndIsDead()
      {
      // A count already at 0 or below also reports dead.
      return mReferences.decrementAndGet() <= 0;
      }

   @Override
   public int hashCode()
      {
      // The space is hashed by identity to match the == test in equals.
      return (mIdentifier.hashCode() * 31 + mVerb) ^ System.identityHashCode(mSpace);
      }

   @Override
   public boolean equals(Object aOther)
      {
      if (!(aOther instanceof NKey))
         {
         return false;
         }
      NKey other = (NKey)aOther;
      return mSpace == other.mSpace && mVerb == other.mVerb && mIdentifier.equals(other.mIdentifier);
      }
   }
