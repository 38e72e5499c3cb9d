/*
 * Wraps a log4j 1.2 logger and resolves message ids through MessageBundle before logging. info,
 * warn and error take an id and optional arguments and log the text found in the collector's
 * bundles, while debug logs its string unchanged. init configures log4j from whatever log4j.* keys
 * the given settings hold.
 */
package oracle.sysman.ccr.common.logging;

import java.util.Enumeration;
import java.util.Properties;

import oracle.sysman.ccr.common.MessageBundle;

import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;

/**
 * The collector's logger over log4j 1.2. Messages are logged by id: the text of the id, from the
 * collector's message bundles, is filled in with the arguments.
 */
public class Logger
{
  public static final Level DEBUG = Level.DEBUG;
  public static final Level INFO = Level.INFO;
  public static final Level WARN = Level.WARN;
  public static final Level ERROR = Level.ERROR;

  private org.apache.log4j.Logger m_logger = null;

  private Logger(org.apache.log4j.Logger logger)
  {
    m_logger = logger;
  }

  /**
   * Configures log4j from the log4j.* settings among the given properties.
   */
  public static void init(Properties props)
  {
    Properties log4jProps = new Properties();
    Enumeration names = props.propertyNames();
    while (names.hasMoreElements())
    {
      String name = (String) names.nextElement();
      if (name.startsWith("log4j."))
      {
        log4jProps.setProperty(name, props.getProperty(name));
      }
    }
    // Only log4j.* keys reach log4j, so the collector's other settings in the same Properties are
    // not passed on.
    PropertyConfigurator.configure(log4jProps);
  }

  public static Logger getRootLogger()
  {
    return new Logger(org.apache.log4j.Logger.getRootLogger());
  }

  public static Logger getInstance(Class cls)
  {
    // Each call builds a new wrapper; log4j returns the same underlying logger for the same class.
    return new Logger(org.apache.log4j.Logger.getLogger(cls));
  }

  public boolean isEnabledFor(Level level)
  {
    return m_logger.isEnabledFor(level);
  }

  public boolean isDebugEnabled()
  {
    return m_logger.isDebugEnabled();
  }

  public void debug(String strMessage)
  {
    m_logger.debug(strMessage);
  }

  public void info(String strId)
  {
    info(strId, null);
  }

  public void info(String strId, Object[] args)
  {
    m_logger.info(getText(strId, args));
  }

  public void warn(String strId, Object[] args)
  {
    m_logger.warn(getText(strId, args));
  }

  public void error(String strId, Object[] args)
  {
    m_logger.error(getText(strId, args));
  }

  public void error(String strId, Object[] args, Throwable t)
  {
    m_logger.error(getText(strId, args), t);
  }

  public void error(Throwable t)
  {
    // Logs the throwable's own message, possibly null, with its stack trace; no id lookup happens
    // here.
    m_logger.error(t.getMessage(), t);
  }

  private static String getText(String strId, Object[] args)
  {
    String strText = MessageBundle.findMessage(strId, args);
    // For an id that no bundle holds, findMessage gives null and the bare id is logged with the
    // arguments unused, e.g. an unknown X logs as X.
    return (strText == null) ? strId : strText;
  }
}
