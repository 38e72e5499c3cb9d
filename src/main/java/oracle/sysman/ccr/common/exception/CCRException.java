/*
 * Checked base exception with a message and an optional cause, which the collector's file and
 * network failures extend.
 */
package oracle.sysman.ccr.common.exception;

/**
 * Base of the collector's checked exceptions; the cause chain is walked by the callers that
 * report a failure.
 */
public class CCRException extends Exception
{
  public CCRException(String strMessage)
  {
    super(strMessage);
  }

  public CCRException(String strMessage, Throwable cause)
  {
    super(strMessage, cause);
  }
}
