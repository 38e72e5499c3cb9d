/*
 * Checked failure for a settings file that could not be written, keeping the IOException as cause.
 */
package oracle.sysman.ccr.common;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * A settings file that cannot be written.
 */
public class FileWriteException extends CCRException
{
  public FileWriteException(String strMessage, Throwable cause)
  {
    super(strMessage, cause);
  }
}
