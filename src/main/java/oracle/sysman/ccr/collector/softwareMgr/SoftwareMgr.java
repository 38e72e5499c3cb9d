/*
 * Reads the deployed-components list, a properties file under the collector home, and turns each
 * name=version entry into a Component. One shared instance is created lazily under the class lock.
 * Every call to getDeployedComponents rereads the file, so changes on disk show without a restart.
 * A missing or unreadable file is logged at debug level and gives an empty array rather than an
 * exception.
 */
package oracle.sysman.ccr.collector.softwareMgr;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

/**
 * The components deployed in the collector home, listed as name=version lines in
 * ccr/inventory/components.properties.
 */
public class SoftwareMgr
{
  public static final String COMPONENTS_FILE = "components.properties";
  private static Logger s_log = Logger.getInstance(SoftwareMgr.class);
  private static SoftwareMgr s_instance = null;

  private SoftwareMgr()
  {
  }

  public static synchronized SoftwareMgr getInstance()
  {
    if (s_instance == null)
    {
      s_instance = new SoftwareMgr();
    }
    return s_instance;
  }

  /**
   * @return the deployed components; none when the list cannot be read
   */
  public Component[] getDeployedComponents()
  {
    // The path joins the collector home, the live-link path, inventory and the file name with the
    // platform separator.
    String strFile = FileSpec.catfile(new String[] { Collector.getOracleHome(),
        UplinkPath.LIVE_LINK_PATH, "inventory", COMPONENTS_FILE });
    Properties props = new Properties();
    try
    {
      FileInputStream fis = new FileInputStream(strFile);
      props.load(fis);
      fis.close();
    }
    catch (IOException e)
    {
      s_log.debug("Unable to read " + strFile + ": " + e);
    }
    Vector components = new Vector();
    // propertyNames follows the hash table, not the file, so the order of the returned array is
    // unspecified.
    for (Enumeration names = props.propertyNames(); names.hasMoreElements();)
    {
      String strName = (String) names.nextElement();
      components.add(new Component(strName, props.getProperty(strName)));
    }
    return (Component[]) components.toArray(new Component[components.size()]);
  }
}
