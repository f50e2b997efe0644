package org.dorvitor.http.transport;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.impl.NKFCombinedEndpointSpaceImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.urii.ClassLoaderWithExports;

/**
 * SKELETON (to be completed): the per-request space answering httpRequest:/ and httpResponse:/.
 */
public class HTTPRequestSpace extends NKFCombinedEndpointSpaceImpl
  {
  private final HttpServletRequest mRequest;

  public HTTPRequestSpace(HttpServletRequest aRequest)
    {
    mRequest = aRequest;
    }

  public void onResolve(INKFResolutionContext aContext) throws Exception
    {
    }

  public void onMeta(INKFRequestContext aContext) throws Exception
    {
    }

  public ClassLoaderWithExports getClassLoader()
    {
    return null;
    }

  public void applyResponseMetadata(IRequestResponseFields aHeaders, INKFRequestContext aContext)
    {
    }

  public Map getResponseCookies()
    {
    return new HashMap();
    }

  public Map getResponseHeaders()
    {
    return new HashMap();
    }

  public int getResponseCode()
    {
    return 200;
    }

  public boolean shouldRedirect()
    {
    return false;
    }

  public String getResponseRedirect()
    {
    return null;
    }
  }
