/*
 * Marks a failed discover step and keeps the underlying failure as its cause.
 */
package oracle.sysman.ccr.collector.cmd;

/**
 * The <I>discover</I> command failed.
 */
public class DiscoveryCommandException extends CommandException
{
  public DiscoveryCommandException(String strMessage, Throwable cause)
  {
    super(strMessage, cause);
  }
}
