/*
 * Checked failure for a settings file that exists but could not be read, keeping the IOException
 * as cause.
 */
package oracle.sysman.ccr.common;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * A settings file that exists but cannot be read.
 */
public class FileReadException extends CCRException
{
  public FileReadException(String strMessage, Throwable cause)
  {
    super(strMessage, cause);
  }
}
