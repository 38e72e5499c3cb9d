/*
 * Stand-in for the HTTPClient library's description of an authentication challenge: the host
 * and port that asked, the scheme and the realm.
 */
package HTTPClient;

public class AuthorizationInfo
{
  private final String m_host;
  private final int m_port;
  private final String m_scheme;
  private final String m_realm;

  AuthorizationInfo(String host, int port, String scheme, String realm)
  {
    m_host = host;
    m_port = port;
    m_scheme = scheme;
    m_realm = realm;
  }

  public String getHost()
  {
    return m_host;
  }

  public int getPort()
  {
    return m_port;
  }

  public String getScheme()
  {
    return m_scheme;
  }

  public String getRealm()
  {
    return m_realm;
  }
}
