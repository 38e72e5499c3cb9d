package oracle.sysman.ccr.collector.collectionMgr;

/**
 * Message ids of the oracle.sysman.ccr.collector.collectionMgr.CollectionMgr bundle.
 */
public interface CollectionMgrMsgID
{
  String ERROR_PARSING_CMDB_INSTANCE_DATA = "ERROR_PARSING_CMDB_INSTANCE_DATA";
}
