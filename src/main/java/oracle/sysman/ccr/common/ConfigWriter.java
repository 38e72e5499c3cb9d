/*
 * Base for writers that change a Config's settings and save sets of them as properties files.
 * setProperty and remove raise one shared flag only on a real change. persistProperties writes
 * only while the flag is set and clears it after a successful write. Because one flag covers every
 * file, once one write succeeds the other files are written only after a new change or
 * setSettingsChanged(true).
 */
package oracle.sysman.ccr.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import oracle.sysman.ccr.util.FileSpec;

/**
 * Changes the settings of a Config in memory and writes the changed sets of values back to their
 * files. A flag records whether anything changed since the last write.
 */
public abstract class ConfigWriter
{
  private Config m_config = null;

  private boolean m_bSettingsChanged = false;

  protected ConfigWriter(Config config)
  {
    m_config = config;
  }

  /**
   * The settings of dir/file; a null dir or a missing file gives an empty set.
   */
  protected Properties loadProperties(String strDir, String strFilename) throws FileReadException
  {
    Properties props = new Properties();
    if (strDir == null)
    {
      return props;
    }
    File file = new File(FileSpec.catfile(new String[]{strDir, strFilename}));
    // A missing file is not an error; only an existing file that cannot be read throws
    // FileReadException.
    if (!file.exists())
    {
      return props;
    }
    try
    {
      FileInputStream stream = new FileInputStream(file);
      try
      {
        props.load(stream);
      }
      finally
      {
        stream.close();
      }
    }
    catch (IOException e)
    {
      throw new FileReadException("Cannot read Property file: " + file.getPath(), e);
    }
    return props;
  }

  /**
   * Writes props to dir/file when the settings have changed, then clears the flag.
   */
  protected void persistProperties(String strDir, String strFilename, Properties props) throws FileWriteException
  {
    if (!m_bSettingsChanged || strDir == null)
    {
      return;
    }
    File file = new File(FileSpec.catfile(new String[]{strDir, strFilename}));
    try
    {
      file.getParentFile().mkdirs();
      FileOutputStream stream = new FileOutputStream(file);
      try
      {
        // With a null comment, store writes only its timestamp comment line before the entries.
        props.store(stream, null);
      }
      finally
      {
        stream.close();
      }
    }
    catch (IOException e)
    {
      throw new FileWriteException("Cannot write Property file: " + file.getPath(), e);
    }
    // Reached only after a successful write; on FileWriteException the flag stays set, so a later
    // call writes again.
    m_bSettingsChanged = false;
  }

  /**
   * Sets the value in the Config; answers whether it is new or changed, which also sets the flag.
   */
  public boolean setProperty(String strName, String strValue, boolean sysProp)
  {
    String strOld = m_config.getProperty(strName);
    m_config.setProperty(strName, strValue, sysProp);
    // A first value, or one that differs, counts as a change: setting "a" over "a" returns false
    // and leaves the flag as it was.
    boolean bChanged = (strOld == null) || !strOld.equals(strValue);
    if (bChanged)
    {
      m_bSettingsChanged = true;
    }
    return bChanged;
  }

  /**
   * Removes the value from the Config; a value that was there sets the flag.
   */
  public void remove(String strKey, boolean fromSys)
  {
    // Only a non-null previous value returned by removeProperty counts as a change, so removing an
    // absent key leaves the flag alone.
    if (m_config.removeProperty(strKey, fromSys) != null)
    {
      m_bSettingsChanged = true;
    }
  }

  public boolean getSettingsChanged()
  {
    return m_bSettingsChanged;
  }

  public void setSettingsChanged(boolean bChanged)
  {
    m_bSettingsChanged = bChanged;
  }
}
