/*
 * Describes one metric as a serializable value: names, fetching command, delimiter, upload flags,
 * CMDB details and an ordered column list filled after construction. TargetMetadata makes one per
 * Metric element and adds a ColumnDescriptor for each Column that follows. Equality and hashing
 * cover every field, columns included.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

/**
 * A metric of a target type: its table and columns, the command that fetches it, and how it is
 * uploaded (incremental, CMDB configuration item, or CMDB-format instance data).
 */
public class TableDescriptor implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String m_strMetricName = null;
  private String m_strTableName = null;
  private String m_strCommand = null;
  private String m_strDelimiter = "|";
  private boolean m_bIncremental = false;
  private boolean m_bCmdbFormat = false;
  private String m_strCmdbPackageName = null;
  private String m_strCmdbTypeName = null;
  private String m_strCmdbModelType = null;
  private Vector m_colDescs = new Vector();

  public TableDescriptor(String strMetricName, String strTableName, String strCommand,
      String strDelimiter, boolean bIncremental, boolean bCmdbFormat,
      String strCmdbPackageName, String strCmdbTypeName, String strCmdbModelType)
  {
    m_strMetricName = strMetricName;
    // With no TABLE attribute the table takes the metric's name, e.g. metric cpu_load gives table
    // cpu_load.
    m_strTableName = (strTableName == null) ? strMetricName : strTableName;
    m_strCommand = strCommand;
    // A null delimiter keeps the | default.
    if (strDelimiter != null)
    {
      m_strDelimiter = strDelimiter;
    }
    m_bIncremental = bIncremental;
    m_bCmdbFormat = bCmdbFormat;
    m_strCmdbPackageName = strCmdbPackageName;
    m_strCmdbTypeName = strCmdbTypeName;
    // A null model becomes "CLASS" whether or not a CMDB type is set, so getCmdbModelType never
    // returns null.
    m_strCmdbModelType = (strCmdbModelType == null) ? "CLASS" : strCmdbModelType;
  }

  public void addColumn(ColumnDescriptor col)
  {
    m_colDescs.add(col);
  }

  public String getMetricName()
  {
    return m_strMetricName;
  }

  public String getTableName()
  {
    return m_strTableName;
  }

  /**
   * Returns the live Vector, so additions through it change this descriptor's equality and hash.
   */
  public Vector getColDescs()
  {
    return m_colDescs;
  }

  public String getCommand()
  {
    return m_strCommand;
  }

  public String getDelimiter()
  {
    return m_strDelimiter;
  }

  public boolean isIncremental()
  {
    return m_bIncremental;
  }

  public boolean isCmdbFormat()
  {
    return m_bCmdbFormat;
  }

  /**
   * @return whether the rows are instances of a CMDB type (package, type and model given)
   */
  public boolean isCmdbConfigurationItem()
  {
    // Only the type name is checked; package and model are not.
    return m_strCmdbTypeName != null;
  }

  public String getCmdbPackageName()
  {
    return m_strCmdbPackageName;
  }

  public String getCmdbTypeName()
  {
    return m_strCmdbTypeName;
  }

  public String getCmdbModelType()
  {
    return m_strCmdbModelType;
  }

  /**
   * Lists every field, booleans boxed, for Arrays.equals and Arrays.hashCode; the column Vector
   * compares element by element through ColumnDescriptor.equals. A new field must be added here to
   * take part in equality.
   */
  private Object[] content()
  {
    return new Object[] { m_strMetricName, m_strTableName, m_strCommand, m_strDelimiter,
        Boolean.valueOf(m_bIncremental), Boolean.valueOf(m_bCmdbFormat), m_strCmdbPackageName,
        m_strCmdbTypeName, m_strCmdbModelType, m_colDescs };
  }

  public boolean equals(Object o)
  {
    return (o instanceof TableDescriptor)
        && Arrays.equals(content(), ((TableDescriptor) o).content());
  }

  public int hashCode()
  {
    return Arrays.hashCode(content());
  }
}
