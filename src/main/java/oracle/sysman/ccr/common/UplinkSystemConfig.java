package oracle.sysman.ccr.common;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

/**
 *  System configuration class primary for Uplink.
 *  This class is a singleton class that caches a reference
 *  to the properties instance such that it does not have to
 *  be loaded by each caller.
 */
public class UplinkSystemConfig extends Config
{

    /**
     * Name of the system property that Config receives as the override source for ccr.properties.
     * It is distinct from CCR_CONFIG for collector.properties.
     */
    private static final String OVERRIDE_PROPERTY = "CCR_SYSTEM_CONFIG";

    private static String DEFAULT_PATH = null;

    static String USER_OVERRIDE_PATH = null;
    static String HOST_OVERRIDE_PATH = null;
    static String HOST_DEF_PATH = null;

    static {
        // Same path layout as UplinkHomeConfig. The fallback is "config", and the override and
        // host paths stay null without a non-blank root dir.
        DEFAULT_PATH = "config";
        String rootDir = AgentConfig.getCCRRootConfigDir();
        if (rootDir != null) {
            rootDir = rootDir.trim();
            if (rootDir.length() != 0) {
                DEFAULT_PATH = FileSpec.catfile(new String[] {rootDir, UplinkPath.DEFAULT_CONFIG_PATH});
                USER_OVERRIDE_PATH = FileSpec.catfile(new String[] {rootDir, UplinkPath.CONFIG_PATH});
                HOST_DEF_PATH = FileSpec.catfile(new String[] {System.getProperty("CCR_CONFIG_HOME"), UplinkPath.DEFAULT_CONFIG_PATH});
                HOST_OVERRIDE_PATH = FileSpec.catfile(new String[] {System.getProperty("CCR_CONFIG_HOME"), UplinkPath.CONFIG_PATH});
            }
        }
    }
    
    // The singleton instance
    private static Config m_instance = null;

    /**
     * UplinkSystemConfigWriter loads this file name from both USER_OVERRIDE_PATH and
     * HOST_OVERRIDE_PATH.
     */
    static final String FILENAME = "ccr.properties";

    
    public static final String LIVELINK_ENDPOINT_PROP = "ccr.endpoint";
    public static final String LIVELINK_CERTIFICATE_FILE_PROP = "certificate_file";
    
    public static final String LIVELINK_SUPPORTID_PROP = "ccr.support_id";
    public static final String LIVELINK_METALINKID_PROP = "ccr.metalink_id";
    public static final String LIVELINK_COUNTRYCODE_PROP = "ccr.country_code";
    
    public static final String HOSTNAME_PROP = "oracle.sysman.ccr.hostname";
    public static final String PLATFORM_PROP = "os.name";
    public static final String LD_SHLIB_PROP = "SHLIB_VAR";

    // The properties describing the proxy server. 
    public static final String PROXY_USER = "http.proxyUser";
    public static final String PROXY_PASSWORD = "http.proxyPassword";
    public static final String PROXY_HOST = "http.proxyHost";
    public static final String PROXY_PORT = "http.proxyPort";
    /**
     * Random seed stored next to the encrypted proxy password. Decrypting the stored password
     * needs this exact seed.
     */
    public static final String CCR_PROXY_PSWD_SEED = "ccr.proxypswd.seed";
    /**
     * The value "true" marks PROXY_PASSWORD as stored encrypted. A missing entry is read as
     * "false", meaning clear text.
     */
    public static final String PROXY_PSWD_ENCRYPTED = "ccr.proxyPaswdEncrypted";

    /**
     *  The private constructor. This class is a Singleton. The singleton is
     *  is obtained via getInstance().
     */
    private UplinkSystemConfig()  throws IOException {
        // The trailing true is the only difference from UplinkHomeConfig's call to the base
        // constructor.
        super(FILENAME, DEFAULT_PATH, USER_OVERRIDE_PATH, OVERRIDE_PROPERTY, HOST_DEF_PATH, HOST_OVERRIDE_PATH, true);
    }

    /** 
     * Returns an instance of the class.
     *  @return             The class instance.
     */
    public static Config getInstance() {
        
        // Double checked locking - No synchronization on instance read!
        if (m_instance == null) {
            // Double-checked creation under this class's Class object, so only one instance
            // is built.
            synchronized (UplinkSystemConfig.class) {
                if (m_instance == null) {
                    try
                    {
                        m_instance = new UplinkSystemConfig();
                    }
                    catch (IOException e)
                    {
                        // Load failures become unchecked and leave m_instance null, so a later
                        // call retries.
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
        Config config = UplinkSystemConfig.getInstance();
        Properties props = config.getProperties();
        Enumeration enumeration = props.propertyNames();
        while (enumeration.hasMoreElements()) {
            String prop = (String) enumeration.nextElement();
            System.out.println(prop + "=" + config.getProperty(prop));
        }
    }

}
