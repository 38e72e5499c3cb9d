/*
 * Describes one column of a metric table by name and long-text flag; both are fixed at
 * construction, and the object is serializable.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.io.Serializable;

/**
 * A column of a metric's table.
 */
public class ColumnDescriptor implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String m_strName = null;
  private boolean m_bLongText = false;

  public ColumnDescriptor(String strName, boolean bLongText)
  {
    m_strName = strName;
    m_bLongText = bLongText;
  }

  public String getColumnName()
  {
    return m_strName;
  }

  /**
   * @return whether values are uploaded as a digest, the text going once to the long-text rowset
   */
  public boolean isLongText()
  {
    return m_bLongText;
  }

  /**
   * Equality needs both name and flag to match, while hashCode uses only the name, which still
   * gives equal objects equal hashes.
   */
  public boolean equals(Object o)
  {
    return (o instanceof ColumnDescriptor) && m_strName.equals(((ColumnDescriptor) o).m_strName)
        && m_bLongText == ((ColumnDescriptor) o).m_bLongText;
  }

  public int hashCode()
  {
    return m_strName.hashCode();
  }
}
