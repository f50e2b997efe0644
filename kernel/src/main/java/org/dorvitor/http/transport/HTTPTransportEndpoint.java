/*
 * Runs an HTTP server for the kernel using Jetty, built from an XML configuration supplied as the
 * config parameter. On commission it routes Jetty's logging into the kernel logger, configures the
 * server, finds the DorviTorHandler among its handlers, registers the transport context with it
 * and starts the server; on decommission it stops and tears both down. The server string built at
 * commission is held statically so the bridge can send it as the Server header, and getState
 * reports it with the handler's request count.
 */
package org.dorvitor.http.transport;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.log.Log;
import org.mortbay.log.Logger;
import org.mortbay.xml.XmlConfiguration;
import org.dorvitor.container.ILogger;
import org.dorvitor.layer0.meta.IEndpointStateMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardTransportImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;

public class HTTPTransportEndpoint extends StandardTransportImpl implements IEndpointStateMeta
  {
  private Server mServer;
  /**
   * Static, so it holds the value from the most recently commissioned instance and is null until
   * one commissions.
   */
  private static String sServerString;
  // Used for extracting DorviTorHandler statistics
  private IDorviTorHandler mHandler;

  public HTTPTransportEndpoint()
    {
    this.declareSupportedVerbs(0);
    // Together with setStopAtShutdown(false) before start, this leaves stopping the server to
    // preDecommission.
    System.setProperty("JETTY_NO_SHUTDOWN_HOOK",Boolean.TRUE.toString());
    } 

  protected void postCommission(INKFRequestContext helper) throws Exception
    {
    helper.logFormatted(2, "MSG_COMMISSION_TRANSPORT", null);

    String kernelVersion = helper.getKernelContext().getKernel().getLogger().format("KERNEL_VERSION", new Object[0]);
    sServerString = helper.formatMessage("SERVER_STRING", new Object[]{kernelVersion});
    
    try 
      {
      IReadableBinaryStreamRepresentation serverConfig = (IReadableBinaryStreamRepresentation)helper.source("param:config",IReadableBinaryStreamRepresentation.class);

      final ILogger kernelLogger = helper.getKernelContext().getKernel().getLogger();
      // Jetty log levels map to kernel levels 5 for debug, 2 for info and 1 for warn. The
      // two-argument forms log only the message and drop the arguments, and getLogger returns this
      // same logger for any name.
      Logger jettyLogger = new Logger()
        {
        public void debug(String aMessage, Throwable aThrowable)
          {
          kernelLogger.logRaw(5, HTTPTransportEndpoint.this, aMessage);
          kernelLogger.logRaw(5, HTTPTransportEndpoint.this, Utils.throwableToString(aThrowable));
          }

        public void debug(String aMessage, Object aArg1, Object aArg2)
          {
          kernelLogger.logRaw(5, HTTPTransportEndpoint.this, aMessage);
          }

        public Logger getLogger(String aName)
          {
          return this;
          }

        public void info(String aMessage, Object aArg1, Object aArg2)
          {
          kernelLogger.logRaw(2, HTTPTransportEndpoint.this, aMessage);
          }

        public boolean isDebugEnabled()
          {
          return kernelLogger.shouldLog(5,HTTPTransportEndpoint.this);
          }

        public void setDebugEnabled(boolean aEnabled)
          {
          //ignore
          }

        public void warn(String aMessage, Throwable aThrowable)
          {
          kernelLogger.logRaw(1, HTTPTransportEndpoint.this, aMessage);
          kernelLogger.logRaw(1, HTTPTransportEndpoint.this, Utils.throwableToString(aThrowable));
          }

        public void warn(String aMessage, Object aArg1, Object aArg2)
          {
          kernelLogger.logRaw(1, HTTPTransportEndpoint.this, aMessage);
          }
        };
      Log.setLog(jettyLogger);

      mServer = new Server();
      
      // Build the Jetty configuration from the supplied config
      XmlConfiguration configuration = new XmlConfiguration(serverConfig.getInputStream());
      
      // Initialize server
      configuration.configure(mServer);

      // Get DorviTorHandler injected into server. 
      IDorviTorHandler dorviTorHandler = null;
      // Jetty either holds a handler array or a single handler; the first whose toString starts
      // with "DorviTorHandler" is taken, and if none is found commissioning fails.
      Handler[] handlers = mServer.getHandlers();
      
      // Jetty holds either a handler array or a single handler; the first whose toString starts
      // with DorviTorHandler is taken, and if none is found commissioning fails.
      if (handlers != null)
        {
        for (Handler h : handlers)
          {
          if (isDorviTorHandler(h))
            {
            dorviTorHandler = (IDorviTorHandler)h;
            break;
            }
          }
        }
      else
        {
        Handler h = mServer.getHandler(); 
        if ( h != null)
          {
          if (isDorviTorHandler(h))
            {
            dorviTorHandler = (IDorviTorHandler)h;
            }
          }
        }
    
      // Did we find it ?
      if (dorviTorHandler == null)
        throw helper.createFormattedException("EX_NO_DORVITOR_HANDLER", "MSG_NO_DORVITOR_HANDLER", null, null, new Object[]{});

      // The handler needs the transport context before the server starts so the first requests can
      // be passed to the kernel.
      dorviTorHandler.registerHelper(getTransportContext());
      mHandler = dorviTorHandler;
      
      // Report the fact
      for (Connector connector : mServer.getConnectors())
        helper.logFormatted(2, "MSG_START_TRANSPORT", new Object[]{"HTTP",connector.getPort()});
      mServer.setStopAtShutdown(false);
      mServer.start();
      }
    catch (Exception e)
      {
      // Failures are logged and stack-printed, then rethrown so commissioning fails.
      helper.logFormatted(1, "EX_START_FAIL", null);
      e.printStackTrace();
      throw e;
      }
    
    }

  protected void preDecommission(INKFRequestContext helper) throws Exception
    {
    helper.logFormatted(2, "MSG_DECOMMISSION_TRANSPORT", null);
    if (mServer != null)
      {
      // Outstanding requests get 100 ms during stop; the 200 ms sleep afterwards gives the server
      // time to wind down before destroy.
      mServer.setGracefulShutdown(100);//100ms for outstanding requests to finish
      mServer.stop();
      Thread.sleep(200L);
      mServer.destroy();
      if (mHandler != null)
        mHandler.destroy();
      mHandler = null;
      }
    
    //no longer a valid transport for overlay:
    mContext = null;
    }
  
  private boolean isDorviTorHandler(Handler h)
    {
    // Detection relies on the handler's toString rather than its type.
    return h.toString().startsWith("DorviTorHandler");
    }
  
  static String getServerHeader()
    {
    return sServerString;
    }
  
  @Override
  public IRequestResponseFields getState()
    {
    RequestResponseFieldsImpl fields = new RequestResponseFieldsImpl(super.getState());
    fields.put("serverstring",sServerString);
    // The request count comes from the handler found during commissioning.
    fields.put("requests",mHandler.requestCount());
    return fields;
    }
  }
