package com.teldafen.dorvitor.cache.se.representation2;

import org.dorvitor.request.IRequestScopeLevel;

/**
 * An entry of the main table: identifier and verb, and the spaces of the scope from its top down
 * to its depth. Hashes with ConcurrentCache.primaryTableHash; equal to any Key, GetKey included,
 * with the same identifier, verb, depth and spaces.
 */
class Key
   {
   private final IRequestScopeLevel mScope;
   private final int mDepth;
   private final String mIdentifier;
   private final int mVerb;
   private final Item mItem;
   private final NKey mNKey;
   /**
    * Computed once, because hashing walks the scope chain.
    */
   private final int mHash;

   Key(IRequestScopeLevel aScope, int aDepth, Item aItem, NKey aNKey)
      {
      this(aScope, aDepth, aNKey.getIdentifier(), aNKey.getVerb(), aItem, aNKey);
      }

   protected Key(IRequestScopeLevel aScope, int aDepth, String aIdentifier, int aVerb, Item aItem, NKey aNKey)
      {
      mScope = aScope;
      mDepth = aDepth;
      mIdentifier = aIdentifier;
      mVerb = aVerb;
      mItem = aItem;
      mNKey = aNKey;
      mHash = ConcurrentCache.primaryTableHash(aIdentifier, aScope, aDepth) * 31 + aVerb;
      }

   Item getItem()
      {
      return mItem;
      }

   NKey getNKey()
      {
      return mNKey;
      }

   int getDepth()
      {
      return mDepth;
      }

   IRequestScopeLevel getScope()
      {
      return mScope;
      }

   boolean isExpired()
      {
      return mItem.getMeta().getExpiry().isExpired(System.currentTimeMillis());
      }

   /** True when the scope ends before the key's depth. */
   boolean hasNullTailScope()
      {
      // With an available depth of 2 and a depth of 2 this is true, and getState appends a <null>
      // space.
      return mScope.getAvailableDepth() <= mDepth;
      }

   @Override
   public int hashCode()
      {
      return mHash;
      }

   @Override
   public boolean equals(Object aOther)
      {
      if (!(aOther instanceof Key))
         {
         return false;
         }
      Key other = (Key)aOther;
      // The cheap fields are compared before walking the scope chains.
      if (mHash != other.mHash || mDepth != other.mDepth || mVerb != other.mVerb || !mIdentifier.equals(other.mIdentifier))
         {
         return false;
         }
      IRequestScopeLevel a = mScope, b = other.mScope;
      // Walks depth+1 levels, the same levels primaryTableHash mixes in when the depth needs no
      // clamping.
      for (int i = 0; i <= mDepth; i++, a = a.getParent(), b = b.getParent())
         {
         // When a chain ends, the keys are equal only if both chains end at the same level.
         if (a == null || b == null)
            {
            return a == b;
            }
         // Spaces are compared by identity.
         if (a.getSpace() != b.getSpace())
            {
            return false;
            }
         }
      return true;
      }
   }
