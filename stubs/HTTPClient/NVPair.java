/*
 * Stand-in for the HTTPClient library's name/value pair (a header, or a form field), written
 * from its callers: the served release lacks members the collector calls.
 */
package HTTPClient;

public class NVPair
{
  private final String m_name;
  private final String m_value;

  public NVPair(String name, String value)
  {
    m_name = name;
    m_value = value;
  }

  public String getName()
  {
    return m_name;
  }

  public String getValue()
  {
    return m_value;
  }
}
