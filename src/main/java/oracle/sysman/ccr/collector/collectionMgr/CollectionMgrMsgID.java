/*
 * Names the message keys that CollectionMgr logs under; each value equals its constant's name and
 * is the bundle key.
 */
package oracle.sysman.ccr.collector.collectionMgr;

/**
 * Message ids of the oracle.sysman.ccr.collector.collectionMgr.CollectionMgr bundle.
 */
public interface CollectionMgrMsgID
{
  String ERROR_PARSING_CMDB_INSTANCE_DATA = "ERROR_PARSING_CMDB_INSTANCE_DATA";
  String ERR_METRIC_COLLECTION = "ERR_METRIC_COLLECTION";
  String ERR_READING_PREVIOUS_STATE = "ERR_READING_PREVIOUS_STATE";
}
