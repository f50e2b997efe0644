/*
 * Bridges an HTTP servlet request into the kernel by rewriting the request identifier with regex
 * rules and issuing an inner SOURCE request for a binary stream, then copying the result back onto
 * the servlet response. The constructor builds the rules and a matching grammar from an optional
 * XML config; getResolvedElement, getElements and getElementMeta use those rules to expose one
 * private endpoint element. onRequest layers an HTTPRequestSpace and the delegate space into the
 * inner request's scope, writes redirects, headers, ETag and body, and routes failures to
 * handleException. writeHeaders and writeStream are shared by the normal path and the
 * exception-handler path.
 */
package org.dorvitor.http.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dorvitor.http.rep.IHttpRedirect;
import org.dorvitor.http.transport.representation.HTTPRequestResponseRepresentation;
import org.dorvitor.layer0.bnf.BNFGrammarFactory;
import org.dorvitor.layer0.bnf.IGrammarGroup;
import org.dorvitor.layer0.meta.IIdentifierGrammar;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.meta.impl.EndpointMetaImpl;
import org.dorvitor.layer0.meta.impl.SimpleSpaceElementsImpl;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResolutionContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.urii.ActiveURIEncoding;
import org.dorvitor.layer0.urii.SimpleIdentifierImpl;
import org.dorvitor.layer0.util.RegexRewriterRule;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.layer0.util.XMLReadable;
import org.dorvitor.module.standard.endpoint.ConfiguredOverlayImpl;
import org.dorvitor.module.standard.endpoint.IStandardEndpoint;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IMetaRepresentation;
import org.dorvitor.urii.IDorviTorException;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.DorviTorError;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Implementation logic for a general overlay configurator based upon a configuration file
 */
public class HTTPBridgeOverlayConfig implements ConfiguredOverlayImpl.IConfig
  {
  /**
   * Rewrite rules tried in array order; they drive both resolution in getResolvedElement and
   * identifier rewriting in onRequest.
   */
  private final RegexRewriterRule[] mRules;
  private final ISpace mDelegateSpace;
  /**
   * Identifier of an optional endpoint that renders serialised exceptions; null means the raw
   * serialised exception is written instead.
   */
  private final String mExceptionHandler;
  private final IEndpoint mEndpoint;
  private final String mElementId;
  private final EndpointMetaImpl mMeta;
  
  public HTTPBridgeOverlayConfig(ISpace aDelegateSpace, ISpaceMeta aDelegateMeta, INKFRequestContext aContext, IEndpoint aEndpoint) throws Exception
    {
    mDelegateSpace = aDelegateSpace;
    // Optional parameter, so this may be null.
    mExceptionHandler = (String) aContext.getParamValue("exceptionHandler");
    mEndpoint = aEndpoint;
    
    //load the configuration ...
    Document config = null;
    // The config parameter is optional; without it the single default rule further down is used.
    if (aContext.getParamValue("config") != null)
      config = (Document)aContext.source("param:config", Document.class);
    
    //setup rules
    IGrammarGroup grammarRoot = BNFGrammarFactory.createChoiceGroup(null);
    if (config != null)
      { 
      XMLReadable c = new XMLReadable(config);
      List<RegexRewriterRule> rules = new ArrayList<RegexRewriterRule>();
      
      // Each /config/rewrite element supplies a match regex and a to replacement. The same regex
      // is also added to the choice grammar, so the advertised grammar accepts the identifiers the
      // rules accept.
      for(Iterator<Node> i=c.getNodes("/config/rewrite").iterator();i.hasNext();)
        {
        XMLReadable rewrite = new XMLReadable(i.next());
        String match = rewrite.getText("match");
        String to    = rewrite.getText("to");
        RegexRewriterRule rule = new RegexRewriterRule(match,to);
        rules.add(rule);
        BNFGrammarFactory.createRegex(grammarRoot,match);
        }
      mRules = new RegexRewriterRule[rules.size()];
      rules.toArray(mRules);
      }
    else
      {
      // Default rule: the whole http or https identifier is captured and mapped back to itself via
      // $1, so it only decides which identifiers resolve here. No regex is added to the grammar on
      // this path.
      mRules = new RegexRewriterRule[1];
      mRules[0] = new RegexRewriterRule("(htt(p|ps)://.*)", "$1");
      }
    
    mElementId = Utils.generateUniqueEndpointIdentifier(mDelegateSpace, aEndpoint, "HTTPBridgeOverlayConfig");
    IIdentifierGrammar grammar = BNFGrammarFactory.createGrammar(grammarRoot,aContext.getKernelContext().getKernel().getLogger());
    // The element answers only the SOURCE verb with the grammar built above, and is flagged
    // private.
    mMeta =  new EndpointMetaImpl("HTTPBridge",null,null,null,INKFRequestReadOnly.VERB_SOURCE, grammar,EndpointMetaImpl.NO_ARGS,EndpointMetaImpl.NO_RESPONSES,EndpointMetaImpl.NO_EXCEPTIONS);
    mMeta.addAdditionalField("private",true);
    }
  
  public void onRequest(String aID, INKFRequestContext helper) throws Exception
    {
    // The primary of the incoming request must be an HTTPRequestResponseRepresentation, otherwise
    // this cast fails before any response is written.
    HTTPRequestResponseRepresentation httpRepresentation = (HTTPRequestResponseRepresentation)helper.getThisRequest().getPrimary();
    HttpServletRequest httpRequest = httpRepresentation.getHttpRequest();
    
    //create an HTTPRequest-Response injection space
    HTTPRequestSpace httpRequestSpace = new HTTPRequestSpace(httpRequest);
    // The HTTP request space is placed in a durable level above the kernel request's own scope;
    // the delegate space is then pushed on top of it in a non-durable level.
    IRequestScopeLevel injectionScope = RequestScopeLevelImpl.createDurableScopeLevel(httpRequestSpace, helper.getKernelContext().getThisKernelRequest().getRequestScope());
    
    //now we'll push an invisible scope level and pass that as the actual request scope in the issued request
    injectionScope = RequestScopeLevelImpl.createNonDurableScopeLevel(mDelegateSpace, injectionScope);
    
    //setup request filters...
    String innerID = helper.getThisRequest().getIdentifier();    
    
    //first URIDecode the incoming request ...
    innerID = decode(innerID);
    
    if (mRules.length > 0)
      {
      // Every matching rule is applied in turn, each one seeing the identifier as already
      // rewritten by earlier rules, so rule order in the config matters.
      for(RegexRewriterRule rule : mRules)
        {
        if (rule.matches(innerID))
          {
          innerID = rule.map(innerID);
          }
        }
      }
    
    //build the inner request ...
    INKFRequest req = helper.createRequest(innerID);
    req.setRequestScope(injectionScope);
    // Asking for IBinaryStreamRepresentation makes the kernel transrept the inner result into a
    // stream that can be copied onto the servlet output.
    req.setRepresentationClass(IBinaryStreamRepresentation.class);

    //get hold of the http response ...
    HttpServletResponse httpResponse = httpRepresentation.getHttpResponse();
    
    // The request space is commissioned inside the try so failures there also reach
    // handleException.
    try
      {
      //commission the request Space
      httpRequestSpace.onCommissionSpace(helper.getKernelContext().getKernel());
      
      //issue the real request
      IBinaryStreamRepresentation innerRepresentation = null;
      
      INKFResponseReadOnly innerResponse = helper.issueRequestForResponse(req);
      innerRepresentation = (IBinaryStreamRepresentation)innerResponse.getRepresentation();
      
      //apply header and cookie mutations collected by the memory space
      httpRequestSpace.applyResponseMetadata(innerResponse.getHeaders(), helper);
      
      //check for http redirects
      if (innerResponse.hasHeader("HTTP_REDIRECT_METADATA"))
        {
        // In this redirect branch writeHeaders is not called, so the Server header, the cookies
        // and the response code held by the request space are not copied; only the redirect status
        // and Location are set.
        IHttpRedirect redirect = (IHttpRedirect)innerResponse.getHeader("HTTP_REDIRECT_METADATA");
        //put redirect headers ...
        httpResponse.setStatus(redirect.getType());
        httpResponse.setHeader("Location",redirect.getURL());
        // For 300 Multiple Choices the body is the list of choice URLs, one per line as
        // text/plain, and any inner representation is ignored.
        if (redirect.getType() == HttpServletResponse.SC_MULTIPLE_CHOICES)
          {
          httpResponse.setContentType("text/plain");
          OutputStreamWriter w = new OutputStreamWriter(httpResponse.getOutputStream());
          for(String s : redirect.getChoices())
            {
            w.write(s);
            w.write("\n");
            }
          w.close();
          }
        else if (innerRepresentation != null)
          {
          //put stream
          writeStream(innerRepresentation,httpResponse,innerResponse.getMimeType(),httpRepresentation.getHttpRequest());
          }
        }
      else
        {
        //write headers
        boolean writestream = writeHeaders(innerResponse,httpResponse,httpRequestSpace);
        
        //and finally the data stream ...
        if (innerRepresentation != null && writestream)
          {
          // Reached only when a representation exists and writeHeaders did not already send a
          // redirect.
          String method = httpRequest.getMethod();
          
          //ETag handling only for GET and HEAD
          if (method.equals("GET") || method.equals("HEAD"))
            {
            // The ETag is the representation's hashCode in quoted hex, for example hashCode 255
            // gives "ff" in quotes; an exact match with If-None-Match yields 304 with no body.
            String etag = httpRequest.getHeader("If-None-Match");
            //now override etag with a little bit of better info
            
            String tagString = "\"" + Integer.toHexString(innerRepresentation.hashCode()) + "\"";
            httpResponse.setHeader("ETag", tagString);
            if (tagString.equals(etag))
              {
              writestream = false;
              httpResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
              }
            }
          
          // HEAD receives the headers and ETag but never a body; Last-Modified is the time of this
          // response, not of the resource.
          if (writestream && !method.equals("HEAD"))
            {
            httpResponse.setDateHeader("Last-Modified", System.currentTimeMillis());
            writeStream(innerRepresentation,httpResponse,innerResponse.getMimeType(),httpRequest);
            }
          }
        else if (writestream)
          {
          // A missing representation is an error only when no redirect was sent by writeHeaders.
          throw helper.createFormattedException("EX_NULL_RESPONSE", "MSG_NULL_RESPONSE", null, null, new Object[]{});
          }
        }
      }
    catch (NKFException e)
      {
      // NKFException and DorviTorError are handed on unchanged so their own details are
      // serialised.
      handleException(e,helper,injectionScope,httpResponse,httpRequest,httpRequestSpace);
      }
    catch (DorviTorError e)
      {
      handleException(e,helper,injectionScope,httpResponse,httpRequest,httpRequestSpace);
      }
    catch (Exception e)
      {
      // Any other exception is wrapped in an EX_IN_HTTP_BRIDGE exception carrying the original
      // before being handled.
      handleException(helper.createFormattedException("EX_IN_HTTP_BRIDGE", null, null, e, new Object[]{}),helper,injectionScope,httpResponse,httpRequest,httpRequestSpace);
      }

    //response should not be cached but this is already in the transport for ETagging
    INKFResponse response = helper.createResponseFrom(null);
    // EXPIRY_ALWAYS stops the kernel caching this bridge response; HTTP caching is governed by the
    // ETag and headers set above.
    response.setExpiry(INKFResponse.EXPIRY_ALWAYS);
    
    }
  
  /**
   * Copies the response headers from the INKF response into the HTTP response
   */
  private boolean writeHeaders(INKFResponseReadOnly innerResponse, HttpServletResponse httpResponse, HTTPRequestSpace httpRequestSpace) throws IOException, NKFException
    {
    // Returns false only when the request space asked for a redirect, telling callers not to write
    // a body.
    boolean writestream = true;
  
    //set the server header
    httpResponse.setHeader("Server",HTTPTransportEndpoint.getServerHeader());
    
    //get all the cookies from the request and apply to the HTTP response
    Map cookies = httpRequestSpace.getResponseCookies();
    // Cookies collected by the request space are added in the map's iteration order.
    for(Iterator i=cookies.keySet().iterator();i.hasNext();)
      {
      Cookie c = (Cookie)cookies.get(i.next());
      httpResponse.addCookie(c);
      }
    
    //add arbitrary response headers
    Map headers = httpRequestSpace.getResponseHeaders();
    for(Iterator i=headers.keySet().iterator();i.hasNext();)
      {
      String name = (String)i.next();
      Object value = headers.get(name);
      // Long values are sent as date headers (milliseconds), Integer values as int headers,
      // anything else by toString; a null value would fail at toString.
      if (value instanceof Long)
        {
        httpResponse.setDateHeader(name, (Long)value);
        }
      else if (value instanceof Integer)
        {
        httpResponse.setIntHeader(name, (Integer)value);
        }
      else
        {
        httpResponse.setHeader(name, value.toString());
        }
      }
    
    //headers driven by the inner response's headers
    if (innerResponse.hasHeader(HTTP_CACHE_EXPIRES_DELTA_SECONDS))
      {
      // The header value is taken as seconds; "60" gives Expires of now plus 60000 ms and
      // Cache-Control public, max-age=60.
      String vs = innerResponse.getHeader(HTTP_CACHE_EXPIRES_DELTA_SECONDS).toString();
      //set both Expires and Cache-Control
      try
        {
        httpResponse.setDateHeader("Expires", System.currentTimeMillis()+1000L*Long.parseLong(vs));
        }
      catch (Exception e)
        {
        // A non-numeric value only skips Expires; Cache-Control is still set with the raw string.
        e.printStackTrace();
        }
      httpResponse.setHeader("Cache-Control", "public, max-age="+vs);
      }
  
    //set the response code held by the request space
    httpResponse.setStatus(httpRequestSpace.getResponseCode());
    // sendRedirect runs after setStatus, so the redirect's own status replaces the code set just
    // above.
    if (httpRequestSpace.shouldRedirect()) 
      {
      httpResponse.sendRedirect(httpRequestSpace.getResponseRedirect());
      writestream = false;
      }
    
    return writestream;
    }
  
  
  /**
   * Extracts the representations binary stream and puts it into the HTTP response
   */
  private void writeStream(IBinaryStreamRepresentation innerRepresentation, HttpServletResponse httpResponse, String mimeType,HttpServletRequest httpRequest) throws Exception
    {
    // An encoding that contains gzip sets Content-Encoding and strips gzip plus the one character
    // before it: "UTF-8;gzip" becomes "UTF-8", while "gzip" alone leaves no charset.
    String encoding = innerRepresentation.getEncoding();
    if (encoding != null)
      {
      int gp = encoding.indexOf("gzip");
      if (gp >= 0)
        {
        httpResponse.setHeader("Content-Encoding", "gzip");
        
        if (gp > 0)
          {
          encoding = encoding.substring(0,gp-1);
          }
        else
          {
          encoding = null;
          }
        }
      }
    
    if (mimeType != null )
      {
      // if we are receiving XHTML mime type but client is IE then return this as HTML
      // this is the best we can do to return at least something
      if ((mimeType.equals("application/xhtml+xml")) && httpRequest.getHeader("User-Agent") != null && (httpRequest.getHeader("User-Agent").contains("MSIE")))
        mimeType = "text/html";
      // A charset is appended only to text/ types, for example text/html with UTF-8 becomes
      // text/html;charset=UTF-8.
      if (encoding != null && mimeType.startsWith("text/"))
        mimeType = mimeType + ";charset=" + encoding;
      httpResponse.setContentType(mimeType);
      }
    
    // Content length is known only for readable stream representations; other streams are sent
    // without it.
    if (innerRepresentation instanceof IReadableBinaryStreamRepresentation)
      {
      IReadableBinaryStreamRepresentation rbs = (IReadableBinaryStreamRepresentation)innerRepresentation;
      httpResponse.setContentLength(rbs.getContentLength());
      }
    
    //now stream the response into the HTTP response    
    OutputStream s = httpResponse.getOutputStream();
    
    //copy the data over
    innerRepresentation.write(s);
    }
  
  /**
   * Handles exceptions in the bridge
   */
  private void handleException(Throwable e, INKFRequestContext helper, IRequestScopeLevel injectionScope, HttpServletResponse httpResponse, HttpServletRequest httpRequest, HTTPRequestSpace httpRequestSpace) throws Exception
    {
    //try resetting the response stream
    try{httpResponse.reset();}catch(IllegalStateException ies){}
    
    try
      {
      //serialise the exception
      INKFRequest req = helper.createRequest("literal:exception");
      // TRANSREPT on literal:exception turns the exception into a binary stream within the same
      // injected scope, so the HTTP request space stays visible.
      req.setVerb(INKFRequestReadOnly.VERB_TRANSREPT);
      req.addPrimaryArgument(e);//assuming exception implements serializable
      req.setRepresentationClass(IBinaryStreamRepresentation.class);
      req.setRequestScope(injectionScope);

      Object serializedException = helper.issueRequest(req);
      
      //given an exception handler then delegate 
      if (mExceptionHandler != null)
        {
        req = helper.createRequest(mExceptionHandler);
        req.setRequestScope(injectionScope);
        // The handler receives the serialised exception as its operand argument and its result is
        // written through the normal header and stream path.
        req.addArgumentByValue("operand", serializedException);
        req.setRepresentationClass(IBinaryStreamRepresentation.class);
        INKFResponseReadOnly<IBinaryStreamRepresentation> response = helper.issueRequestForResponse(req);
        boolean writestream = writeHeaders(response,httpResponse,httpRequestSpace);
     
        if (writestream)
          {
          //and finally the data stream ...
          writeStream(response.getRepresentation(), httpResponse, response.getMimeType(), httpRequest);
          }
        
        }
      else
        {
        //just dump the serialised exception on the HTTP response (sledgehammers)
        httpResponse.setContentType("text/xml");
        OutputStream s = httpResponse.getOutputStream();
        //streaming ...
        IBinaryStreamRepresentation result = (IBinaryStreamRepresentation) serializedException;
        result.write(s);
        s.close();
        }
      }
    catch (Exception e2)
      {
      // If serialising or handling fails, the original is rethrown when it is an
      // IDorviTorException or DorviTorError; any other original is dropped and the secondary
      // failure e2 is thrown.
      helper.logRaw(1, e2.toString());  //the serialization of the exception has failed
      
      //throwing the exception back up
      if (e instanceof IDorviTorException)
        throw (IDorviTorException)e;
      else if (e instanceof DorviTorError)
        throw (DorviTorError)e;
      else
        throw e2;//whatever this is
      }
    }
  
  /**
   * URI decoding for HTTP request parameters (definitely not killer!)
   */
  private static String decode(String aInput)
    {
    // Only percent escapes are decoded; an identifier without % is returned as the same instance.
    char[] input = aInput.toCharArray();
    int length = input.length;

    int i = 0;
    while(i<length && input[i] != '%')
      i++;

    if (i < length)
      {
      char[] output = new char[length];
      int l = 0;

      for (i=0;i<length;i++)
        {
        char r = input[i];
        // A % needs two following characters; hex digit values combine as c1*16+c2, so "a%20b"
        // becomes "a b". A % among the last two characters is copied as is.
        if (r == '%' && i + 2 < length)
          {
          i++;
          int c1 = ActiveURIEncoding.toHex(input[i]);
          i++;
          int c2 = ActiveURIEncoding.toHex(input[i]);
          r =  (char)((c1<<4)+c2);
          }
        output[l++] = r;
        }
      return new String(output,0,l);
      }
    return aInput;
    }

  /**
   * Name of the inner response header whose value, in seconds, sets Expires and Cache-Control in
   * writeHeaders.
   */
  public static final String HTTP_CACHE_EXPIRES_DELTA_SECONDS = "HTTP_CACHE_EXPIRES_DELTA_SECONDS";

  public IMetaRepresentation getElementMeta(String aElementId)
    {
    return mMeta;
    }

  public ISpaceElements getElements(INKFRequestContext aContext) throws Exception
    {
    return new SimpleSpaceElementsImpl(new SimpleIdentifierImpl(mElementId),mEndpoint);
    }

  /**
   * Resolves to the single element id when any rule matches the identifier, otherwise null so the
   * request is not claimed.
   */
  public String getResolvedElement(INKFResolutionContext aRequest) throws Exception
    {
    String result=null;
    
    String id = aRequest.getRequestToResolve().getIdentifier();
    for(RegexRewriterRule rule : mRules)
      {
      if (rule.matches(id))
        {
        result=mElementId;
        break;
        }
      }
    
    return result;
    }

  public ISpace[] getSpaces(INKFRequestContext aContext) throws Exception
    {
    return IStandardEndpoint.NO_SPACES;
    }
  }
