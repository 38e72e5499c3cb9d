/*
 * Holds one deployed component as a name and version pair, both stored as given, null included;
 * SoftwareMgr builds one for each entry of its list.
 */
package oracle.sysman.ccr.collector.softwareMgr;

/**
 * A component deployed in the collector home, with its version.
 */
public class Component
{
  private String m_strName = null;
  private String m_strVersion = null;

  public Component(String strName, String strVersion)
  {
    m_strName = strName;
    m_strVersion = strVersion;
  }

  public String getComponentName()
  {
    return m_strName;
  }

  public String getComponentVersion()
  {
    return m_strVersion;
  }
}
