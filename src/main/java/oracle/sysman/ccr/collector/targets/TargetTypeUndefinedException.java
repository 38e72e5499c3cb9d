/*
 * Signals a target type with no metadata in the collector home; as a CommandException it carries a
 * message and the underlying cause.
 */
package oracle.sysman.ccr.collector.targets;

import oracle.sysman.ccr.collector.cmd.CommandException;

/**
 * A target type has no metadata in the collector home.
 */
public class TargetTypeUndefinedException extends CommandException
{
  public TargetTypeUndefinedException(String strMessage, Throwable cause)
  {
    super(strMessage, cause);
  }
}
