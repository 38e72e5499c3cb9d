/*
 * A CCRException subtype that carries a message together with the cause it wraps.
 */
package oracle.sysman.ccr.util;

import oracle.sysman.ccr.common.exception.CCRException;

public class TrustedKeystoreException extends CCRException
{
  public TrustedKeystoreException(String strMessage, Throwable cause)
  {
    super(strMessage, cause);
  }
}
