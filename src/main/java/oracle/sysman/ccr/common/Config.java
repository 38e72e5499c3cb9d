/*
 * Loads a properties file and layers overrides on it in a fixed order: the base file from a
 * default directory or one named by a system property, then optional user, host default and host
 * specific files, then selected system properties. After layering, each ${name} inside a value is
 * replaced by the matching system property, and the result can optionally be copied into the
 * system properties. Missing optional files are skipped, unreadable ones throw RuntimeException,
 * and a missing base file makes the constructor throw. Accessors return trimmed values and typed
 * conversions with defaults.
 */
package oracle.sysman.ccr.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import oracle.sysman.ccr.util.FileSpec;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public abstract class Config

{

  static final String CCR_PROP_PREFIX = "oracle.sysman.ccr";

  private static MessageBundle s_bundle = MessageBundle.getInstance("oracle.sysman.ccr.common.Common");

  /**
   * Matches ${name} with the name captured in group 1; compiled once in the static block and
   * shared by all instances.
   */
  private static final String SYSPROP_PATTERN = "\\$\\{([^}]+)\\}";

  private static RE s_patternProperties = null;

  /**
   * Live configuration; replaced by the substituted copy at the end of loading.
   */
  private Properties m_props = null;

  private String m_strPropFilename = null;

  static
  {
    try
    { s_patternProperties = new RE(SYSPROP_PATTERN); } catch (RESyntaxException e)
    {
      throw new RuntimeException(s_bundle.getMessage(CommonMsgID.INVALID_PATTERN, false, new String[]{SYSPROP_PATTERN}));
    }
  }

  protected Config(String strFilename, String strDefaultPath, String strUserOverridePath, String strPropertyOverride)
      throws IOException

  {
    this(strFilename, strDefaultPath, strUserOverridePath, strPropertyOverride, null, null, false);
  }

  protected Config(String strFilename, String strDefaultPath, String strUserOverridePath, String strPropertyOverride,
                   String strHostDefPath, String strHostOverridePath)
      throws IOException

  {
    this(strFilename, strDefaultPath, strUserOverridePath, strPropertyOverride, strHostDefPath, strHostOverridePath,
        false);
  }

  protected Config(String strFilename, String strDefaultPath, String strUserOverridePath, String strPropertyOverride,
                   String strHostDefPath, String strHostOverridePath, boolean bOverrideSystemProps)
      throws IOException

  {
    loadConfig(strFilename, strDefaultPath, strUserOverridePath, strPropertyOverride, strHostDefPath, strHostOverridePath,
        bOverrideSystemProps);
  }

  /**
   * Prefixes $, { and } with a backslash so a matched expression can be compiled as a literal
   * pattern, e.g. "${HOME}" becomes "\$\{HOME\}"; other characters pass through unchanged.
   */
  private String escapeString(String str)

  {
    StringBuffer retString = new StringBuffer();

    for (int i = 0; i < str.length(); i++)
    {
      switch (str.charAt(i))
      {
        case '$':
        case '{':
        case '}':
          retString.append("\\");
          retString.append(str.charAt(i));
          break;
        default:
          retString.append(str.charAt(i));
          break;
      }
    }
    return retString.toString();
  }

  public String getConfigFilename()

  {
    return m_strPropFilename;
  }

  @SuppressWarnings("unchecked")
  public Properties getProperties()

  {
    // A new Properties filled with each name and value, so changes made by the caller do not reach
    // this configuration.
    Properties ret = new Properties();

    Enumeration enumProperties = m_props.propertyNames();

    while (enumProperties.hasMoreElements())
    {
      String strName = (String) enumProperties.nextElement();
      String strValue = m_props.getProperty(strName);
      ret.setProperty(strName, strValue);
    }

    return ret;
  }

  public String getProperty(String strProperty)

  {
    String value = m_props.getProperty(strProperty);
    // Trims surrounding whitespace; null means the key is not set.
    return (value == null ? value : value.trim());
  }

  public int getProperty(String strProperty, int nDefault)

  {
    // A missing or non-numeric value yields nDefault, e.g. " 42 " gives 42 and "4x" gives the
    // default.
    String strResult = getProperty(strProperty);
    if (strResult == null)
    {
      return nDefault;
    }
    int value;
    try
    {
      value = Integer.valueOf(strResult.trim());
    }
    catch (NumberFormatException e)
    {
      value = nDefault;
    }
    return value;
  }

  public String getProperty(String strProperty, String strDefault)

  {
    String value = getProperty(strProperty);
    if (value == null)
    {
      return strDefault;
    }
    return value;
  }

  public boolean getProperty(String strProperty, boolean bDefault)

  {
    // Only a missing key yields bDefault; any present value other than "true" in any letter case,
    // such as "yes", gives false.
    String value = getProperty(strProperty);
    if (value == null)
    {
      return bDefault;
    }
    return Boolean.valueOf(value.trim());
  }

  @SuppressWarnings("unchecked")
  private Properties instantiateSystemPropertyValues()

  {
    //Check for any ${SYSTEM_PROPERTY_NAME}
    //If any found, replace with the value of System.getProperty(#SYSTEM_PROPERTY_NAME#);
    Properties props = new Properties();

    // Each value gets its ${name} expressions replaced by system property values; names with no
    // system property stay as written.
    Enumeration enumNames = m_props.propertyNames();
    while (enumNames.hasMoreElements())
    {
      String propName = (String) enumNames.nextElement();
      String value = m_props.getProperty(propName);

      synchronized (s_patternProperties) // the shared regexp keeps match state
      {
        int nStartParseLoc = 0;
        // Example: "${HOME}/logs" with HOME set to "/u" matches at 0 with group 0 "${HOME}" and
        // group 1 "HOME"; after substitution the value is "/u/logs" and the search resumes at 0 +
        // 2 = 2, past the inserted text, so text brought in by a system property is not expanded
        // again.
        while (s_patternProperties.match(value, nStartParseLoc))
        {
          String propertyExpression = s_patternProperties.getParen(0);
          String propertyName = s_patternProperties.getParen(1);
          String sysPropValue = System.getProperty(propertyName);

          if (sysPropValue != null)
          {
            RE subExpression = null;
            try
            {
              String escapedExpression = escapeString(propertyExpression);
              // The placeholder is compiled as its own escaped pattern so subst replaces that
              // literal text rather than any ${...} expression.
              subExpression = new RE(escapedExpression);
              value = subExpression.subst(value, sysPropValue);
            }
            catch (RESyntaxException e)
            {
              throw new RuntimeException(s_bundle.getMessage(CommonMsgID.SUBSTRING_SUBST_ERR, false,
                                                             new String[]{propertyExpression, propName}));
            }
            // continue parsing after the substituted value
            nStartParseLoc = s_patternProperties.getParenStart(0) + sysPropValue.length();
            continue;
          }
          // unknown system property: leave the expression in place and skip it
          nStartParseLoc = s_patternProperties.getParenEnd(0);
        }
      }

      props.setProperty(propName, value);
    }
    return props;
  }

  private void loadConfig(String strFilename, String strConfigPath, String strUserOverridePath,
                          String strConfigPathOverride, String strHostDefPath, String strHostOverridePath)
      throws IOException

  {
    // This form never copies the result into the system properties.
    loadConfig(strFilename, strConfigPath, strUserOverridePath, strConfigPathOverride, strHostDefPath, strHostOverridePath, false);
  }

  private void loadConfig(String strFilename, String strConfigPath, String strUserOverridePath,
                          String strConfigPathOverride, String strHostDefPath, String strHostOverridePath,
                          boolean bLoadIntoSystemProps)
      throws IOException

  {
    // load the default properties
        /*
         * read the system property named by strConfigPathOverride, if it is set
         * then use that as the config path.
         * otherwise use the default config path.
         */
    String config = null;
    if (strConfigPathOverride != null)
    {
      // When the named system property is set, its value replaces the default directory for the
      // base file.
      config = System.getProperty(strConfigPathOverride);
    }

    String configPath;
    if (config != null)
    {
      configPath = config;
    }
    else
    {
      configPath = strConfigPath;
    }
    m_strPropFilename = FileSpec.catfile(new String[]{configPath, strFilename});
    // The base file is mandatory: loadProperties throws FileNotFoundException when it is absent,
    // and that propagates out of the constructor.
    m_props = loadProperties(m_strPropFilename);

    // If there are any user override properties, load them too
    if (strUserOverridePath != null)
    {
      // Later layers win because each file is applied unfiltered in turn: user, then host default,
      // then host specific.
      String strUserConfig = FileSpec.catfile(new String[]{strUserOverridePath, strFilename});
      try
      {
        Properties userProperties = loadProperties(strUserConfig);
        // override the default properties with user override properties
        overrideProperties(userProperties, false);
      }
      catch (FileNotFoundException e)
      {
        // do not care if user-override config file is present or not
      }
      catch (IOException e)
      {
        throw new RuntimeException(
            "Unable to load user configuration properties (" + strUserConfig + ")\n" + e.toString());
      }
    }

    // Override with host default config
    if (strHostDefPath != null)
    {
      String strHostDefConfig = FileSpec.catfile(new String[]{strHostDefPath, strFilename});
      try
      {
        Properties hostDefProperties = loadProperties(strHostDefConfig);
        // override the properties with host default properties
        overrideProperties(hostDefProperties, false);
      }
      catch (FileNotFoundException e)
      {
        // do not care if host default config file is present or not
      }
      catch (IOException e)
      {
        throw new RuntimeException(
            "Unable to load configuration properties (" + strHostDefConfig + ")\n" + e.toString());
      }
    }

    // Override with host specific config
    if (strHostOverridePath != null)
    {
      String strHostConfig = FileSpec.catfile(new String[]{strHostOverridePath, strFilename});
      try
      {
        Properties hostProperties = loadProperties(strHostConfig);
        // override the default properties with host override properties
        overrideProperties(hostProperties, false);
      }
      catch (FileNotFoundException e)
      {
        // do not care if host config file is present or not
      }
      catch (IOException e)
      {
        throw new RuntimeException(
            "Unable to load user configuration properties (" + strHostConfig + ")\n" + e.toString());
      }
    }

    //Override with only those settings existing in the system properties
    overrideProperties(System.getProperties(), true);

    //Check for any ${SYSTEM_PROPERTY_NAME}
    //If any found, replace with the value of System.getProperty(#SYSTEM_PROPERTY_NAME#);
    m_props = instantiateSystemPropertyValues();

    // Copying happens after substitution, so system properties receive expanded values; the system
    // property layer runs before substitution, so a value passed that way may itself contain
    // ${name}.
    if (bLoadIntoSystemProps)
    {
      Enumeration enumConfigProps = m_props.propertyNames();
      while (enumConfigProps.hasMoreElements())
      {
        String strProperty = (String) enumConfigProps.nextElement();
        System.setProperty(strProperty, m_props.getProperty(strProperty));
      }
    }
  }

  /**
   * Throws FileNotFoundException for a missing file so callers can skip optional layers, and turns
   * other read errors into an IOException naming the path; Properties.load reads the stream as ISO
   * 8859-1.
   */
  @SuppressWarnings("unchecked")
  protected Properties loadProperties(String path)
      throws FileNotFoundException, IOException

  {
    Properties prop = new Properties();
    File file = new File(path);
    FileInputStream stream = null;
    try
    {
      if (!(file.exists()))
      {
        throw new FileNotFoundException("Cannot find Property file: " + file.getPath());
      }
      stream = new FileInputStream(file);
      prop.load(stream);
    }
    catch (FileNotFoundException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      throw new IOException("Cannot read Property file: " + file.getPath());
    }
    finally
    {
      // The stream is closed whenever it was opened; a failure while closing is ignored.
      try
      {
        if (stream != null)
        {
          stream.close();
        }
      }
      catch (IOException e)
      {
      }
    }
    return prop;
  }

  /**
   * With bApplyFilter false each key is copied over; with it true only keys already in the
   * configuration or starting with CCR_PROP_PREFIX are taken, so an unrelated system property such
   * as java.version is ignored.
   */
  @SuppressWarnings("unchecked")
  private void overrideProperties(Properties props, boolean bApplyFilter)

  {
    // Does nothing before the base file has been loaded.
    if (m_props == null)
    {
      return;
    }

    Enumeration enumeration = props.propertyNames();

    while (enumeration.hasMoreElements())
    {
      String strPropName = (String) enumeration.nextElement();

      //If the property exists in the default configuration, or
      //we don't apply a filter - or if we apply a filter and it passes
      //the filter then override
      if (m_props.containsKey(strPropName) || !bApplyFilter ||
          (bApplyFilter && strPropName.startsWith(CCR_PROP_PREFIX)))
      {
        m_props.put(strPropName, props.getProperty(strPropName));
      }
    }
  }

  // removes the value from the properties and, if fromSys is set, from the system properties
  public String removeProperty(String key, boolean fromSys)

  {
    Properties sysprops = System.getProperties();
    if (fromSys)
      sysprops.remove(key);
    // Returns the removed value, or null when the key was not set in this configuration.
    return (String) m_props.remove(key);
  }

  /**
   * Copies each entry into the configuration, and into the system properties when sysProp is set;
   * does nothing while no file has been loaded.
   */
  @SuppressWarnings("unchecked")
  protected void setProperties(Properties props, boolean sysProp)

  {
    if (m_props == null)
    {
      return;
    }

    Enumeration enumeration = props.propertyNames();

    while (enumeration.hasMoreElements())
    {
      String strPropName = (String) enumeration.nextElement();
      String value = props.getProperty(strPropName);
      m_props.put(strPropName, value);
      if (sysProp)
        System.setProperty(strPropName, value);
    }
  }

  /**
   * Changes only the in-memory configuration, plus the system property when sysProp is true;
   * nothing is written back to a file.
   */
  public void setProperty(String key, String value, boolean sysProp)

  {
    if (m_props == null)
    {
      return;
    }

    m_props.put(key, value);
    if (sysProp)
    {
      System.setProperty(key, value);
    }
  }

}
