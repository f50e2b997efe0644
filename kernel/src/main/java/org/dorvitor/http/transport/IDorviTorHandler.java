package org.dorvitor.http.transport;

import org.mortbay.jetty.Handler;
import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * The Jetty handler that turns HTTP requests into root requests through a transport context.
 */
public interface IDorviTorHandler extends Handler
  {
  /**
   * Gives the handler the context it issues root requests through; called before the server
   * starts.
   */
  void registerHelper(INKFRequestContext aTransportContext);
  int requestCount();
  }
