/*
 * Maps a command failure to a diagnostic exit code by walking its chain of causes.
 */
package oracle.sysman.ccr.collector.cmd;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.security.AuthenticationFailure;
import oracle.sysman.ccr.common.exception.CCRException;
import oracle.sysman.ccr.netmgr.NetworkException;

/**
 * The exit code of a failed run started with -diagnostic: it tells the kind of failure.
 */
public class DiagnosticCmd
{
  /** The receiving server could not be reached or the exchange with it failed. */
  public static final int ERR_NETWORK = 6;
  /** The collector could not authenticate with the receiving server. */
  public static final int ERR_AUTHENTICATION = 7;

  /**
   * @return the code of the first known kind of failure in the cause chain, else
   *         Collector.ERR_COMMAND_PROCESSING
   */
  public static int getDiagExitCode(CCRException e)
  {
    // Walks from e through each getCause and tests authentication before network at every link.
    // The first match wins, so an AuthenticationFailure wrapped inside a NetworkException yields
    // ERR_NETWORK, because the outer exception is met first.
    for (Throwable t = e; t != null; t = t.getCause())
    {
      if (t instanceof AuthenticationFailure)
      {
        return ERR_AUTHENTICATION;
      }
      if (t instanceof NetworkException)
      {
        return ERR_NETWORK;
      }
    }
    return Collector.ERR_COMMAND_PROCESSING;
  }
}
