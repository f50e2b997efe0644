/*
 * Serves one servlet request as a space. Resolution claims any identifier under the request or
 * response prefix. SOURCE requests read query and form parameters or uploaded files. SINK
 * requests, and response headers passed through applyResponseMetadata, record the status code,
 * redirect, headers and cookies, which the getters then return. Parameters are gathered into an
 * HDS tree the first time a read needs them, and that same step parses a multipart body and fills
 * the upload map. Answers are given the EXPIRY_ALWAYS expiry.
 */
package org.dorvitor.http.transport;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.dorvitor.layer0.meta.impl.EndpointMetaImpl;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.impl.NKFCombinedEndpointSpaceImpl;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.urii.ClassLoaderWithExports;

/**
 * The space of one HTTP request: it answers httpRequest:/params, httpRequest:/param/NAME and
 * httpRequest:/upload/NAME, and takes SINKs to httpResponse:/header/NAME, code, redirect and
 * cookie, which the bridge then writes to the servlet response.
 */
public class HTTPRequestSpace extends NKFCombinedEndpointSpaceImpl
  {
  private static final String REQUEST = "httpRequest:/";
  private static final String RESPONSE = "httpResponse:/";

  private final HttpServletRequest mRequest;
  private final Map<String, ByteArrayRepresentation> mUploads = new HashMap<String, ByteArrayRepresentation>();
  private final Map<String, Cookie> mCookies = new LinkedHashMap<String, Cookie>();
  private final Map<String, Object> mHeaders = new LinkedHashMap<String, Object>();
  private IHDSNode mParams;
  /**
   * Starts at 200 and changes only through a code SINK or header.
   */
  private int mCode = 200;
  /**
   * Null means no redirect was asked for, which is what shouldRedirect tests.
   */
  private String mRedirect;

  public HTTPRequestSpace(HttpServletRequest aRequest)
    {
    mRequest = aRequest;
    }

  public void onResolve(INKFResolutionContext aContext) throws Exception
    {
    // Claims every identifier under either prefix, including ones onRequest does not answer; those
    // go on to the superclass there.
    String id = aContext.getRequestToResolve().getIdentifier();
    if (id.startsWith(REQUEST) || id.startsWith(RESPONSE))
      aContext.createResolutionResponse(this);
    }

  public void onRequest(INKFRequestContext aContext) throws Exception
    {
    INKFRequestReadOnly request = aContext.getThisRequest();
    String id = request.getIdentifier();
    Object result = null;
    if (request.getVerb() == INKFRequestReadOnly.VERB_SINK)
      set(id, request.getPrimary());
    else if (id.equals(REQUEST + "params"))
      result = getParams();
    else if (id.startsWith(REQUEST + "param/"))
      result = getParams().getFirstValue(id.substring(REQUEST.length() + 6));
    else if (id.startsWith(REQUEST + "upload/"))
      {
      // Uploads are filled only while parameters are built, so this call makes sure the body has
      // been parsed first.
      getParams();
      result = mUploads.get(id.substring(REQUEST.length() + 7));
      }
    else
      {
      // META, or a request this space does not answer
      super.onRequest(aContext);
      return;
      }
    // After a SINK the response carries null; a missing upload name also gives null.
    aContext.createResponseFrom(result).setExpiry(INKFResponse.EXPIRY_ALWAYS);
    }

  public void onMeta(INKFRequestContext aContext) throws Exception
    {
    aContext.createResponseFrom(new EndpointMetaImpl("HTTPRequestSpace", null, null, null, INKFRequestReadOnly.VERB_SOURCE | INKFRequestReadOnly.VERB_SINK, null, EndpointMetaImpl.NO_ARGS, EndpointMetaImpl.NO_RESPONSES, EndpointMetaImpl.NO_EXCEPTIONS)).setExpiry(INKFResponse.EXPIRY_ALWAYS);
    }

  public ClassLoaderWithExports getClassLoader()
    {
    return null;
    }

  /** Query and form fields as <params><NAME>VALUE</NAME>...</params>; a multipart body is read once, its files kept as uploads. */
  private IHDSNode getParams() throws Exception
    {
    // Built once and cached, so the multipart body is parsed at most once for this request.
    if (mParams == null)
      {
      HDSBuilder builder = new HDSBuilder();
      builder.pushNode("params");
      for (Enumeration e = mRequest.getParameterNames(); e.hasMoreElements();)
        {
        String name = (String)e.nextElement();
        // Each value of a repeated parameter becomes its own element with that name.
        for (String value : mRequest.getParameterValues(name))
          builder.addNode(name, value);
        }
      if (ServletFileUpload.isMultipartContent(mRequest))
        {
        for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(mRequest))
          {
          // Multipart form fields are added as UTF-8 text after the query fields; file parts keep
          // their raw bytes, and for a repeated field name the last file wins.
          if (item.isFormField())
            builder.addNode(item.getFieldName(), item.getString("UTF-8"));
          else
            mUploads.put(item.getFieldName(), new ByteArrayRepresentation(item.get(), null));
          }
        }
      mParams = builder.getRoot();
      }
    return mParams;
    }

  private void set(String aId, Object aValue)
    {
    // The part after httpResponse:/ selects the setting, and unknown names are ignored.
    String name = aId.substring(RESPONSE.length());
    if (name.startsWith("header/"))
      mHeaders.put(name.substring(7), aValue);
    else if (name.equals("code"))
      mCode = Integer.parseInt(aValue.toString());
    else if (name.equals("redirect"))
      mRedirect = aValue.toString();
    else if (name.equals("cookie"))
      mCookies.put(((Cookie)aValue).getName(), (Cookie)aValue);
    }

  /** Response headers named httpResponse:/... act as SINKs to them. */
  public void applyResponseMetadata(IRequestResponseFields aHeaders, INKFRequestContext aContext)
    {
    // Headers are applied in order, so a later code or redirect overwrites an earlier one.
    for (int i = 0; i < aHeaders.size(); i++)
      {
      if (aHeaders.getKey(i).startsWith(RESPONSE))
        set(aHeaders.getKey(i), aHeaders.getValue(i));
      }
    }

  /**
   * Returns the live map, not a copy.
   */
  public Map getResponseCookies()
    {
    return mCookies;
    }

  public Map getResponseHeaders()
    {
    return mHeaders;
    }

  public int getResponseCode()
    {
    return mCode;
    }

  public boolean shouldRedirect()
    {
    return mRedirect != null;
    }

  public String getResponseRedirect()
    {
    return mRedirect;
    }
  }
