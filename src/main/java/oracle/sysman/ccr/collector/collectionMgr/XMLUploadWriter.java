package oracle.sysman.ccr.collector.collectionMgr;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.cmd.CommandQualifier;
import oracle.sysman.ccr.collector.collectionMgr.cmdb.CmdbInstanceDataParser;
import oracle.sysman.ccr.collector.collectionMgr.cmdb.GUID;
import oracle.sysman.ccr.collector.collectionMgr.cmdb.Instance;
import oracle.sysman.ccr.collector.collectionMgr.cmdb.Instances;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.MetricValue;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.targets.TargetManager;
import oracle.sysman.ccr.collector.targets.TargetsMsgID;
import oracle.sysman.ccr.collector.targets.metadata.CCRMetadataVer;
import oracle.sysman.ccr.collector.targets.metadata.ColumnDescriptor;
import oracle.sysman.ccr.collector.targets.metadata.TableDescriptor;
import oracle.sysman.ccr.collector.timezone.Timezone;
import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.common.UplinkHomeConfig;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.UplinkPath;
import oracle.sysman.ccr.util.Utils;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Uses CollectionResultList to write out XML document for results collected
 * for server to upload to store in Oracle database.
 */
public class XMLUploadWriter implements UploadTags {
  /**
   * Every constructor overwrites this. The private one sets false, and the others use bFiltered.
   */
  private boolean                     m_bCollectorFiltered = true;        // Filtered data?
  private CollectionResultList        m_resultMap          = null; // XML will be generated from this
  private OutputStreamWriter          m_printWriter        = null; // File to generate XML into
  private static final Logger         s_log                = Logger.getInstance(XMLUploadWriter.class);
  /**
   * Pattern "yyyy-MM-dd HH:mm:ss", for example "2010-03-05 14:07:09". One instance is shared by
   * formatting and parseCollectionDate.
   */
  private static SimpleDateFormat     s_dateFormat         = null; // One and only Date format
  private static String               XMLPATTERN           = "[&<>'\"]"; // list of supported 'special characters'
  /**
   * Compiled once in the static block. If the pattern is invalid, class initialization fails with
   * RuntimeException.
   */
  private static RE                   m_xmlSpecialCharPattern = null;
  // version of ADHOC_COLLCETION CCR protocol passed to OMS when agent is auto-ruplinked to an Oracle Management Service (OMS) instance
  public static final String          ADHOC_COLLECTION_PROTOCOL_VERSION = "11.0.0.0.0";
  private static String               s_protocolVersion = null;          // a string representation of protocol version metadata used by server to inteprete received OCC data
  private static volatile boolean     s_protocolVersionSet = false;
  /**
   * Holds the first URL found by getEmdUrl and is returned unchanged afterwards.
   */
  private static String               m_emdUrl = null;
  static final String                 DATE_VAR           = "%DATE%";
  private static final String         EMD_URL_QUALIFIER  = "emdurl";

  /**
   * Maps digest to full text. Each distinct text is written once in the long-text rowset, however
   * many rows refer to it.
   */
  private HashMap                    m_longText = new HashMap();
  /**
   * Holds one instance-type list per parsed source. They are merged only when written.
   */
  private ArrayList                  m_cmdbInstanceTypes = new ArrayList();

  static {
    s_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    try {
      m_xmlSpecialCharPattern = new RE(XMLPATTERN);
    }
    catch (RESyntaxException e) {
      // shouldn't happen
      throw new RuntimeException("Invalid regular expression, " + XMLPATTERN);
    }
  }


  private XMLUploadWriter(
      OutputStreamWriter  outStreamWriter
     ,CollectionResultList collectionResultList)
  {
    m_resultMap = collectionResultList;
    m_bCollectorFiltered = false;
    m_printWriter = outStreamWriter;
  }

  /**
   * Writes data in xml format to the file
   * 
   * @param  strFilename    Name of the file to write out
   * @param  collectionResultList The table list for results
   */
  protected XMLUploadWriter(String strFilename, CollectionResultList collectionResultList)
    throws FileNotFoundException, IOException {
        // Lets do this all here
    init(strFilename, collectionResultList, /* bFiltered */ false);
  }

  /**
   * Writes data in xml format to the file
   * 
   * @param  strFilename    Name of the file to write out
   * @param  collectionResultList The table list for results
   * @param  bFiltered      Whether the collected data was filtered
   */
  public XMLUploadWriter(
      String            strFilename
    , CollectionResultList   collectionResultList
    , boolean               bFiltered)
    throws FileNotFoundException, IOException {
        // Lets do this all here
    init(strFilename, collectionResultList, bFiltered);
  }

  /**
   * Start a row
   * 
   * @return The string to write for the row
   */
  private String beginRow () {
     return "  <ROW>\n";
  }

  private void collectCmdbInstanceData(CollectionResult collectionResult, String strMetadataVersion) {
    MetricResult result = collectionResult.getCollectionResult();
    MetricValue v = result.getValue();
    String xml = v.getContents(); 
    CmdbInstanceDataParser parser = new CmdbInstanceDataParser(xml, strMetadataVersion);
    try {
      parser.parseInstanceData();
      m_cmdbInstanceTypes.add(parser.getInstanceTypes());
    }
    catch (org.xml.sax.SAXException e) {
      Target t = m_resultMap.getTargetInstance();
      // A parse failure is logged and that metric's instance data is skipped. The rest of the
      // upload goes on.
      s_log.error(CollectionMgrMsgID.ERROR_PARSING_CMDB_INSTANCE_DATA, 
                  new String[] {collectionResult.getMetricCollectionName(),
				t.getTargetName(),
				t.getTargetType(),
				e.getMessage()});
    }
    catch (java.io.IOException e) { 
      Target t = m_resultMap.getTargetInstance();
      s_log.error(CollectionMgrMsgID.ERROR_PARSING_CMDB_INSTANCE_DATA, 
                  new String[] {collectionResult.getMetricCollectionName(),
				t.getTargetName(),
				t.getTargetType(),
				e.getMessage()});
    }
  }

  public static Object[] convertToAgentFormat(InputSource in, OutputStreamWriter out, TargetMapper mapper)
    throws java.io.IOException, org.xml.sax.SAXException { 
    // Passing null for the result list is valid only because convertToAgentFormat assigns
    // m_resultMap before anything reads it.
    XMLUploadWriter uploadWriter = new XMLUploadWriter(out, null);
    uploadWriter.convertToAgentFormat(in, mapper);
    // Always returns null. The converted output goes only to the given writer.
    return null;
  }

  private void convertToAgentFormat(InputSource inputSource, TargetMapper mapper) 
    throws java.io.IOException, org.xml.sax.SAXException {


    // The parser gets no XML string. Its data comes from inputSource in the next call.
    CmdbInstanceDataParser parser = new CmdbInstanceDataParser(null, "1");
    parser.parseInstanceData(inputSource);
    m_cmdbInstanceTypes.add(parser.getInstanceTypes());

    String targetName = parser.getTargetName();
    String targetType = parser.getTargetType();
    String collectionGroupName = parser.getCollectionGroupName();
    String hostName = parser.getHostName();
    String installLocation = parser.getInstallLocation();
    String configLocation = parser.getConfigLocation();
    String orgId = parser.getOrgId();
    String collectionTimestamp = parser.getCollectionTS();
    String timezone = parser.getTimezone();

    // A null or empty group name becomes "defaultCollectionGroup".
    if (collectionGroupName == null || collectionGroupName.length() == 0)
      collectionGroupName = "defaultCollectionGroup";
    
    String targetGuid = null;
    // The mapper is consulted only when host, install location and org id are all absent. Its
    // result must hold seven entries in this order: GUID, name, type, host, install location,
    // config location, org id. A shorter array throws ArrayIndexOutOfBoundsException.
    if ( mapper != null && 
	 hostName == null && installLocation == null && orgId == null ) {
      String[] in = {targetName, targetType, hostName, installLocation, configLocation, orgId};
      String[] out = mapper.map(in);
      if ( out != null ) {
       	int idx = 0;
	targetGuid = out[idx++];
	targetName = out[idx++];
	targetType = out[idx++];
	hostName = out[idx++];
	installLocation = out[idx++];
	configLocation = out[idx++];
	orgId = out[idx++];
      } 
    }

    // The target ID equals the target name. Null home and host are stored as "". The GUID is set
    // afterwards.
    Target targetInstance = new Target(targetName, targetType,
      /* AgentDirect */ false, 
      /* targetID */ targetName, /* immutable */ true, 
      /* guid */ null, 
      /* target home */ (installLocation == null) ? "" : installLocation,
      configLocation,
      /* proxy target */ true,
      /* proxy host */ (hostName == null) ? "" : hostName,
      /* collection timezone */ timezone,
      /* collection meta ver */ "1");

    String supportedTimezone = targetInstance.getTimeZone();
    // A timezone that is given but rejected by Target aborts the import. A null or empty timezone
    // passes and the import goes on.
    if (timezone != null && timezone.length() > 0 && supportedTimezone == null) {
      //log an error: the timezone is not supported
      s_log.error(TargetsMsgID.INVALID_COLLECTION_TIMEZONE, new String[] {timezone, targetName, targetType, Timezone.getTimezonesFilename()});
      throw new SAXException("Timezone " + timezone + " is not supported. See " + Timezone.getTimezonesFilename() + " for a list of suppored timezones.");
    }

    // A GUID from the mapper wins. Otherwise one is generated from org id and host name.
    if ( targetGuid != null ) 
      targetInstance.setGUID(targetGuid);
    else
      targetInstance.generateGUIDForImport(orgId, hostName);
    // Built here because the private constructor leaves m_resultMap null.
    m_resultMap = new CollectionResultList(targetInstance, collectionGroupName, "1");
    write(getUploadPreambleForImport(targetInstance, collectionGroupName, hostName, installLocation, collectionTimestamp, supportedTimezone));
    write(getTargetMapping(targetInstance, orgId, supportedTimezone));
    writeCmdbInstanceData();
    writeLongText();
    write(endUpload());
    // Closing the writer is what flushes the BufferedOutputStream beneath it. main reads the byte
    // array only after this returns, so dropping the close would leave the converted file short or
    // empty.
    m_printWriter.close();

  }

  /**
   * End a row
   * 
   * @return The string to write for the row
   */
  private String endRow () {
     return "  </ROW>\n";
  }

  /**
   * End the rowset
   * 
   * @return The string to write
   */
  private String endRowSet () {
     return "</ROWSET>\n";
  }

  /**
   * End the UPLOAD tag
   * 
   * @return The string to write
   */
  private String endUpload () {
     return "</UPLOAD>\n";
  }

  /**
   * Format the column/value; if value contains any of the below 'special characters', 
   * " & < > ' ", then the value is formatted as CDATA;
   * else the plain row format is used.
   *
   * Rationale: from the XML language specification
   *
   *   [14]   	CharData	   ::=   	   [^<&]* - ([^<&]* ']]>' [^<&]*)  		   
   *   [18]   	CDSect	   ::=   	   CDStart CData CDEnd 
   *   [20]   	CData	   ::=   	   (Char* - (Char* ']]>' Char*))
   *   [21]   	CDEnd	   ::=   	   ']]>'
   *
   *   2.3 Common Syntactic Constructs
   *   ...
   *    To allow attribute values to contain both single and double quotes, 
   *    the apostrophe or single-quote character (') may be represented as "&apos;", 
   *    and the double-quote character (") as "&quot;", as shown in the table below.   	   
   *
   *   [66]   	CharRef	   ::=   	   '&#' [0-9]+ ';'
   *                                |   '&#x' [0-9a-fA-F]+ ';'
   *
   *   [68]   	EntityRef	   ::=   	   '&' Name ';' 		   
   *   [69]   	PEReference	   ::=   	   '%' Name ';'
   * 
   *  [10]   	AttValue	   ::=   	   '"' ([^<&"] | Reference)* '"'
   *                                 |  "'" ([^<&'] | Reference)* "'"
   * 
   *
   *  [14]   	CharData	   ::=   	   [^<&]*
   *
   *  Charset Reference
   *  Named Entity
   *  &#34;	  	&quot;	  
   *  &#38;	  	&amp;	  
   *  &#39;	  	&apos;	   // '
   *  &#60;	  	&lt;	   
   *  &#62;	  	&gt;
   *
   * @param col - column name (value of COL attribute) to format
   * @param value - column value to format for XML 
   * @param sb - StringBuffer object to append the formatted pattern to
   * @param fieldPos - field position passed to the formatter
   **/
  private void formatColumnValue(String col, String value, StringBuffer sb, FieldPosition fieldPos) {
    // Any one of & < > ' " sends the value to the CDATA form. For example, "a<b" becomes CDATA and
    // "ab" stays a plain element.
    if (hasSpecialChars(value))
      ROW_CDATA_FORMAT.format(new String[] {col, value}, sb, fieldPos);
    else
      ROW_FORMAT.format(new String[] {col, value}, sb, fieldPos);
  }

  /**
   * Get ANNOTATION rowset
   * 
   * @param annotation string to be inserted as collection annotation
   **/
  private String getAnnotationRowset (String annotation) {
    StringBuffer sb = new StringBuffer();
    FieldPosition fieldPos = new FieldPosition(1);

    sb.append("<ROWSET TABLE=\"MGMT_ECM_SNAPSHOT_ANNOTATION\">\n");
    sb.append(beginRow());
    MessageFormat msgFormat = null;
    if (hasSpecialChars(annotation))	  
       msgFormat = UploadTags.ROW_CDATA_FORMAT;
    else
       msgFormat = UploadTags.ROW_FORMAT;
    msgFormat.format(new String[]{"ANNOTATION", annotation}, sb, fieldPos);
    sb.append(endRow());
    sb.append(endRowSet());
    if (s_log.isDebugEnabled())
      s_log.debug("Writing annotation rowset for \"" + annotation + "\"");
    return sb.toString();
  }

  /**
   * Format the starting metric rowset
   * 
   * @param metadataVersion String representing the metadata version number
   * 
   * @return the formatted string
   */
  private String getBeginMetricRowset (String metadataVersion, CollectionResult result) {
    StringBuffer sb = new StringBuffer();
    TableDescriptor tblDescr = result.getMetricTableDescriptor();
    String tableName = tblDescr.getTableName();
    // Written as the text "TRUE" or "FALSE".
    String isIncr = "FALSE";
    if (result.isIncrementalMetric())
      isIncr = "TRUE";
    FieldPosition fieldPos = new FieldPosition(1);

    String protocolVersion = getProtocolVersion();
    // CMDB configuration items keep the table name's case and add package, type and model. Other
    // tables are upper-cased.
    if (tblDescr.isCmdbConfigurationItem()) {
      String pkgName = tblDescr.getCmdbPackageName();
      String typeName = tblDescr.getCmdbTypeName();
      String modelType = tblDescr.getCmdbModelType();
      CMDB_BEGIN_ROWSET_FORMAT.format(new String[]{protocolVersion, tableName, metadataVersion, isIncr,
	 pkgName, typeName, modelType}, sb, fieldPos);
      if (s_log.isDebugEnabled())
	s_log.debug("Writing metricRowset for CMDB configuration item " + pkgName + "/" + typeName + "/" + modelType);
    }
    else {
      BEGIN_ROWSET_FORMAT.format(new String[]{protocolVersion, tableName.toUpperCase(), metadataVersion, isIncr}, sb, fieldPos);
      if (s_log.isDebugEnabled())
	s_log.debug("Writing metricRowset for table " + tableName.toUpperCase());
    }
    return sb.toString();
  }

  private static String getEmdUrl() {
    if (m_emdUrl != null)
      return m_emdUrl;

    if (UplinkPath.gridAgentMode()) {
      CommandQualifier emdurlq = Collector.getQualifier(EMD_URL_QUALIFIER);
      if ( emdurlq != null ) {
        m_emdUrl = emdurlq.getQualifierValue();
        return m_emdUrl;
      }
      Config config = AgentConfig.getInstance();
      Properties prop = config.getProperties();
      m_emdUrl = prop.getProperty("EMD_URL");
      if (m_emdUrl != null)
        return m_emdUrl;
    }

    // try to construct
    m_emdUrl = new StringBuffer("http://").append(Hostname.getHostname()).append("/ccr").toString();
    return m_emdUrl;
  }

  private String getLiveLinkTargetMapping() {
    // target mapping for the collected target, using the customer org id
    SecurityMgr securityMgr = SecurityMgr.getInstance();
    // Live-link mapping always uses the customer org id from SecurityMgr.
    String strOrgId = securityMgr.getCustomerOrgId();
    Target instance = m_resultMap.getTargetInstance();
    return getTargetMapping(instance, strOrgId, instance.getTimeZone());
  }

  /**
   * The first call fixes the value for the process. In OMS mode it is
   * ADHOC_COLLECTION_PROTOCOL_VERSION, otherwise the metadata version. Later changes to the uplink
   * mode are not seen.
   */
  public static String getProtocolVersion() {
    if (!s_protocolVersionSet) {
      synchronized (XMLUploadWriter.class) {
	 if (!s_protocolVersionSet) {
	   if (UplinkPath.omsMode()) {
	     // use fixed ADHOC_COLLECTION_PROTOCOL_VERSION string for ad-hoc auto-uplink to OMS
	     s_protocolVersion = ADHOC_COLLECTION_PROTOCOL_VERSION;
	   } else {
	     // Obtain the metadata version from the metadata files
	     s_protocolVersion = CCRMetadataVer.getMetadataVer();
	   }
	   // The flag is volatile and set only after s_protocolVersion has been assigned. This way a
	   // caller that sees it set never reads the value before assignment.
	   s_protocolVersionSet = true;
	 }
      }
    }
    return s_protocolVersion;
  }

  private String getTargetMapping(Target instance, String strOrgId, String timezone) {
    StringBuffer tsb = new StringBuffer();
    StringBuffer csb = new StringBuffer();
    StringBuffer sb = new StringBuffer();
    FieldPosition fieldPos = new FieldPosition(1);
    FieldPosition tFieldPos = new FieldPosition(1);
    FieldPosition cFieldPos = new FieldPosition(1);

    // A null or empty org id is written as "0".
    if ((strOrgId == null) || (strOrgId.length() == 0)) {
      strOrgId = "0";
    }

    // retrieve and write out all target properties in a single table
    String targetGUID = "";
    String targetHost = null;
    String targetHome = null;
    // Proxy targets report their own host and home. Others report the local hostname and Oracle
    // home.
    if (instance.isProxyTarget()) {
      targetHost = instance.getTargetHost();
      targetHome = instance.getTargetHome();
    } else {
      targetHost = Hostname.getHostname();
      targetHome = Collector.getOracleHome();
    }
    String cfgHome = instance.getConfigHome();
    // In disconnected mode the GUID stays empty, so nothing is sent that would authenticate with
    // the server.
    if (! Collector.isDisconnected())
      targetGUID = instance.getGUID();
    String targetsTable = "MGMT_TARGETS";
    if (UplinkPath.omsMode() || UplinkPath.gridAgentMode()) {
      // OMS and EM agent
      targetsTable = "MGMT_CMDB_TARGETS";
    }
    LIVELINK_TARGET_ROW_FORMAT.format(new String[] {targetGUID, strOrgId,
      targetHost, instance.getTargetName(), 
      instance.getTargetType(), targetHome,
      (timezone == null) ? "" : timezone}, tsb, tFieldPos);
    // The config-home fragment is added only when the config home is non-empty. Otherwise the
    // placeholder is filled with an empty string.
    if (cfgHome != null && cfgHome.length() > 0)
        LIVELINK_ORACLE_CFGHOME_FORMAT.format(new String[] {cfgHome}, csb, cFieldPos);
    else
      csb.append("");
    LIVELINK_MAPPING_FORMAT.format(new String[] {getProtocolVersion(), targetsTable, tsb.toString(), csb.toString()}, sb, fieldPos);
    if (s_log.isDebugEnabled())
      s_log.debug("Writing targetMapping for (" + instance.getTargetName() + ", " + instance.getTargetType() + ")");
    return sb.toString();
  }

  /**
   * Format UPLOAD tag with appropriate attributes
   * 
   * @return the formated string for the preamble
   */
  private String getUploadPreamble() {
    StringBuffer       sb                     = new StringBuffer();
    StringBuffer       sbProxyOptionalAttrs   = new StringBuffer();
    FieldPosition      fieldPosProxy          = new FieldPosition(1);
    FieldPosition      fieldPos               = new FieldPosition(1);
    String             strDateString          = "";


    Config uplinkHomeConfig = UplinkHomeConfig.getInstance();
    // if generating a sample template, output a value of "%DATE%" for the date
    if (uplinkHomeConfig.getProperty("generateTemplate", false))
      strDateString = DATE_VAR;

    // otherwise write the collection date
    else {
      Date dateCollection = m_resultMap.getCollectionTimestamp();
      strDateString = s_dateFormat.format(dateCollection);
    }

    Target instance = m_resultMap.getTargetInstance();

    String targetGUID = "";

    if (instance.isProxyTarget()) {
      // Always "true", since it is computed inside the proxy branch.
      String isProxyTarget = new Boolean(instance.isProxyTarget()).toString();
      String pHost = instance.getTargetHost();
      String pHome = instance.getTargetHome();

      //Set PROXY OPTIONAL ATTRIBUTES
      PROXY_OPTIONAL_ATTRIBUTES.format(new String[] {isProxyTarget, pHost, pHome}, 
                       sbProxyOptionalAttrs, fieldPosProxy);
    }
    
    // in disconnected mode, do not authenticate with server, 
    // so leave targetGUID empty
    if (! Collector.isDisconnected())
      targetGUID = instance.getGUID();
   
    String onTarget = Collector.getGridAgentOnTarget();
    // The timezone is appended even for the %DATE% template. A null timezone appears as the text
    // "null", because of string concatenation.
    strDateString += " " + instance.getTimeZone();
    String ocmCrossHost = instance.getTargetProperty("OCM_CROSS_HOST");
    // Only a case-insensitive "true" gives TRUE. Anything else, including a missing property,
    // gives FALSE.
    ocmCrossHost = (ocmCrossHost != null && ocmCrossHost.equalsIgnoreCase("TRUE")) ? "TRUE" : "FALSE";
    // Argument positions must match the placeholders of AGENT_UPLOAD_FORMAT, {0} through {8}.
    AGENT_UPLOAD_FORMAT.format(new String[] {
      getProtocolVersion(),
      getEmdUrl(),
      strDateString,
      targetGUID,
      m_resultMap.getCollectionName(),
      new Boolean(m_bCollectorFiltered).toString(),
      onTarget,
      ocmCrossHost,
      sbProxyOptionalAttrs.toString() 
    },sb, fieldPos);
    
    if (s_log.isDebugEnabled())
      s_log.debug("Writing upload tag for ("
		  + instance.getTargetName() + ", " + instance.getTargetType()
		  + ") collection " + m_resultMap.getCollectionName());
    return sb.toString();
  }

  private String getUploadPreambleForImport(Target target,
			      String collectionGroupName,
			      String hostName,
			      String installLocation,
			      String collectionTimestamp,
			      String supportedTimezone) throws org.xml.sax.SAXException {
    StringBuffer       sb  = new StringBuffer();
    String strDateString;
    
    // The supplied timestamp is used only together with a supported timezone. parse returns null
    // rather than throwing, which is turned into a SAXException. With either value missing, the
    // current time and the collector's supported region are used.
    if (collectionTimestamp != null && supportedTimezone != null) {
      Date d = parseCollectionDate(collectionTimestamp);
      if (d == null) {
	s_log.error(TargetsMsgID.INVALID_COLLECTION_TS, new String[]{collectionTimestamp, target.getTargetName(), target.getTargetType(), s_dateFormat.toPattern()});
	throw new SAXException("Failed to parse collection timestamp: " + collectionTimestamp + " for target " + target.getTargetName() + " of type " + target.getTargetType() + ". Expexted date pattern: " + s_dateFormat.toPattern());
      }
      // The timestamp is passed through as given, not reformatted from the parsed Date. Parsing
      // only validates it.
      strDateString = collectionTimestamp + " " + supportedTimezone;
    }
    else {
      strDateString = s_dateFormat.format(new Date()) + " " + Timezone.getInstance().getSupportedRegion();
    }

    String targetGUID = target.getGUID();

    StringBuffer sbProxyOptionalAttrs   = new StringBuffer();
    PROXY_OPTIONAL_ATTRIBUTES.format(
     new String[] {"true", (hostName == null) ? "" : hostName, (installLocation == null) ? "" : installLocation}, 
     sbProxyOptionalAttrs, new FieldPosition(1));
    
    // The import preamble uses fixed values for the URL, filtered flag, on-target and cross-host
    // fields. Its proxy attributes always mark the target as a proxy.
    AGENT_UPLOAD_FORMAT.format(new String[] {
      getProtocolVersion(),
      "ad hoc collection",
      strDateString,
      targetGUID,
      collectionGroupName,
      "false",
      "local",
      "FALSE",
      sbProxyOptionalAttrs.toString()
    },sb, new FieldPosition(1));
    return sb.toString();
    
  }

  /**
   *
   * Determines whether a given value contains an XML special character.
   * Regex to match an instance of one of the below 'special characters', 
   * " & < > '  "
   * 
   * Matching on the shared pattern is synchronized, so only one thread
   * uses it at any time.
   **/
  public static boolean hasSpecialChars(String value) {
    // The single compiled RE is shared. Every caller on any instance is serialized on the class
    // lock, which is also the lock used by getProtocolVersion.
    synchronized (XMLUploadWriter.class) {
      return m_xmlSpecialCharPattern.match(value);
    }
  }

  /**
   * Helper method for constructors
   * 
   * @param  strFilename    Name of the file to write out
   * @param  collectionResultList The table list for results
   * @param  bFiltered      Whether the collected data was filtered
   */
  private void init(
    String            strFilename,
    CollectionResultList collectionResultList,
    boolean               bFiltered)
    throws FileNotFoundException, IOException {
    m_resultMap = collectionResultList;
    m_bCollectorFiltered = bFiltered;

    openFile(strFilename);
  }

  /**
   * Converts a source file to the agent upload format.
   * 
   * @param args takes two (2) arguments: source file name and output file name
   */
  public final static void main (String[] args) {
    // Fewer than two arguments only prints a message to stderr. Arguments beyond two are ignored.
    if (args.length >= 2) {
      String sourceFileName = args[0];
      String outFileName = args[1];
      FileInputStream sourceFileInputStream = null;
      // The whole converted document is held in memory before the output file is created.
      ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
      BufferedOutputStream bos = null;

      try {
        try {
          sourceFileInputStream = new FileInputStream(new File(sourceFileName));
        } catch (FileNotFoundException e) {
          throw new RuntimeException("Source file is not found: '" + e.getMessage() + "'; " + e.toString());
        } catch (SecurityException e) {
          throw new RuntimeException("Security exception while opening source file: '" + e.getMessage() + "'; " + e.toString());
        }

	convertToAgentFormat(
	  new InputSource(sourceFileInputStream), 
	  new OutputStreamWriter(new BufferedOutputStream(out),"UTF-8"), 
	  null);
	  
	ByteArrayInputStream inputStream = new ByteArrayInputStream(out.toByteArray());
	
	File outputFile = new File(outFileName);
	FileOutputStream fos = new FileOutputStream(outputFile);
	bos = new BufferedOutputStream(fos);
	
	int ch = 0;
	while ((ch = inputStream.read()) != -1) {
	  bos.write(ch);
	}
	bos.flush();
      } catch (Exception e) {
	// Every failure leaves main as a RuntimeException. The success message is printed only when
	// none was thrown.
	throw new RuntimeException("Caught exception in main(): " + e.getMessage() + "; " + e.toString());
      } finally {
	// bos was flushed above, so a failed write has already been reported; closing it closes the
	// FileOutputStream beneath it. Close failures are ignored.
	try {if (bos != null) bos.close();} catch (Throwable e) {}
	try {if (sourceFileInputStream != null) sourceFileInputStream.close();} catch (Throwable e) {}
      }
      System.out.println("Finished conversion: success");
      return;
    }
    System.err.println("Did not find sourceFileName and outputFileName arguments on the command line.");
  }

  /**
   * Open the file for writing
   * 
   * @exception FileNotFoundException
   * @exception IOException
   */
  protected void openFile(String strFilename)
    throws FileNotFoundException, IOException {

    File outputFile = new File(strFilename);

    FileOutputStream fos = new FileOutputStream(outputFile);

    BufferedOutputStream bos = new BufferedOutputStream(fos);

    m_printWriter = new OutputStreamWriter(bos, "UTF-8");
  }

  public static Date parseCollectionDate(String strDate) {
      // Parsing starts at index 0. Failure returns null instead of throwing.
      return s_dateFormat.parse(strDate, new ParsePosition(0));
  }

  /**
   * Write out the table information, columns headings and data
   */
  public void write() throws java.io.IOException, org.xml.sax.SAXException /* cannot call write() after close() */ { 
    // Output order is fixed: UPLOAD preamble, target mapping, optional annotation, one rowset per
    // metric, merged CMDB instance data, the long-text rowset, then the closing tag. The writer is
    // closed at the end, so write() can run only once per instance.
    write(getUploadPreamble());
    write(getLiveLinkTargetMapping());
    
    // If an annotation is specified, show the annotation rowset
    if (Collector.qualifierSpecified("annotation")) {
       CommandQualifier qualAnnotation = Collector.getQualifier("annotation");
       String strAnnotation = qualAnnotation.getQualifierValue();
       // The qualifier may be present with a null value. No annotation rowset is written then.
       if (strAnnotation != null)
          write(getAnnotationRowset(strAnnotation));
    }

    
    String strMetadataVersion = m_resultMap.getMetadataVersion ();
    Set keySet = m_resultMap.keySet();
    Iterator keyIter = keySet.iterator();
    while (keyIter.hasNext()) {
      String metricName = (String)keyIter.next();
      CollectionResult metricResults = m_resultMap.getResult(metricName);
      // CMDB-format results are not written here. They are parsed into m_cmdbInstanceTypes and
      // emitted together by writeCmdbInstanceData after the loop.
      if (metricResults.isCmdbFormat()) 
	collectCmdbInstanceData(metricResults, strMetadataVersion);
      else
	write(metricResults, strMetadataVersion);
    }
    writeCmdbInstanceData();
    writeLongText();
    write(endUpload());
    m_printWriter.close();

  }

  protected void write (String lines) throws java.io.IOException { 
    m_printWriter.write(lines,0,lines.length()); 
  }

  /**
   * Write out the rowset of a metric, including the rowset begin/end tags.
   * 
   * @param collectionResult The collection result of the metric
   */
  private void write(CollectionResult collectionResult, String strMetadataVersion) throws IOException {
    Target instance = m_resultMap.getTargetInstance();
    String targetType = instance.getTargetType();

    String metricName = collectionResult.getMetricCollectionName();
    TableDescriptor tableDesc = collectionResult.getMetricTableDescriptor();
    Vector columns = tableDesc.getColDescs();
    FieldPosition fieldPos = new FieldPosition(1);
    MetricResult metricResult = collectionResult.getCollectionResult();
    Vector metricRows = null;
    
    // metricRows is assigned inside the condition. It is non-null and non-empty past this point.
    if (metricResult == null
	|| (metricRows = metricResult.getValueRows()) == null
	|| metricRows.size() == 0) {

      // Non-incremental metrics without values still get an empty rowset.
      if (s_log.isEnabledFor(Logger.DEBUG))
	s_log.debug ("No metric data found for metric " + collectionResult.getMetricCollectionName ());
      // Incremental metrics with no rows write nothing at all. Other metrics still write an empty
      // begin/end rowset.
      if (!collectionResult.isIncrementalMetric()) {
	write (getBeginMetricRowset (strMetadataVersion, collectionResult));
	write (endRowSet ());
      }
      return;
    }

    write(getBeginMetricRowset (strMetadataVersion, collectionResult));
    // Cycle through the rows
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < metricRows.size(); i++) {

      ValueRow row = (ValueRow)metricRows.get(i);

      // write begin row tag
      sb.append(beginRow());

      // This is for cmdb items in the new metric format. 
      if (tableDesc.isCmdbConfigurationItem()) 
	UploadTags.ROW_FORMAT.format(new String [] {"IVID", GUID.generateGuid()}, sb, fieldPos);

      // write each column element for the row
      for (int j=0; j<columns.size(); j++) {

        ColumnDescriptor col = (ColumnDescriptor) columns.get(j);
        String columnName = col.getColumnName();
	String value = row.getValue(j);
	// The disabled-column key is lower-cased throughout. For example, type "Host", metric
	// "CPU_Info" and column "Vendor" give "ccr.metric.host.cpu_info.vendor". A disabled column is
	// written as a no-value element.
	if (TargetManager.m_disabledColumns.containsKey("ccr.metric." + targetType.toLowerCase() + "." + metricName.toLowerCase() + "." + columnName.toLowerCase())) 
	  value = null;
        if (!tableDesc.isCmdbConfigurationItem())
	  columnName = columnName.toUpperCase();
	
 	// Null and empty values both produce the same no-value element.
 	if (value == null || value.length () == 0)
	  UploadTags.ROW_NOVALUE_FORMAT.format(new String[]{columnName}, sb, fieldPos);
	else {
	  // Long text is written as its digest, and the text itself is kept once per digest for the
	  // long-text rowset. If the digest cannot be computed, the value is written inline instead.
	  if (col.isLongText()) {
	    String digest = null;
	    try {
	      digest = Utils.getDigest(value);
	      if (!m_longText.containsKey(digest))
		m_longText.put(digest, value);
	      UploadTags.ROW_FORMAT.format(new String[]{columnName, digest}, sb, fieldPos);
	    } catch (NoSuchAlgorithmException e) {
	      formatColumnValue(columnName, value, sb, fieldPos);
	    } catch (DigestException e){
	      formatColumnValue(columnName, value, sb, fieldPos);	      
	    }
	  } else 
	    formatColumnValue(columnName, value, sb, fieldPos);
	}
      } // end for j

      // write end row tag
      sb.append(endRow());
      
    }

    // Rows are built in one buffer and written after the begin tag already sent.
    write(sb.toString());
    write(endRowSet());
  }

  private void writeCmdbInstanceData() throws IOException {
    // Instance types from every source are merged first. A type with a null instance list is
    // skipped, so none of its tags are written.
    ArrayList itypes = Instances.mergeInstanceTypes(m_cmdbInstanceTypes);
    for (int it = 0; it < itypes.size(); it++) {
      Instances instType = (Instances) itypes.get(it);
      ArrayList instances = instType.getInstances();
      if (instances != null) {
	String xml = instType.getInstanceTypeStart();
	write(xml);
	for (int is = 0; is < instances.size(); is++) {
	  Instance inst = (Instance) instances.get(is);
	  xml = inst.generateUploadXml();
	  write(xml);
	}
	xml = instType.getInstanceTypeEnd();
	write(xml);
      }
    }
  }  

  private void writeLongText() throws IOException {
    // Nothing is written when no long text was collected.
    int size = m_longText.size();
    if (size == 0)
      return;

    StringBuffer sb = new StringBuffer();
    FieldPosition fieldPos = new FieldPosition(1);
    UploadTags.LONG_TEXT_ROWSET_HDR.format(new String[] {getProtocolVersion()}, sb, fieldPos);
    Set keySet = m_longText.keySet();
    Iterator keyIter = keySet.iterator();
    while (keyIter.hasNext()) {
      String digest = (String)keyIter.next();
      String value = (String)m_longText.get(digest);
      sb.append("  <ROW>\n");
      UploadTags.ROW_FORMAT.format(new String[]{"DIGEST", digest}, sb, fieldPos);
      MessageFormat msgFormat = null;
      if (hasSpecialChars(value))	  
	 msgFormat = UploadTags.ROW_CDATA_FORMAT;
      else
	 msgFormat = UploadTags.ROW_FORMAT;
      msgFormat.format(new String[]{"PREFIX", value}, sb, fieldPos);
      sb.append("  </ROW>\n");
    }
    sb.append("</ROWSET>\n");
    write(sb.toString());
  }

}
