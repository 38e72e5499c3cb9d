/*
 * Reports the JVM's default time zone either as a region name found in a timezones.properties
 * mapping file or, when no mapping exists, as a signed "+HH:MM" offset string. The constructor
 * captures the default zone ID and its current offset in seconds once. Lookups read the mapping
 * file on first use and keep it for later calls. Every lookup writes its result into the shared
 * m_strSupportedRegion field, so the no-argument getSupportedRegion returns whatever the latest
 * lookup stored.
 */
package oracle.sysman.ccr.collector.timezone;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

public class Timezone

{
  /**
   * Lazily created shared instance handed out by getInstance.
   */
  private static Timezone s_instance = null;

  public static String FILENAME = "timezones.properties";

  private String m_strSupportedRegion = null;

  private Properties m_properties;

  private String m_strTZDefaultRegion = null;

  private TimeZone m_TZ = null;

  private static int NULL_OFFSET = -999;

  /**
   * Offset from UTC in seconds; starts at NULL_OFFSET and the constructor replaces it with the
   * current offset.
   */
  private int m_nOffset = NULL_OFFSET; //in sec

  private static Logger s_log = Logger.getInstance(Timezone.class);

  private static final MessageBundle s_msgBundle = MessageBundle.getInstance(
      "oracle.sysman.ccr.collector.timezone.Timezone");

  public Timezone()

  {
    m_TZ = TimeZone.getDefault();
    m_strTZDefaultRegion = m_TZ.getID();

    //there is 2nd version of getOffset() taking detailed args, and this version takes dst into account
    Calendar cal = Calendar.getInstance();
    // Offset for the current date and time of day in seconds, with daylight saving included,
    // unlike the raw offset.
    int millisOfDay = ((cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) * 60
      + cal.get(Calendar.SECOND)) * 1000 + cal.get(Calendar.MILLISECOND);
    // Calendar.getInstance uses the default zone, so these fields are local wall time and the
    // result includes any daylight saving in effect now; the milliseconds are divided by 1000,
    // e.g. a zone at UTC+05:30 gives 19800000 / 1000 = 19800.
    m_nOffset = m_TZ.getOffset(cal.get(Calendar.ERA), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
      cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), millisOfDay) / 1000;
  }

  /**
   * Formats a seconds offset as sign, two-digit hours, colon and two-digit minutes, dropping
   * leftover seconds; for example -19800 becomes 19800, then 330 minutes, 5 hours and 30 minutes,
   * giving "-05:30", while 0 gives "+00:00".
   */
  private String calculateOffsetRegion(int tzOffset)

  {
    boolean isNegative = (tzOffset < 0);
    int offsetMin = 0, offsetHr = 0;

    if (isNegative)
    {
      tzOffset = -tzOffset;
    }

    offsetMin = tzOffset / 60;
    offsetHr = offsetMin / 60;
    offsetMin %= 60;

    StringBuffer offsetFmt = new StringBuffer();
    if (isNegative)
    {
      offsetFmt.append("-");
    }
    else
    {
      offsetFmt.append("+");
    }

    // Only single-digit hours get a leading zero; larger values are written as is, so 43200 yields
    // "+12:00".
    if (offsetHr < 10)
    {
      offsetFmt.append("0");
    }
    offsetFmt.append(offsetHr).append(":");
    if (offsetMin < 10)
    {
      offsetFmt.append("0");
    }
    offsetFmt.append(offsetMin);
    return offsetFmt.toString();
  }

  /**
   * Stores the mapped name, or null when the key is absent or the file could not be read; the
   * field is cleared first so a failed lookup does not leave an earlier result behind.
   */
  public String findSupportedRegion(String inputRegion)

  {
    m_strSupportedRegion = null;

    // A failed load leaves m_properties null, so the next lookup tries to read the file again.
    if (m_properties == null)
    {
      m_properties = load();
    }

    if (m_properties != null)
    {
      m_strSupportedRegion = (String) m_properties.get(inputRegion);
    }

    return m_strSupportedRegion;
  }

  public static Timezone getInstance()

  {
    if (s_instance == null)
    {
      synchronized (Timezone.class)
      {
        // The second null check inside the lock stops two threads that both saw null from each
        // building an instance.
        if (s_instance == null)
        {
          s_instance = new Timezone();
        }
      }
    }

    return s_instance;
  }

  public int getOffset()

  {
    return m_nOffset;
  }

  public String getSupportedRegion()

  {
    // Resolves the default zone ID only while the field is null; once any lookup has filled it,
    // that value is returned unchanged.
    if (m_strSupportedRegion == null)
    {
      m_strSupportedRegion = getSupportedRegion(m_strTZDefaultRegion);

      if(s_log.isDebugEnabled())
      {
        s_log.debug("Supported TZ Region = " + m_strSupportedRegion + "\n");
      }
    }

    return m_strSupportedRegion;
  }

  public String getSupportedRegion(String inputRegion)

  {
    findSupportedRegion(inputRegion);
    // Falls back to the offset string taken at construction, so an unmapped region yields
    // something like "+01:00" rather than null; that offset belongs to this JVM's zone, not to
    // inputRegion.
    if (m_strSupportedRegion == null)
    {
      m_strSupportedRegion = calculateOffsetRegion(m_nOffset);
    }
    return m_strSupportedRegion;
  }

  public static String getTimezonesFilename()

  {
    // In OMS mode the file sits directly in the OMS config directory; otherwise it is under the
    // root config directory joined with the default config path.
    return UplinkPath.omsMode() ? FileSpec.catfile(new String[]{UplinkPath.omsConfigDir(), FILENAME})
        : FileSpec.catfile(new String[]{AgentConfig.getCCRRootConfigDir(), UplinkPath.DEFAULT_CONFIG_PATH, FILENAME});
  }

  /**
   * Returns null after logging when the file is missing or unreadable, which lookups treat as
   * having no mapping.
   */
  private Properties load()

  {
    Properties pTimezones = new Properties();
    String strTimezones = getTimezonesFilename();
    BufferedInputStream bis = null;

    try
    {
      File fileTimezones = new File(strTimezones);
      FileInputStream fis = new FileInputStream(fileTimezones);
      bis = new BufferedInputStream(fis);
      pTimezones.load(bis);
      bis.close();
    }
    catch (FileNotFoundException e)
    {
      s_log.error(TimezoneMsgID.TIMEZONE_DATA_FNF, new String[]{strTimezones}, e);
      pTimezones = null;
    }
    catch (IOException e)
    {
      s_log.error(TimezoneMsgID.TIMEZONE_READERR, new String[]{strTimezones}, e);
      pTimezones = null;
    }
    finally
    {
      if (bis != null)
      {
        try
        { bis.close(); } catch (IOException e)
        {
        }
      }
    }
    return pTimezones;
  }
}
