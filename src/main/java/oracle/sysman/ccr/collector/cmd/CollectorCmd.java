/*
 * Gives every collector command a shared registration check and an abstract run method that
 * returns an exit code. Subclasses call preProcessRequest before any work that needs registration.
 * It reads the org id through SecurityMgr and throws AuthenticationFailure when the id is missing.
 * In disconnected mode it does not check at all.
 */
package oracle.sysman.ccr.collector.cmd;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.security.AuthenticationFailure;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.common.MessageBundle;

/**
 * Base of the collector's commands, run in turn by the CommandDispatcher.
 */
public abstract class CollectorCmd
{
  private static MessageBundle s_bundle =
      MessageBundle.getInstance("oracle.sysman.ccr.collector.cmd.CollectorCmd");

  /** false when the command runs because none was named on the command line */
  protected boolean m_bExplicitlyRequested = true;

  public CollectorCmd()
  {
  }

  public CollectorCmd(boolean bExplicitlyRequested)
  {
    m_bExplicitlyRequested = bExplicitlyRequested;
  }

  /**
   * Checks that the collector may work: outside disconnected mode it must be registered, that
   * is have a customer org id.
   */
  protected void preProcessRequest() throws AuthenticationFailure
  {
    // Disconnected mode skips the check entirely, so an unregistered collector passes.
    if (!Collector.isDisconnected())
    {
      String strOrgId = SecurityMgr.getInstance().getCustomerOrgId();
      // A whitespace-only id counts as unregistered: "  " trims to length 0 and is rejected like
      // null.
      if (strOrgId == null || strOrgId.trim().length() == 0)
      {
        // The message names the property key, so the user is told which setting registration must
        // fill.
        throw new AuthenticationFailure(s_bundle.getMessage("NOT_REGISTERED", false,
            new String[] { SecurityMgr.CUSTOMER_ORG_ID_PROP }));
      }
    }
  }

  /**
   * @return 0 on success, else the exit code
   */
  public abstract int processRequest() throws CommandException;
}
