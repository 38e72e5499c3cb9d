/*
 * Runs metric collection in two steps that must be called in order. processCollections fetches
 * every metric of every collection of the enabled targets and keeps a full result list and an
 * upload list for each collection. collectConfigMetricData then writes each upload list as XML,
 * writes the full list beside it as a serialized file, and clears what it wrote. Incremental
 * metrics are diffed against the last uploaded full list, which is read from the collection state
 * folder that UploadCmd fills after a successful send. The clear methods empty the upload, review
 * or state folder.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.cmd.CollectCommandException;
import oracle.sysman.ccr.collector.cmd.CommandException;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.targets.TargetManager;
import oracle.sysman.ccr.collector.targets.metadata.TableDescriptor;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

import org.xml.sax.SAXException;

/**
 * Runs the collections of the enabled targets and writes their upload files, one per target
 * collection, in the state's upload folder: &lt;GUID&gt;-&lt;collection&gt;.xml with the full
 * result list beside it (.ser). Incremental metrics upload only the rows that are not in the
 * last uploaded state (the .ser files of the collection state folder).
 */
public class CollectionMgr
{
  private static Logger s_log = Logger.getInstance(CollectionMgr.class);
  private static CollectionMgr s_instance = null;

  /** per target collection: { the full result list, the list to upload } */
  private Vector m_collections = new Vector();

  private CollectionMgr()
  {
  }

  /**
   * A single shared instance, so the collections kept by processCollections are still there when
   * collectConfigMetricData runs.
   */
  public static synchronized CollectionMgr getInstance()
  {
    if (s_instance == null)
    {
      s_instance = new CollectionMgr();
    }
    return s_instance;
  }

  /**
   * @return the folder strPath of the state folder (EMSTATE in grid agent mode)
   */
  public static String getStateDir(String strPath)
  {
    // Only builds the path under the root state folder; callers create the folder with mkdirs when
    // they write.
    return FileSpec.catfile(new String[] { AgentConfig.getRootStateDir(), strPath });
  }

  /**
   * Runs every collection of every enabled target. A metric that fails is logged and left out,
   * unless ccr.fail_on_error is set.
   */
  public void processCollections() throws CommandException
  {
    TargetManager targetManager = TargetManager.getInstance();
    Vector targets = targetManager.getTargets(true);
    for (int i = 0; i < targets.size(); i++)
    {
      Target target = (Target) targets.get(i);
      TargetMetadata metadata = targetManager.getTargetMetadata(target.getTargetType());
      // Each collection maps its name to a Vector of TableDescriptor metrics; one full list and
      // one upload list are built per collection.
      Iterator iter = metadata.getCollections().entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry entry = (Map.Entry) iter.next();
        String strCollection = (String) entry.getKey();
        Vector metrics = (Vector) entry.getValue();
        CollectionResultList full =
            new CollectionResultList(target, strCollection, metadata.getMetadataVersion());
        CollectionResultList upload =
            new CollectionResultList(target, strCollection, metadata.getMetadataVersion());
        // Read once per collection. It is null when there is no earlier state or it cannot be
        // read, and then every metric uploads all its rows.
        CollectionResultList previous = readPrevious(target, strCollection);
        for (int j = 0; j < metrics.size(); j++)
        {
          TableDescriptor metric = (TableDescriptor) metrics.get(j);
          String strMetric = metric.getMetricName();
          MetricResult result = null;
          try
          {
            result = MetricResult.fetch(metric, target);
          }
          catch (IOException e)
          {
            s_log.error(CollectionMgrMsgID.ERR_METRIC_COLLECTION, new String[] { strMetric,
                target.getTargetName(), target.getTargetType(), e.getMessage() });
            // Without fail-on-error the metric is left out of both lists, so after the next upload
            // an incremental metric starts again from all rows.
            if (Collector.failOnError())
            {
              throw new CollectCommandException("Unable to collect metric " + strMetric, e);
            }
            continue;
          }
          // Two separate CollectionResult objects wrap the same MetricResult, so the full list
          // keeps all rows while the upload list may be diffed.
          full.put(strMetric, new CollectionResult(strMetric, metric.isIncremental(),
              metric.isCmdbFormat(), metric, result));
          CollectionResult toUpload = new CollectionResult(strMetric, metric.isIncremental(),
              metric.isCmdbFormat(), metric, result);
          // Diffing needs an incremental metric, a row result rather than a CMDB value, and a
          // previous result for the same metric; otherwise all rows are uploaded.
          if (metric.isIncremental() && previous != null && result.getValueRows() != null
              && previous.getResult(strMetric) != null)
          {
            // The rows are copied into a new Vector first, so diffRows works on its own copy
            // rather than on the Vector shared with the full list.
            toUpload = new CollectionResult(strMetric, true, metric.isCmdbFormat(), metric,
                new MetricResult(new Vector(result.getValueRows())));
            toUpload.diffRows(previous.getResult(strMetric));
          }
          upload.put(strMetric, toUpload);
        }
        // Index 0 is the full list and index 1 the upload list; collectConfigMetricData relies on
        // this order.
        m_collections.add(new CollectionResultList[] { full, upload });
      }
    }
  }

  /**
   * @return the last uploaded result list of the target collection, or null
   */
  private CollectionResultList readPrevious(Target target, String strCollection)
  {
    // Looks in the collection state folder, where UploadCmd moves each .ser after a successful
    // send.
    File file = new File(getStateDir(UplinkPath.STATE_COLLECTION_PATH),
        CollectionResultList.getSerializedObjectFilename(target, strCollection));
    if (!file.isFile())
    {
      return null;
    }
    try
    {
      return CollectionResultList.inflate(file.getPath());
    }
    catch (IOException | ClassNotFoundException e)
    {
      s_log.error(CollectionMgrMsgID.ERR_READING_PREVIOUS_STATE,
          new String[] { file.getPath(), e.toString() });
      return null;
    }
  }

  /**
   * Writes the upload file of each collection run by processCollections, and its full result
   * list beside it.
   */
  public void collectConfigMetricData() throws CommandException
  {
    String strUploadDir = getStateDir(UplinkPath.STATE_UPLOAD_PATH);
    // Created up front so the writers have a folder; mkdirs does nothing when the folder already
    // exists.
    new File(strUploadDir).mkdirs();
    // the collector filters the data when columns are disabled
    boolean bFiltered = !TargetManager.m_disabledColumns.isEmpty();
    for (int i = 0; i < m_collections.size(); i++)
    {
      CollectionResultList[] lists = (CollectionResultList[]) m_collections.get(i);
      String strFile = FileSpec.catfile(new String[] { strUploadDir,
          lists[1].getObjectBaseFilename() + ".xml" });
      try
      {
        new XMLUploadWriter(strFile, lists[1], bFiltered).write();
      }
      catch (IOException | SAXException e)
      {
        // A write failure ends the loop; files already written stay and m_collections is not
        // cleared, so a retry writes them again.
        throw new CollectCommandException("Unable to write " + strFile, e);
      }
      // The full list is deflated only after its upload file is written, so a .ser appears only
      // beside an upload file that was written without error.
      lists[0].deflate(strUploadDir);
    }
    // Clearing lets the next processCollections start from an empty list.
    m_collections.clear();
  }

  public void clearCollectionUpload()
  {
    clearFolder(UplinkPath.STATE_UPLOAD_PATH);
  }

  public void clearCollectionReviewFiles()
  {
    clearFolder(UplinkPath.STATE_REVIEW_PATH);
  }

  public void clearCollectionState()
  {
    clearFolder(UplinkPath.STATE_COLLECTION_PATH);
  }

  private void clearFolder(String strPath)
  {
    File[] files = new File(getStateDir(strPath)).listFiles();
    // listFiles gives null for a missing folder, which the loop treats as empty; subfolders are
    // left in place.
    for (int i = 0; files != null && i < files.length; i++)
    {
      if (files[i].isFile())
      {
        files[i].delete();
      }
    }
  }
}
