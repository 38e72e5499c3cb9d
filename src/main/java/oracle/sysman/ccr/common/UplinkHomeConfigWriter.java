package oracle.sysman.ccr.common;

import java.util.Properties;

import oracle.sysman.ccr.util.FileSpec;

/**
 * Writer for collector.properties. It keeps a separate set holding only the values that are
 * written back under CCR_CONFIG_HOME/config.
 */
public class UplinkHomeConfigWriter extends ConfigWriter
{

    // The per instance property set
    private Properties m_homeUserProps = null;

    // The ConfigWriter instance
    private static ConfigWriter m_instance = null;

    /**
     *  The private constructor. This class is a Singleton. The singleton is
     *  is obtained via getInstance().
     */
    private UplinkHomeConfigWriter() throws FileReadException
    {
        // The reader singleton is built first, so a failure to load it surfaces as
        // IllegalStateException before this class reads any file.
        super(UplinkHomeConfig.getInstance());
        String hostConfigPath = FileSpec.catfile(new String[] {System.getProperty("CCR_CONFIG_HOME"), "config"});
        // Uses the same directory and file name as persistProperties, so what is loaded here is
        // what gets written back.
        m_homeUserProps = loadProperties(hostConfigPath, "collector.properties");
    }

    /**
     * Returns an instance of the class.
     *
     *  @return                The class instance.
     */
    public static ConfigWriter getInstance() throws FileReadException
    {
        // Double checked locking - No synchronization on instance read!
        if (m_instance == null)
        {
            // The lock is the UplinkSystemConfig Class object, the same one
            // UplinkSystemConfigWriter locks on.
            synchronized (UplinkSystemConfig.class)
            {
                if (m_instance == null)
                {
                    m_instance = new UplinkHomeConfigWriter();
                }
            }
        }
        return m_instance;
    }

    /**
     *  Writes the instance properties back to collector.properties in the
     *  config directory under CCR_CONFIG_HOME.
     *
     *  @throws FileWriteException
     */
    public void persistProperties() throws FileWriteException
    {
        String hostConfigPath = FileSpec.catfile(new String[] {System.getProperty("CCR_CONFIG_HOME"), "config"});
        persistProperties(hostConfigPath, "collector.properties", m_homeUserProps);
    }

    /**
     * Sets the property to be removed.  You can remove the property from the
     * current instance of the properties singleton loaded into memory.  If
     * you want to persist this change on disk, you can write the current
     * instance of the Properties singleton to disk.
     *
     *  @param  key The property to be removed.
     */
    public void removeProperty(String key)
    {
        super.remove(key, false);
        // Removing the key from the on-disk set as well means the next persistProperties call
        // writes the file without it.
        m_homeUserProps.remove(key);
    }

    
    public void setProperty(String propName, String propValue)
    {
        // Only values the base class reports as kept on disk enter the persisted set. Any other
        // value lives in memory only.
        boolean keepOnDisk = setProperty(propName, propValue, false);
        if (keepOnDisk) 
        {
            m_homeUserProps.setProperty(propName, propValue);
        }
    }

}
