/*
 * Holds one parsed output row of a metric; rows are compared, hashed and sorted by their values
 * joined with '|'.
 */
package oracle.sysman.ccr.collector.fetchlets;

import java.io.Serializable;

/**
 * A row of a metric's result: the values of its columns, in column order.
 */
public class ValueRow implements Serializable
{
  private static final long serialVersionUID = 1L;
  private String[] m_values = null;

  public ValueRow(String[] values)
  {
    m_values = values;
  }

  /**
   * @return the value of column i, or null when the row has fewer values
   */
  public String getValue(int i)
  {
    // An index past the end gives null, so a short row reads as missing its trailing columns.
    return (i < m_values.length) ? m_values[i] : null;
  }

  /**
   * @return the values joined with '|', which rows are sorted and compared by
   */
  public String getRowString()
  {
    // {"h1","10"} gives "h1|10", and empty values keep their place, so {"a",""} gives "a|".
    return String.join("|", m_values);
  }

  public boolean equals(Object o)
  {
    return (o instanceof ValueRow) && getRowString().equals(((ValueRow) o).getRowString());
  }

  public int hashCode()
  {
    return getRowString().hashCode();
  }
}
