package oracle.sysman.ccr.collector.collectionMgr;

import java.text.MessageFormat;

/**
 * The pieces of an upload file: one UPLOAD document holding the target mapping rowset, one
 * rowset per metric, the CMDB instance rowsets and the long-text rowset. Each row holds one
 * element per column.
 */
public interface UploadTags
{
  /** {0} column, {1} value */
  MessageFormat ROW_FORMAT = new MessageFormat("    <{0}>{1}</{0}>\n");

  /** {0} column, {1} value holding XML special characters */
  MessageFormat ROW_CDATA_FORMAT = new MessageFormat("    <{0}><![CDATA[{1}]]></{0}>\n");

  /** {0} column */
  MessageFormat ROW_NOVALUE_FORMAT = new MessageFormat("    <{0}/>\n");

  /** {0} protocol version, {1} table, {2} metadata version, {3} incremental (TRUE/FALSE) */
  MessageFormat BEGIN_ROWSET_FORMAT = new MessageFormat(
      "<ROWSET TABLE=\"{1}\" VERSION=\"{0}\" METADATA_VERSION=\"{2}\" INCREMENTAL=\"{3}\">\n");

  /** As BEGIN_ROWSET_FORMAT, then {4} CMDB package, {5} type and {6} model type */
  MessageFormat CMDB_BEGIN_ROWSET_FORMAT = new MessageFormat(
      "<ROWSET TABLE=\"{1}\" VERSION=\"{0}\" METADATA_VERSION=\"{2}\" INCREMENTAL=\"{3}\""
      + " PACKAGE_NAME=\"{4}\" TYPE_NAME=\"{5}\" MODEL_TYPE=\"{6}\">\n");

  /**
   * {0} protocol version, {1} EMD URL, {2} collection timestamp and time zone, {3} target GUID,
   * {4} collection, {5} filtered, {6} on target, {7} crosses hosts, {8} PROXY_OPTIONAL_ATTRIBUTES
   */
  MessageFormat AGENT_UPLOAD_FORMAT = new MessageFormat(
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<UPLOAD VERSION=\"{0}\" EMD_URL=\"{1}\" COLLECTION_TIMESTAMP=\"{2}\" TARGET_GUID=\"{3}\""
      + " COLLECTION=\"{4}\" FILTERED=\"{5}\" ON_TARGET=\"{6}\" OCM_CROSS_HOST=\"{7}\"{8}>\n");

  /** {0} proxy target, {1} proxy host, {2} proxy home: attributes of UPLOAD */
  MessageFormat PROXY_OPTIONAL_ATTRIBUTES = new MessageFormat(" PROXY=\"{0}\" PHOST=\"{1}\" PHOME=\"{2}\"");

  /** {0} GUID, {1} org id, {2} host, {3} name, {4} type, {5} home, {6} time zone region */
  MessageFormat LIVELINK_TARGET_ROW_FORMAT = new MessageFormat(
      "    <TARGET_GUID>{0}</TARGET_GUID>\n"
      + "    <CUSTOMER_ORG_ID>{1}</CUSTOMER_ORG_ID>\n"
      + "    <HOST_NAME>{2}</HOST_NAME>\n"
      + "    <TARGET_NAME>{3}</TARGET_NAME>\n"
      + "    <TARGET_TYPE>{4}</TARGET_TYPE>\n"
      + "    <HOME_LOCATION>{5}</HOME_LOCATION>\n"
      + "    <TIMEZONE_REGION>{6}</TIMEZONE_REGION>\n");

  /** {0} config home: a column of the target row */
  MessageFormat LIVELINK_ORACLE_CFGHOME_FORMAT = new MessageFormat("    <CONFIG_HOME>{0}</CONFIG_HOME>\n");

  /** {0} protocol version, {1} targets table, {2} target row columns, {3} config home column */
  MessageFormat LIVELINK_MAPPING_FORMAT = new MessageFormat(
      "<ROWSET TABLE=\"{1}\" VERSION=\"{0}\">\n  <ROW>\n{2}{3}  </ROW>\n</ROWSET>\n");

  /** {0} protocol version */
  MessageFormat LONG_TEXT_ROWSET_HDR = new MessageFormat("<ROWSET TABLE=\"MGMT_LONG_TEXT\" VERSION=\"{0}\">\n");
}
