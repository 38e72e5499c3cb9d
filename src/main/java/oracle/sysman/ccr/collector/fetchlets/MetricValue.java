/*
 * Wraps the full output text of a CMDB-format metric and is serializable so it can be stored with
 * the result lists.
 */
package oracle.sysman.ccr.collector.fetchlets;

import java.io.Serializable;

/**
 * The whole output of a CMDB-format metric.
 */
public class MetricValue implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String m_strContents = null;

  public MetricValue(String strContents)
  {
    m_strContents = strContents;
  }

  public String getContents()
  {
    return m_strContents;
  }

  public boolean equals(Object o)
  {
    // Equality and the hash depend only on the text, so two runs with identical output match.
    return (o instanceof MetricValue) && m_strContents.equals(((MetricValue) o).m_strContents);
  }

  public int hashCode()
  {
    return m_strContents.hashCode();
  }
}
