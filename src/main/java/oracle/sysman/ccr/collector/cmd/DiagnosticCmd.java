package oracle.sysman.ccr.collector.cmd;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.security.AuthenticationFailure;
import oracle.sysman.ccr.common.exception.CCRException;

/**
 * The exit code of a failed run started with -diagnostic: it tells the kind of failure.
 */
public class DiagnosticCmd
{
  /** The collector could not authenticate with the receiving server. */
  public static final int ERR_AUTHENTICATION = 7;

  /**
   * @return the code of the first known kind of failure in the cause chain, else
   *         Collector.ERR_COMMAND_PROCESSING
   */
  public static int getDiagExitCode(CCRException e)
  {
    for (Throwable t = e; t != null; t = t.getCause())
    {
      if (t instanceof AuthenticationFailure)
      {
        return ERR_AUTHENTICATION;
      }
    }
    return Collector.ERR_COMMAND_PROCESSING;
  }
}
