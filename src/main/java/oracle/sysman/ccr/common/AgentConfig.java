/*
 * Supplies the single agent configuration read from emd.properties through the layered loading in
 * Config. A static initializer picks the default and user override directories from the root state
 * directory; if that directory is unset or blank, the relative default path is used and no user
 * override file is read. Root state and root config directories come from system properties and
 * are cached once found, with EMSTATE taking precedence in grid agent mode.
 */
package oracle.sysman.ccr.common;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

public class AgentConfig extends Config

{

  /**
   * Name of the system property that, when set, replaces the directory the base file is read from.
   */
  private final static String OVERRIDE_PROPERTY = "CCR_AGENT_CONFIG";

  private static String DEFAULT_PATH = null;

  private static Config m_instance = null;

  private static String m_rootStateDir = null;

  private static String m_rootConfigDir = null;

  private static String m_agentSeed = null;

  static String USER_OVERRIDE_PATH = null;

  final static String FILENAME = "emd.properties";

  public static final String EMDURL_PROP = "EMD_URL";

  static
  {
    DEFAULT_PATH = UplinkPath.AGENT_CONFIG_PATH;

    // Runs getRootStateDir during class loading, so a non-null result is cached from this point
    // on.
    String rootDir = AgentConfig.getRootStateDir();

    if (rootDir != null)
    {
      rootDir = rootDir.trim();
      if (rootDir.length() != 0)
      {
        DEFAULT_PATH = FileSpec.catfile(new String[]{rootDir, UplinkPath.AGENT_CONFIG_PATH});
        USER_OVERRIDE_PATH = FileSpec.catfile(new String[]{rootDir, UplinkPath.CONFIG_PATH});
      }
    }
  }

  private AgentConfig()
      throws IOException

  {
    super(FILENAME, DEFAULT_PATH, USER_OVERRIDE_PATH, OVERRIDE_PROPERTY);
  }

  /**
   * Builds the configuration on first call; an IOException, such as a missing base file, becomes
   * an IllegalStateException naming the file.
   */
  public static Config getInstance()

  {
    if (m_instance == null)
    {
      synchronized (AgentConfig.class)
      {
        if (m_instance == null)
        {
          try
          { m_instance = new AgentConfig(); } catch (IOException e)
          {
            throw new IllegalStateException("Unable to load config properties (" + FILENAME + ") " + e.getMessage());
          }
        }
      }
    }

    return m_instance;
  }

  public static String getAgentSeed()

  {
    return m_agentSeed;
  }

  public static void setAgentSeed(String seed)

  {
    m_agentSeed = seed;
  }

  public static String getRootStateDir()

  {
    // Caches only a non-null result; when neither EMSTATE nor CCR_CONFIG_HOME is set, null is
    // returned and the properties are read again on the next call.
    if (m_rootStateDir != null)
    {
      return m_rootStateDir;
    }

    if (UplinkPath.gridAgentMode())
    {
      //Use the EMSTATE variable
      String strEmState = System.getProperty("EMSTATE");
      if (strEmState != null)
      {
        m_rootStateDir = strEmState;
        return m_rootStateDir;
      }
    }

    m_rootStateDir = System.getProperty("CCR_CONFIG_HOME");

    return m_rootStateDir;
  }

  public static String getCCRRootConfigDir()

  {
    if (m_rootConfigDir != null)
    {
      return m_rootConfigDir;
    }

    if (UplinkPath.gridAgentMode())
    {
      //Use the EMSTATE variable
      String strEmState = System.getProperty("EMSTATE");
      if (strEmState != null)
      {
        m_rootConfigDir = strEmState;
        return m_rootConfigDir;
      }
    }

    // Outside grid agent mode, or without EMSTATE, the directory is LIVE_LINK_PATH under
    // ORACLE_HOME.
    m_rootConfigDir = FileSpec.catfile(new String[]{System.getProperty("ORACLE_HOME"), UplinkPath.LIVE_LINK_PATH});

    return m_rootConfigDir;
  }

  public static void main(String args[])

  {
    Config config = AgentConfig.getInstance();
    Properties props = config.getProperties();
    Enumeration enumeration = props.propertyNames();

    while (enumeration.hasMoreElements())
    {
      String prop = (String) enumeration.nextElement();
      // Prints each property as name=value using the trimmed value from getProperty.
      System.out.println(prop + "=" + config.getProperty(prop));
    }
  }

}
