package org.dorvitor.http.transport;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;

/**
 * The overlay that takes HTTP root requests from the transport, rewrites them and answers them
 * from its delegate space (see HTTPBridgeOverlayConfig).
 */
public class HTTPBridgeOverlay extends ConfiguredOverlayImpl
  {
  protected IConfig createConfig(INKFRequestContext aContext) throws Exception
    {
    // Rules and metadata come from the overlay's parameters; destroyConfig below has nothing to
    // release.
    return new HTTPBridgeOverlayConfig(getDelegateSpace(), getDelegateMeta(aContext), aContext, this);
    }

  protected void destroyConfig(IConfig aConfig)
    {
    }
  }
