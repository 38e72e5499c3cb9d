/*
 * Network failure raised when the SSL environment cannot be prepared, so handlers of
 * NetworkException catch it as well.
 */
package oracle.sysman.ccr.netmgr;

/**
 * The SSL environment (trusted certificates, SSL context) could not be set up.
 */
public class SSLInitializationException extends NetworkException
{
  public SSLInitializationException(String strMessage)
  {
    super(strMessage);
  }

  public SSLInitializationException(String strMessage, Throwable cause)
  {
    super(strMessage, cause);
  }
}
