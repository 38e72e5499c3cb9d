/*
 * run repeats the collector's startup by hand. It resolves the home, configures logging and the
 * disconnected flag, then splits the arguments into qualifiers and command words. It hands the
 * words to the CommandDispatcher singleton and returns the dispatcher's result as the exit code.
 * main only turns that code into the process exit status.
 */
package oracle.sysman.ccr.collector;

import java.util.Vector;

import oracle.sysman.ccr.collector.cmd.CommandDispatcher;
import oracle.sysman.ccr.collector.cmd.CommandQualifier;
import oracle.sysman.ccr.collector.cmd.DiagnosticCmd;
import oracle.sysman.ccr.common.UplinkSystemConfigWriter;
import oracle.sysman.ccr.common.exception.CCRException;

/**
 * Runs the collector as Collector.main does, but behind the licence-agreement check: the steps
 * main takes before the check, then the commands. run() works in this JVM; main() is for
 * TestHome.java (a new JVM as the README starts the collector).
 */
public class BehindCheck
{
  public static int run(String... args)
  {
    Collector.getOracleHome();
    Collector.configLogging();
    Collector.setDisconnected();
    Vector words = new Vector();
    for (int i = 0; i < args.length; i++)
    {
      // Qualifiers are stored in Collector.s_hashQualifiers by name, wherever they appear among
      // the arguments; every other argument is a command word and keeps its original order.
      if (CommandQualifier.isQualifier(args[i]))
      {
        CommandQualifier qual = new CommandQualifier(args[i]);
        Collector.s_hashQualifiers.put(qual.getQualifierName(), qual);
      }
      else
      {
        words.add(args[i]);
      }
    }
    try
    {
      UplinkSystemConfigWriter.getInstance();
      CommandDispatcher dispatcher = CommandDispatcher.getInstance();
      dispatcher.addCommand((String[]) words.toArray(new String[0]));
      return dispatcher.processRequests();
    }
    catch (CCRException e)
    {
      Collector.logExceptionChainToStderr(e);
      // With -diagnostic the code is derived from the exception. Otherwise every failure gives
      // ERR_COMMAND_PROCESSING, which the tests expect to be 3.
      return Collector.qualifierSpecified("diagnostic") ? DiagnosticCmd.getDiagExitCode(e)
          : Collector.ERR_COMMAND_PROCESSING;
    }
  }

  public static void main(String[] args)
  {
    System.exit(run(args));
  }
}
