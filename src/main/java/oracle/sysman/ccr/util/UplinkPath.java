/*
 * Holds relative folder names and the system-property switches that decide where the collector
 * reads and writes its files. The path constants are joined with File.separator and left relative;
 * callers resolve them against the collector root or the state folder. The three static methods
 * read the JVM system properties on every call, so a property set later is seen by the next call.
 */
package oracle.sysman.ccr.util;

import java.io.File;

/**
 * The collector's folders. The collector root (LIVE_LINK_PATH) lies under ORACLE_HOME and holds
 * the shipped default settings and metadata; the state folder (CCR_CONFIG_HOME, or EMSTATE in
 * grid agent mode) holds the user's settings, targets and collection state.
 */
public class UplinkPath
{
  public static final String LIVE_LINK_PATH = "ccr";

  public static final String CONFIG_PATH = "config";
  public static final String DEFAULT_CONFIG_PATH = CONFIG_PATH + File.separator + "default";

  /** Discovered targets.xml, under the state folder. */
  public static final String HOST_DEFAULT_CONFIG_PATH = DEFAULT_CONFIG_PATH;
  /** Custom targets.xml, under the state folder. */
  public static final String HOST_CONFIG_PATH = CONFIG_PATH;

  /** Target type metadata, under the collector root. */
  public static final String METADATA_PATH = "metadata";

  public static final String STATE_PATH = "state";
  /**
   * Collect leaves each target's upload XML and its .ser collection state here until they are sent
   * or packed.
   */
  public static final String STATE_UPLOAD_PATH = STATE_PATH + File.separator + "upload";
  public static final String STATE_TEMP_PATH = STATE_PATH + File.separator + "temp";
  /** The last uploaded collections, which incremental metrics are diffed against. */
  public static final String STATE_COLLECTION_PATH = STATE_PATH + File.separator + "previous";
  public static final String STATE_REVIEW_PATH = STATE_PATH + File.separator + "review";

  /** emd.properties of the hosting agent, under EMSTATE. */
  public static final String AGENT_CONFIG_PATH = "sysman" + File.separator + "config";
  /** targets.xml of the hosting agent, under EMSTATE. */
  public static final String AGENT_EMD_PATH = "sysman" + File.separator + "emd";

  /** Set to true by a management agent that hosts the collector. */
  public static final String GRID_AGENT_MODE_PROP = "ccr.gridAgentMode";
  /** Set to true by a management service that runs the collector. */
  public static final String OMS_MODE_PROP = "ccr.omsMode";
  /** The management service's configuration folder. */
  public static final String OMS_CONFIG_DIR_PROP = "ccr.omsConfigDir";

  /**
   * Boolean.getBoolean gives true only when the property's value is "true", ignoring case. An
   * unset property or any other value, such as "yes", gives false.
   */
  public static boolean gridAgentMode()
  {
    return Boolean.getBoolean(GRID_AGENT_MODE_PROP);
  }

  public static boolean omsMode()
  {
    return Boolean.getBoolean(OMS_MODE_PROP);
  }

  /**
   * Returns null when the property is not set; no default folder is supplied here.
   */
  public static String omsConfigDir()
  {
    return System.getProperty(OMS_CONFIG_DIR_PROP);
  }
}
