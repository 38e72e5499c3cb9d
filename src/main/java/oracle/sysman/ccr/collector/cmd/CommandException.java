/*
 * Base failure for command dispatch and processing, optionally wrapping a cause; the collect and
 * discover exceptions refine it.
 */
package oracle.sysman.ccr.collector.cmd;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * A command could not be dispatched or processed.
 */
public class CommandException extends CCRException
{
  public CommandException(String strMessage)
  {
    super(strMessage);
  }

  public CommandException(String strMessage, Throwable cause)
  {
    super(strMessage, cause);
  }
}
