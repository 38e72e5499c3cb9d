/*
 * Signals that the collector has no registration to authenticate with; CollectorCmd throws it, and
 * DiagnosticCmd maps it to its own exit code.
 */
package oracle.sysman.ccr.collector.security;

import oracle.sysman.ccr.common.exception.CCRException;

/**
 * The collector cannot authenticate with the receiving server (it is not registered).
 */
public class AuthenticationFailure extends CCRException
{
  public AuthenticationFailure(String strMessage)
  {
    super(strMessage);
  }
}
