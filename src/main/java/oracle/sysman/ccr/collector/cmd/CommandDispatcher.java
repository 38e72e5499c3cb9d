/*
 * Holds one shared queue of commands. addCommand turns command-line words into command objects,
 * and processRequests drains the queue in insertion order, running each command. The queue lives
 * in the singleton between calls, so words added in several calls run together in one
 * processRequests.
 */
package oracle.sysman.ccr.collector.cmd;

import java.util.Vector;

import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.logging.Logger;

/**
 * Turns the command words of the command line into commands and runs them in order.
 */
public class CommandDispatcher
{
  private static Logger s_log = Logger.getInstance(CommandDispatcher.class);
  private static MessageBundle s_bundle =
      MessageBundle.getInstance("oracle.sysman.ccr.collector.cmd.CollectorCmd");
  private static CommandDispatcher s_instance = null;

  /**
   * Queue of CollectorCmd objects, filled by addCommand and emptied from the front by
   * processRequests.
   */
  private Vector m_commands = new Vector();

  private CommandDispatcher()
  {
  }

  public static synchronized CommandDispatcher getInstance()
  {
    if (s_instance == null)
    {
      s_instance = new CommandDispatcher();
    }
    return s_instance;
  }

  /**
   * Queues a command for each word; no word means <I>collect</I>.
   *
   * @throws CommandException for a word that names no command
   */
  public void addCommand(String[] args) throws CommandException
  {
    // An empty argument list queues a single collect marked as not explicitly requested.
    if (args.length == 0)
    {
      m_commands.add(new CollectCmd(false));
      return;
    }
    for (int i = 0; i < args.length; i++)
    {
      // Words must match exactly and case-sensitively, and repeats queue repeated commands:
      // {"collect","collect"} queues two collects.
      if (args[i].equals(DiscoverCmd.COMMAND))
      {
        m_commands.add(new DiscoverCmd(true));
      }
      else if (args[i].equals(CollectCmd.COMMAND))
      {
        m_commands.add(new CollectCmd(true));
      }
      else if (args[i].equals(UploadCmd.COMMAND))
      {
        m_commands.add(new UploadCmd(true));
      }
      else
      {
        // Commands queued for earlier words stay queued when a later word is unknown.
        throw new CommandException(s_bundle.getMessage("UNKNOWN_COMMAND", false,
            new String[] { args[i] }));
      }
    }
  }

  /**
   * Runs the queued commands in order, emptying the queue.
   *
   * @return the first non-zero code a command returned, else 0
   */
  public int processRequests() throws CommandException
  {
    int nRetCode = 0;
    while (!m_commands.isEmpty())
    {
      // Taking from the front keeps the run order equal to the order of the words.
      CollectorCmd cmd = (CollectorCmd) m_commands.remove(0);
      s_log.debug("Processing command " + cmd);
      int nCode = cmd.processRequest();
      // Later commands still run after a non-zero code, but only the first non-zero code is kept,
      // so codes 0, 3, 5 give 3. A thrown CommandException ends the loop and leaves the remaining
      // commands queued.
      if (nRetCode == 0)
      {
        nRetCode = nCode;
      }
    }
    return nRetCode;
  }
}
