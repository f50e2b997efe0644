package com.teldafen.dorvitor.cache.se.representation2;

import org.dorvitor.request.IRequest;

/**
 * A lookup key for a request, equal to the stored Key it should find.
 */
class GetKey extends Key
   {
   /**
    * Has no item and no NKey. It only probes mTable, which returns the stored Key.
    */
   GetKey(IRequest aRequest, int aDepth)
      {
      super(aRequest.getRequestScope(), aDepth, aRequest.getIdentifier(), aRequest.getVerb(), null, null);
      }
   }
