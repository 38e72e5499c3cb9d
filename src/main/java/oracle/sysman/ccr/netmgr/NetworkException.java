/*
 * Checked failure for problems reaching or exchanging with the receiving server, with an optional
 * cause; SSL setup failures extend it.
 */
package oracle.sysman.ccr.netmgr;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * A failure to reach or exchange with the receiving server.
 */
public class NetworkException extends CCRException
{
  public NetworkException(String strMessage)
  {
    super(strMessage);
  }

  public NetworkException(String strMessage, Throwable cause)
  {
    super(strMessage, cause);
  }
}
