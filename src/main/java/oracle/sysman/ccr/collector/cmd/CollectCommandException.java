/*
 * Marks a failed collect step and keeps the underlying failure as its cause.
 */
package oracle.sysman.ccr.collector.cmd;

/**
 * The <I>collect</I> command failed.
 */
public class CollectCommandException extends CommandException
{
  public CollectCommandException(String strMessage, Throwable cause)
  {
    super(strMessage, cause);
  }
}
