package oracle.sysman.ccr.common;

import java.security.SecureRandom;
import java.util.Properties;

import oracle.sysman.util.crypt.Crypt;

/**
 * Writer for ccr.properties at two levels, the system user override path and the host override
 * path. The proxy password is kept encrypted on disk and in clear text in memory.
 */
public class UplinkSystemConfigWriter extends ConfigWriter
{

    // The system user property set
    private Properties m_systemUserProps = null;
    
    // The instance user property set
    private Properties m_instanceUserProps = null;

    // The ConfigWriter instance
    private static volatile UplinkSystemConfigWriter m_instance = null;

    /**
     *  The private constructor. This class is a Singleton. The singleton is
     *  is obtained via getInstance().
     */
    private UplinkSystemConfigWriter() throws FileReadException, FileWriteException
    {
        super(UplinkSystemConfig.getInstance());
        m_systemUserProps = loadProperties(UplinkSystemConfig.USER_OVERRIDE_PATH, "ccr.properties");
        m_instanceUserProps = loadProperties(UplinkSystemConfig.HOST_OVERRIDE_PATH, "ccr.properties");
        // forceWrite is true here, so a clear-text password found at load is encrypted and written
        // back at once.
        processSensitiveProperties(true);
    }

    /**
     * Encrypts proxyPwd with a new seed, persists the chosen file, then puts the clear text back
     * in memory. Nothing happens unless forceWrite is set or settings have changed.
     */
    private void encryptSave(String proxyPwd, boolean forceWrite, boolean usingSystemProps) throws FileWriteException {
        Crypt crypt = new Crypt();
        Properties userProps = null;

        if (usingSystemProps) {
            userProps = m_systemUserProps;
        }
        else {
            userProps = m_instanceUserProps;
        }
        
        String encryptSeed = userProps.getProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED);
        String encproxyPwd = null;
        // At the very least we need to encode the password and store the proxy settings.
        if (forceWrite || getSettingsChanged())
        {
            SecureRandom rndm = new SecureRandom();
            // The seed is the decimal form of a random long's absolute value. For example,
            // nextLong() = -42 gives "42". Math.abs(Long.MIN_VALUE) stays negative, so the seed
            // may carry a '-'.
            encryptSeed = java.lang.Long.toString(Math.abs(rndm.nextLong()));
            encproxyPwd = crypt.encrypt(proxyPwd, encryptSeed);
            userProps.setProperty(UplinkSystemConfig.PROXY_PASSWORD, encproxyPwd);
            userProps.setProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED, String.valueOf(true));
            // The seed is written beside the password in the chosen set; setProperty also keeps it
            // in memory.
            userProps.setProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED, encryptSeed);
            setProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED,encryptSeed);
            setSettingsChanged(true);   // This is to ensure that it gets saved when persistProperties() is called.
            if (usingSystemProps) {
                persistProperties(UplinkSystemConfig.USER_OVERRIDE_PATH, "ccr.properties", m_systemUserProps);
            }
            else {
                persistProperties(UplinkSystemConfig.HOST_OVERRIDE_PATH, "ccr.properties", m_instanceUserProps);
            }
            // The file already holds the encrypted form. Restoring the clear text here, marked as
            // clear, lets callers read a usable password.
            userProps.setProperty(UplinkSystemConfig.PROXY_PASSWORD,proxyPwd);
            userProps.setProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED, String.valueOf(false));
            setProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED, String.valueOf(false));
        }
    }
    
    /**
     * Returns an instance of the class.
     *
     *  @return                The class instance.
     */
    public static ConfigWriter getInstance() throws FileReadException,
            FileWriteException
    {
        // Double checked locking - No synchronization on instance read!
        if (m_instance == null)
        {
            synchronized (UplinkSystemConfig.class)
            {
                if (m_instance == null)
                {
                    m_instance = new UplinkSystemConfigWriter();
                }
            }
        }

        return m_instance;
    }

    /**
     *  Writes the system and instance user properties back to their
     *  ccr.properties files.
     *
     *  @throws FileWriteException
     */
    public void persistProperties() throws FileWriteException
    {
        // forceWrite is false here, so a clear-text password is encrypted only if settings
        // changed.
        processSensitiveProperties(false);
        // The changed flag is captured before the first write and restored before the second, so
        // both files are written under the same state.
        boolean saveSettingsChanged = getSettingsChanged();
        persistProperties(UplinkSystemConfig.USER_OVERRIDE_PATH, "ccr.properties", m_systemUserProps);
        setSettingsChanged(saveSettingsChanged);
        persistProperties(UplinkSystemConfig.HOST_OVERRIDE_PATH, "ccr.properties", m_instanceUserProps);
    }

    /**
     * Encrypts and saves the proxy password if it is stored in clear text,
     * or decrypts it into memory if it is already encrypted.
     *
     * @param forceWrite
     *            true to encrypt and save the password even if the settings
     *            have not changed.
     * @throws FileWriteException
     */
    public void processSensitiveProperties(boolean forceWrite)
            throws FileWriteException
    {
        boolean usingSystemProps = false;
        String proxyPwd = null;
        // Handles the case where there is not an specific entry for a proxy password in the agent property file;
        // in that case the password may exist in the System scoped property file
       
        Properties userProps = null;
        
        // The instance file takes precedence. The system file is consulted only when the instance
        // file has no proxy password.
        proxyPwd = m_instanceUserProps.getProperty(UplinkSystemConfig.PROXY_PASSWORD);
        
        // when proxy password is null - we use the System scoped properties by default
        if (proxyPwd == null) {
            proxyPwd = m_systemUserProps.getProperty(UplinkSystemConfig.PROXY_PASSWORD);
            // case where proxy password should not be set 
            if (proxyPwd == null) {
                // With no password at either level, the seed and encrypted flag are dropped from
                // memory and from both on-disk sets.
                removeProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED);
                removeProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED);
                return ;
            }
            usingSystemProps = true;
            userProps = m_systemUserProps;
        }
        else {
            userProps = m_instanceUserProps;
        }
        
        // A missing flag defaults to "false" and is treated as clear text.
        String proxyPropsEncrypted = userProps.getProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED, "false");

        if (Boolean.valueOf(proxyPropsEncrypted).booleanValue() == false)
        {
            encryptSave(proxyPwd, forceWrite, usingSystemProps);
        } else // Already encrypted. Decrypt the password in memory.
        {
            Crypt crypt = new Crypt();
            // The seed is read from the same file that supplied the encrypted password.
            String encryptSeed = userProps.getProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED);
            proxyPwd = crypt.decrypt(proxyPwd, encryptSeed);
            setProperty(UplinkSystemConfig.PROXY_PASSWORD,proxyPwd);
            // The in-memory flag is set to false because memory now holds the clear text.
            setProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED, String.valueOf(false));
        }
        // Reset so that loading or decrypting does not itself count as a pending change.
        setSettingsChanged(false);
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
        // Removes the key from memory and from both on-disk sets, so either file drops it on the
        // next write.
        super.remove(key, true);
        m_systemUserProps.remove(key);
        m_instanceUserProps.remove(key);
    }

    public void setProperty(String propName, String propValue)
    {
        // Kept values go to the instance set only and are never added to the system set.
        boolean keepOnDisk = setProperty(propName, propValue, true);
        if (keepOnDisk) 
        {
            m_instanceUserProps.setProperty(propName, propValue);
        }
    }

}
