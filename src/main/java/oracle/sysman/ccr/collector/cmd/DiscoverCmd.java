/*
 * Runs target discovery through the TargetManager singleton and always reports code 0; failures
 * surface only as exceptions.
 */
package oracle.sysman.ccr.collector.cmd;

import oracle.sysman.ccr.collector.targets.TargetManager;

/**
 * Wrapper for the <I>discover</I> command: writes the discovered targets.xml.
 */
public class DiscoverCmd extends CollectorCmd
{
  public static final String COMMAND = "discover";

  public DiscoverCmd(boolean bExplicitlyRequested)
  {
    super(bExplicitlyRequested);
  }

  public int processRequest() throws CommandException
  {
    TargetManager.getInstance().discover();
    return 0;
  }

  public String toString()
  {
    // The command word doubles as its name in the dispatcher's debug log.
    return COMMAND;
  }
}
