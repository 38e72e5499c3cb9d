package oracle.sysman.ccr.collector.collectionMgr;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.metadata.TableDescriptor;

/**
 * The CollectionResult object encapsulates the results from a metric collection.
 * A metric could return a table of data, or a CMDB class instance and
 * this object is used to store the result from a metric collection
 */
public class CollectionResult implements Serializable
{
  private static final long serialVersionUID = -5257269393647051683L;
  private String m_strMetricCollection = null; // collection name
  private boolean m_isIncrementalMetric = false;
  private boolean m_isCmdbFormat = false;
  private MetricResult m_metricResult = null; // fetchlet results
  private TableDescriptor m_metricTableDescr = null; // descriptor for fetchlet

  /**
   * Constructor for collection object
   * 
   * @param metricCollection
   *          String for metric collection name
   * @param isIncrementalMetric
   *          boolean - indicate whether metric is an incremental metric or not
   * @param isCmdbFormat
   *          boolean - indicate whether the result is in CMDB format
   * @param metricTableDescr
   *          TableDescriptor for this metric collection
   * @param result
   *          MetricResult from fetchlet
   */
  public CollectionResult(String metricCollection, boolean isIncrementalMetric,
      boolean isCmdbFormat, TableDescriptor metricTableDescr,
      MetricResult result)
  {
    m_strMetricCollection = metricCollection;
    m_isIncrementalMetric = isIncrementalMetric;
    m_isCmdbFormat = isCmdbFormat;
    m_metricTableDescr = metricTableDescr;
    m_metricResult = result;
  }

  /**
   * This method takes a previous collection result and compares it to this one.
   * Any rows matching that of the previous result rows in this one will get
   * removed. The intent is to create a delta between two results.
   * 
   * @param prev
   *          CollectionResult
   * 
   */
  public void diffRows(CollectionResult prev)
  {
    // Both row lists must be sorted ascending by row string, because the walk below is a single
    // merge pass and an unsorted list misses matches.
    Vector currRows = null;
    Vector prevRows = null;
    Iterator currIter = null;
    Iterator prevIter = null;
    ValueRow currRow = null;
    ValueRow prevRow = null;
    String currRowString = null;
    String prevRowString = null;

    try
    {
      // A null result on either side, or a null row list, ends here through the
      // NullPointerException and leaves this result untouched.
      currRows = m_metricResult.getValueRows();
      prevRows = prev.getCollectionResult().getValueRows();
      currIter = currRows.iterator();

      prevIter = prevRows.iterator();
    }
    catch (NullPointerException npe)
    {
      return; // nothing to do
    }

    // step through and find the first valid previous row
    while (prevIter.hasNext())
    {
      prevRow = (ValueRow) prevIter.next();
      if (prevRow != null)
      {
        prevRowString = prevRow.getRowString();
      }

      if (prevRowString != null)
      {
        break;
      }
    }

    // Reached when the previous list is empty or holds only null rows; nothing is removed then.
    if (prevRowString == null)
    {
      return; // previous row is null, so no delta
    }

    while (currIter.hasNext())
    {
      currRowString = null;
      currRow = (ValueRow) currIter.next();
      if (currRow != null)
      {
        currRowString = currRow.getRowString();
      }

      // Null current rows are dropped while the walk lasts, even though they match nothing.
      if (currRowString == null)
      {
        currIter.remove();
        continue;
      }

      // Advance the previous side past every row that sorts before the current one, skipping null
      // rows. Example: current "b" against previous "a","b" stops on "b", and the current row is
      // removed.
      while (prevIter.hasNext() && ((prevRowString == null) || currRowString.compareTo(prevRowString) > 0))
      {
        prevRowString = null;
        prevRow = (ValueRow) prevIter.next();
        if (prevRow != null)
        {
          prevRowString = prevRow.getRowString();
        }
      }

      // Reached only when the previous list ends on a null row; current rows not yet visited,
      // nulls included, are kept as they are.
      if (prevRowString == null)
      {
        return; // previous row is null, so no delta
      }

      // Once the previous list runs out on a non-null row, that last string stays in use, so later
      // current rows are compared against it alone.
      if (currRowString.compareTo(prevRowString) == 0)
      {
        currIter.remove(); // found a match, currentRow is a dup
      }
    }
  }

  /**
   * Compare this object to another
   * 
   * @param o
   *          Object
   * @return boolean
   */
  public boolean equals(Object o)
  {
    // make sure that the metric names compare fine first
    if (!(o instanceof CollectionResult))
    {
      return false;
    }

    CollectionResult result = (CollectionResult) o;

    // Name and descriptor are compared through this object's values, so both must be non-null
    // here. The metric results are then compared with null equal only to null.
    if (!this.getMetricCollectionName().equals(result.getMetricCollectionName()))
    {
      return false;
    }

    if (!this.getMetricTableDescriptor().equals(result.getMetricTableDescriptor()))
    {
      return false;
    }

    MetricResult resVal = result.getCollectionResult();
    if (m_metricResult != null)
    {
      if (resVal != null)
      {
        return this.getCollectionResult().equals(resVal);
      }
      else
      {
        return false;
      }
    }
    else
    {
      if (resVal != null)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
  }

  /**
   * Get the result object from CollectionObject
   * 
   * @return MetricResult
   */
  public MetricResult getCollectionResult()
  {
    return m_metricResult;
  }

  /**
   * Get the metric name from the CollectionObject
   * 
   * @return String
   */
  public String getMetricCollectionName()
  {
    return m_strMetricCollection;
  }

  /**
   * Get the descriptor for the metric from the CollectionObject
   * 
   * @return TableDescriptor
   */
  public TableDescriptor getMetricTableDescriptor()
  {
    return m_metricTableDescr;
  }

  public boolean isCmdbFormat()
  {
    return m_isCmdbFormat;
  }

  public boolean isIncrementalMetric()
  {
    return m_isIncrementalMetric;
  }
}
