/*
 * Stand-in for the HTTPClient library's URI, over java.net.URI.
 */
package HTTPClient;

import java.net.URISyntaxException;

public class URI
{
  private final java.net.URI m_uri;

  public URI(String uri) throws ParseException
  {
    try
    {
      m_uri = new java.net.URI(uri);
    }
    catch (URISyntaxException e)
    {
      throw new ParseException(e.getMessage());
    }
    if (m_uri.getScheme() == null)
    {
      throw new ParseException("No scheme in " + uri);
    }
  }

  public String getScheme()
  {
    return m_uri.getScheme();
  }

  public String toExternalForm()
  {
    return m_uri.toString();
  }

  public String toString()
  {
    return toExternalForm();
  }
}
