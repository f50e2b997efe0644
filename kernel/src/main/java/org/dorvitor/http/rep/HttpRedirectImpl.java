/*
 * Holds a redirect's status, target URL and choices exactly as they were given; getChoices returns
 * the same array that was passed in, not a copy.
 */
package org.dorvitor.http.rep;

public class HttpRedirectImpl implements IHttpRedirect
  {
  private final int mType;
  private final String mURL;
  private final String[] mChoices;

  public HttpRedirectImpl(int aType, String aURL, String[] aChoices)
    {
    mType = aType;
    mURL = aURL;
    mChoices = aChoices;
    }

  public int getType()
    {
    return mType;
    }

  public String getURL()
    {
    return mURL;
    }

  public String[] getChoices()
    {
    return mChoices;
    }
  }
