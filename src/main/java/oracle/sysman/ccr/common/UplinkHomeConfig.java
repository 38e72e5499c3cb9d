package oracle.sysman.ccr.common;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

/**
 *  Instance configuration class for Uplink.
 *  This class is a singleton class that caches a reference to
 *  the properties instance such that it does not have to be
 *  loaded by each caller. It provides the same Config methods
 *  used to get and set properties, but is initialized differently
 *  (i.e. loaded from a different list of specified paths).
 */

public class UplinkHomeConfig extends Config
{

    /**
     * Name of the system property that Config receives as the override source for
     * collector.properties. UplinkSystemConfig uses CCR_SYSTEM_CONFIG for its own file.
     */
    private static final String OVERRIDE_PROPERTY = "CCR_CONFIG";
    private static String DEFAULT_PATH = null;

    // The singleton instance
    private static volatile Config m_instance = null;

    static String USER_OVERRIDE_PATH = null;
    static String HOST_OVERRIDE_PATH = null;
    static String HOST_DEF_PATH = null;

    static {
        // "config" is the fallback when no CCR root config directory is known. In that case the
        // three override and host paths stay null.
        DEFAULT_PATH = "config";
        String rootDir = AgentConfig.getCCRRootConfigDir();
        if (rootDir != null) {
            rootDir = rootDir.trim();
            if (rootDir.length() != 0) {
                // Only a non-blank root dir sets up the layered paths. The default and user
                // override paths go under the root, and the host default and host override paths
                // go under the CCR_CONFIG_HOME system property.
                DEFAULT_PATH = FileSpec.catfile(new String[] {rootDir, UplinkPath.DEFAULT_CONFIG_PATH});
                USER_OVERRIDE_PATH = FileSpec.catfile(new String[] {rootDir, UplinkPath.CONFIG_PATH});
                HOST_DEF_PATH = FileSpec.catfile(new String[] {System.getProperty("CCR_CONFIG_HOME"), UplinkPath.DEFAULT_CONFIG_PATH});
                HOST_OVERRIDE_PATH = FileSpec.catfile(new String[] {System.getProperty("CCR_CONFIG_HOME"), UplinkPath.CONFIG_PATH});
            }
        }
        
    }
    
    // The properties filename
    static final String FILENAME = "collector.properties";

    // Override properties for use with other classes
    public static final String ORACLE_HOME_PROP = "ORACLE_HOME";
    public static final String ORACLE_CONFIG_HOME_PROP = "ORACLE_CONFIG_HOME";
    public static final String CCR_CONFIG_HOME_PROP = "CCR_CONFIG_HOME";
    public static final String PERLBIN_PROP = "perlBin";
    public static final String SCRIPTSDIR_PROP = "scriptsDir";
    public static final String GENTEMPLATE_PROP = "generateTemplate";
    public static final String AUTOUPDATE_ENABLED = "ccr.autoupdate";
    public static final String DEV_FAIL_ON_1ST_ERROR = "ccr.fail_on_error";
    public static final String CONNECTION_TIMEOUT_PROP = "ccr.netmgr.timeout.connect";
    public static final String READ_TIMEOUT_PROP = "ccr.netmgr.timeout.read";
    public static final String REGISTER_TIMEOUT_PROP = "ccr.netmgr.timeout.register";
    public static final String PROCESS_TIMEOUT_PROP = "ccr.process.timeout";
    public static final String AGREEMENT_SIGNER_PROP = "ccr.agreement_signer";
    public static final String COLLECTOR_LOG_FILE = "log4j.appender.Rolling.File";
    public static final String LIVELINK_DISCONNECTED_PROP = "ccr.disconnected";
    public static final String DOWNLOAD_DESTINATION = "ccr.download_dest";


    /**
     *  The private constructor. This class is a Singleton. The singleton is
     *  is obtained via getInstance().
     */
    private UplinkHomeConfig() throws IOException {
        // The base class receives six paths in this order. UplinkSystemConfig passes the same set
        // plus a trailing true flag.
        super (FILENAME, DEFAULT_PATH, USER_OVERRIDE_PATH, OVERRIDE_PROPERTY, HOST_DEF_PATH, HOST_OVERRIDE_PATH);
        
        // Note: when running in GridAgent mode, a non-empty perlBin system property
        //  overrides the perlBin value from the collector.properties file.
        if (UplinkPath.gridAgentMode()) {
            String perlBin = System.getProperty("perlBin");
            if ((perlBin != null) && (perlBin.length() > 0)) {
                // This runs after super(), so the system property wins over any perlBin value
                // loaded from the files. It is applied only when the value is non-null and
                // non-empty.
                setProperty(PERLBIN_PROP, perlBin, false);
            }
        }
    }

    /**
     * Returns an instance of the class.
     *
     *  @return                The class instance.
     */
    public static Config getInstance() {
        
        // Double checked locking - No synchronization on instance read!
        if (m_instance == null) {
            // Locks on this class's Class object. The inner
            // null check stops two threads that both saw null from building two instances.
            synchronized (UplinkHomeConfig.class) {
                if (m_instance == null) {
                    try
                    {
                        m_instance = new UplinkHomeConfig();
                    }
                    catch (IOException e)
                    {
                        // The IOException is rethrown unchecked, so callers need no throws clause.
                        // m_instance stays null, so a later call tries the load again.
                        throw new IllegalStateException("Unable to load config properties (" + FILENAME + ") " + e.getMessage());
                    }
                }
            }
        }
        return m_instance;
    }

    /**
     *  Use this method for debug only!
     */
    public static void main(String[] args) {
        // Prints every property as name=value. Values are read through getProperty rather than
        // straight from the Properties set.
        Config config = UplinkHomeConfig.getInstance();
        Properties props = config.getProperties();
        Enumeration enumeration = props.propertyNames();
        while (enumeration.hasMoreElements()) {
            String prop = (String) enumeration.nextElement();
            System.out.println(prop + "=" + config.getProperty(prop));
        }
    }

}
