/*
 * Returns the host name, preferring the system property when it is not blank, trimmed, over the
 * name the network layer reports for the local host. A failed lookup yields null rather than an
 * exception, so callers must allow for null.
 */
package oracle.sysman.ccr.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The name of this host: the oracle.sysman.ccr.hostname setting when given, else the machine's
 * own name; null when neither can be had.
 */
public class Hostname
{
  public static final String HOSTNAME_PROP = "oracle.sysman.ccr.hostname";

  public static String getHostname()
  {
    String strHost = System.getProperty(HOSTNAME_PROP);
    if (strHost != null && strHost.trim().length() > 0)
    {
      return strHost.trim();
    }
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException e)
    {
      return null;
    }
  }
}
