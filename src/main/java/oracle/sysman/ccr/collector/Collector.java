/*
 * Entry point of the command-line collector. main resolves ORACLE_HOME and sets up logging from
 * the uplink home configuration. In grid agent mode it obtains an agent seed, then reads the
 * disconnected flag and splits the arguments into qualifiers and commands. Qualifiers go into a
 * shared static map, which other classes query through getQualifier, qualifierSpecified and
 * silentMode. After the PERL5LIB and license checks, the remaining arguments go to
 * CommandDispatcher, and its return code becomes the process exit status. Home directories and the
 * fail-on-error flag are read lazily from system properties or configuration and cached in static
 * fields.
 */
package oracle.sysman.ccr.collector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import oracle.sysman.ccr.collector.cmd.CommandDispatcher;
import oracle.sysman.ccr.collector.cmd.CommandQualifier;
import oracle.sysman.ccr.collector.cmd.DiagnosticCmd;
import oracle.sysman.ccr.common.AgentConfig;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.UplinkHomeConfig;
import oracle.sysman.ccr.common.UplinkSystemConfigWriter;
import oracle.sysman.ccr.common.exception.CCRException;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.UplinkPath;

/**
 * All state and behaviour are static, so the fields act as process-wide settings that main fills
 * in before any command runs.
 */
public class Collector
{//~ Static fields/initializers ------------------------------------------------

    // Used for parsing command qualifiers
    private static final String SILENT_QUALIFIER = "silent";

    /**
     * Stays null until configLogging runs; logExceptionChainToStderr checks for null, but main and
     * readAgentSeed use it directly and so must run after configLogging.
     */
    private static Logger s_log = null;
    private static MessageBundle s_bundle =
            MessageBundle.getInstance("oracle.sysman.ccr.collector.Collector");
    /**
     * A boxed Boolean so that null can mean "not read yet"; failOnError fills it once and then
     * serves the cached value.
     */
    private static Boolean m_bFailOnError = null;

    /**
     * Collector run-time error codes, used in main()
     */
    public static final int ERR_NO_ORACLE_HOME = 1;
    public static final int ERR_UNABLE_TO_TRACE = 2;
    public static final int ERR_COMMAND_PROCESSING = 3;
    public static final int UPDATES_AVAILABLE=5;
    public static final int LICENSE_DECLINED=12;
    private static final String ENV_PERL5LIB = "PERL5LIB";
    // CCR Disconnected Mode flag
    private static boolean OCM_DISCONNECTED_MODE = false;

    //CCR Grid Agent Remote Mode flag
    private static boolean OCM_GRID_AGENT_REMOTE_MODE = false;
    public static final String ON_TARGET_LOCAL = "local";
    /**
     * Starts as "local" and is replaced by the on_target qualifier value in setGridAgentOnTarget,
     * which also turns on remote grid agent mode.
     */
    private static String OCM_GRID_AGENT_ON_TARGET = ON_TARGET_LOCAL;

    // Used for parsing command qualifiers for Grid Agent installation
    private static final String ON_TARGET_QUALIFIER = "on_target";

    /**
     * Cached copies of system properties, filled lazily by the getters using double-checked
     * locking on Collector.class.
     */
    static String m_strOracleHome = null;
    static String m_strConfigHome = null;
    static String m_strCCRConfigHome = null;

    /**
     * HashMap: qualifiers read from command line, keyed by qualifier name
     */
    static HashMap s_hashQualifiers = new HashMap();

    // Amount of time (ms) for stdin to respond with agent seed
    final static int STDIN_READ_TIMEOUT = 2000;

    /**
     * Set to true by the ReadAgentSeed thread once it parses a seed line; readAgentSeed checks it
     * after its wait to decide whether to derive a seed instead.
     */
    static boolean m_readAgentSeed = false;

    //~ Methods --------------------------------------------------------------------------------------

    private static void checkForSignedLicenseAgreement()
            throws CCRException
    {
        // No need to check this in grid agent mode
        if (UplinkPath.gridAgentMode())
        {
            // In grid agent mode the agreement signer is never checked.
            return;
        }

        Config config = UplinkHomeConfig.getInstance();

        String strSignatoree = config.getProperty("ccr.agreement_signer");

        // A signer that is null, empty or only whitespace counts as not accepted; for example "  "
        // trims to length 0 and fails the command.
        if ((strSignatoree == null) || (strSignatoree.trim().length() == 0))
        {
            throw new CCRException("Unable to perform the requested operation."
                    + "\nThe License Agreement has not been accepted."
                    + "\nRe-run \"$ORACLE_HOME/ccr/bin/emCCR config\" "
                    + "and accept the license agreement.");
        }
    }

    private static void checkPERL5LIB(String[] args)
            throws CCRException
    {
        // PERL5LIB is looked up as a Java system property rather than read from the environment,
        // so it has to be passed in as a system property.
        String strPerl5Lib = System.getProperty(ENV_PERL5LIB);

        if (strPerl5Lib == null || strPerl5Lib.trim().equals(""))
        {
            // Rebuilds the requested commands as a comma-separated list for the error message; for
            // example args {"upload"} gives "upload".
            StringBuffer operation = new StringBuffer();

            for (int i = 0; i < args.length; i++)
            {
                if (i != 0)
                {
                    operation.append(", ");
                }

                operation.append(args[i]);
            }

            // Both an empty argument list and the full "discover, collect, upload" sequence are
            // reported simply as "collect".
            if (operation.length() == 0 || operation.toString()
                    .equals("discover, collect, upload"))
            {
                operation = new StringBuffer("collect");
            }

            throw new CCRException(
                    s_bundle.getMessage(CollectorMsgID.PERL5LIB_UNDEF, false,
                    new String[]
                    {
                        operation.toString()
                    }));
        }
    }

    // Initialize the Logger from the uplink home configuration and set the root logger.
    public static void configLogging()
    {
        Config config = UplinkHomeConfig.getInstance();
        Properties prop = config.getProperties();

        Logger.init(prop);
        s_log = Logger.getRootLogger();
    }

    public static boolean failOnError()
    {
        // Double-checked lazy read of ccr.fail_on_error; the result is cached for the life of the
        // process, so later configuration changes are not seen.
        if (m_bFailOnError == null)
        {
            synchronized (Collector.class)
            {
                if (m_bFailOnError == null)
                {
                    Config config = UplinkHomeConfig.getInstance();
                    m_bFailOnError = Boolean.valueOf(config.getProperty("ccr.fail_on_error", false));
                }
            }
        }

        return m_bFailOnError.booleanValue();
    }

    public static String getCCRConfigHome()
    {
        if (m_strCCRConfigHome == null)
        {
            synchronized (Collector.class)
            {
                if (m_strCCRConfigHome == null)
                {
                    m_strCCRConfigHome = System.getProperty("CCR_CONFIG_HOME");
                }
            }
        }

        // A missing CCR_CONFIG_HOME is not cached as a failure: the field stays null, so every
        // call re-reads the property and throws an unchecked exception again.
        if (m_strCCRConfigHome == null)
        {
            throw new RuntimeException(s_bundle.getMessage(
                    CollectorMsgID.ORACLE_HOME_UNDEF, false));
        }

        return m_strCCRConfigHome;
    }

    public static String getConfigHome()
    {
        if (m_strConfigHome == null)
        {
            synchronized (Collector.class)
            {
                if (m_strConfigHome == null)
                {
                    m_strConfigHome = System.getProperty("ORACLE_CONFIG_HOME");
                }
            }
        }

        // Unlike the other homes, a missing ORACLE_CONFIG_HOME is not an error; it becomes an
        // empty string, and that is cached so later calls skip the property lookup.
        if (m_strConfigHome == null)
        {
            m_strConfigHome = "";
        }

        return m_strConfigHome;
    }

    public static String getGridAgentOnTarget()
    {
        return OCM_GRID_AGENT_ON_TARGET;
    }

    public static String getOracleHome()
    {
        if (m_strOracleHome == null)
        {
            synchronized (Collector.class)
            {
                if (m_strOracleHome == null)
                {
                    m_strOracleHome = System.getProperty("ORACLE_HOME");
                }
            }
        }

        // A missing ORACLE_HOME throws an unchecked exception, which main relies on to stop before
        // doing any work.
        if (m_strOracleHome == null)
        {
            throw new RuntimeException(s_bundle.getMessage(
                    CollectorMsgID.ORACLE_HOME_UNDEF, false));
        }

        return m_strOracleHome;
    }

    public static CommandQualifier getQualifier(String qualifier)
    {
        return (CommandQualifier) s_hashQualifiers.get(qualifier);
    }

    public static HashMap getQualifierMap()
    {
        // Returns a shallow copy, so callers cannot change the shared map, but they share the same
        // CommandQualifier objects.
        return (HashMap) s_hashQualifiers.clone();
    }

    public static boolean isDisconnected()
    {
        return OCM_DISCONNECTED_MODE;
    }

    public static boolean isRemoteGridAgentMode()
    {
        return OCM_GRID_AGENT_REMOTE_MODE;
    }

    public static void logExceptionChainToStderr(CCRException e)
    {
        Throwable exception = e;

        // Prints each message in the cause chain but follows causes only through CCRException
        // links; the first cause that is not a CCRException is printed, and then the walk stops.
        while (exception != null)
        {
            System.err.println(exception.getMessage());

            if (s_log != null)
            {
                s_log.error(CollectorMsgID.EXIT_ERROR_WRAPPER,
                        new String[]
                        {
                            exception.getMessage()
                        });
            }

            if (exception instanceof CCRException)
            {
                exception = exception.getCause();
            }
            else
            {
                exception = null;
            }
        }
    }

    public static void main(String[] args)
    {
        // Called first so that a missing ORACLE_HOME aborts with a RuntimeException before logging
        // or configuration are touched.
        getOracleHome();
        configLogging();

        // Must follow configLogging because readAgentSeed logs through s_log.
        readAgentSeed();

        //check to see if CCR is in disconnected mode
        setDisconnected();

        // From here on, args holds only the non-qualifier arguments. The qualifier map must be
        // filled before silentMode and setGridAgentOnTarget read it.
        args = parseCommandQualifiers(args);

        if (!silentMode())
        {
            System.out.println(s_bundle.getMessage(CollectorMsgID.BANNER,
                    false));
        }

        // The banner is always written to the log, even when the silent qualifier suppresses
        // console output.
        s_log.info(CollectorMsgID.BANNER);

        //Parse on_target qualifier for ccr remote grid agent installation
        setGridAgentOnTarget();

        int retCode = 0;

        try
        {
            checkPERL5LIB(args);
        }
        catch (CCRException e)
        {
            System.err.println(e.getMessage());

            if (s_log != null)
            {
                s_log.error(CollectorMsgID.EXIT_ERROR_WRAPPER,
                        new String[]
                        {
                            e.getMessage()
                        });
            }

            // A nonzero retCode skips the dispatch block below, but the process still ends through
            // System.exit with this code.
            retCode = ERR_COMMAND_PROCESSING;
        }

        /*
         * Instantiate the UplinkSystemConfigWriter before any command is
         * dispatched, then check the license agreement and run the commands.
         */
        try
        {
            if (retCode == 0)
            {
                // Called only for its side effect of creating the configuration writer before the
                // license check and command dispatch.
                UplinkSystemConfigWriter.getInstance();
                checkForSignedLicenseAgreement();

                CommandDispatcher dispatcher = CommandDispatcher.getInstance();
                dispatcher.addCommand(args);

                retCode = dispatcher.processRequests();
            }
        }
        catch (CCRException e)
        {
            logExceptionChainToStderr(e);

            // With the diagnostic qualifier, DiagnosticCmd derives the exit code from the
            // exception instead of the fixed ERR_COMMAND_PROCESSING.
            if (qualifierSpecified("diagnostic"))
            {
                retCode = DiagnosticCmd.getDiagExitCode(e);
            }
            else
            {
                retCode = ERR_COMMAND_PROCESSING;
            }
        }

        // Exiting through System.exit still runs the JVM shutdown processing, including files
        // scheduled with deleteOnExit by the collect command.
        System.exit(retCode);
    }

    // returns array of non-qualifier arguments
    private static String[] parseCommandQualifiers(String[] args)
    {
        Vector vecArgs = new Vector(args.length);

        for (int i = 0; i < args.length; i++)
        {
            // Qualifiers are stored by name, so when one is repeated the later occurrence replaces
            // the earlier. The order of the other arguments is preserved.
            if (CommandQualifier.isQualifier(args[i]))
            {
                CommandQualifier qual = new CommandQualifier(args[i]);
                s_hashQualifiers.put(qual.getQualifierName(), qual);
            }
            else
            {
                vecArgs.add(args[i]);
            }
        }

        String[] result = new String[vecArgs.size()];
        vecArgs.copyInto(result);

        return result;
    }

    /**
     * Flags and Qualifiers
     */
    public static boolean qualifierSpecified(String qualifier)
    {
        return s_hashQualifiers.containsKey(qualifier);
    }

    private static void readAgentSeed()
    {
        // We only try to read through stdin once we are in grid agent mode
        if (!UplinkPath.gridAgentMode())
        {
            return;
        }

        // Reset before each attempt so that a seed read on an earlier call cannot suppress the
        // fallback.
        m_readAgentSeed = false;

        int numAvailable = 0;

        try
        {
            // available() does not block; if it throws an IOException, numAvailable stays 0 and no
            // reader thread is started.
            numAvailable = System.in.available();
        }
        catch (IOException e)
        {
        }

        if (numAvailable > 0)
        {
            s_log.debug(new StringBuffer("Starting thread to read ").append(
                    numAvailable).append(" bytes from stdin").toString());

            // The read happens on a separate thread so that a blocking readLine cannot hang main.
            // main sleeps for the full STDIN_READ_TIMEOUT of 2000 ms even if the line arrives
            // sooner.
            Thread t = new Thread(new ReadAgentSeed());
            t.start();

            // put it to sleep to allow agent seed to be read from stdin
            try
            {
                Thread.sleep(STDIN_READ_TIMEOUT);
            }
            catch (Exception e)
            {
            }
        }

        // If no seed was parsed within the wait, a seed is derived from the host name instead.
        if (!m_readAgentSeed)
        {
            // No agent seed passed in through stdin. Need to generate
            // and use it.
            String hostName = Hostname.getHostname();

            if (hostName == null)
            {
                // A null host name is replaced by the fixed text "Property" so the derivation
                // below still has input.
                hostName = "Property";
            }

            // The host name length times 1.5 is appended as a double. For example, a 4-character
            // name gets "6.0" appended, and a 3-character name gets "4.5".
            String encKey = new StringBuffer(hostName).append(
                    hostName.length() * 1.5).toString();
            s_log.debug("Setting agent seed derived from host name");
            AgentConfig.setAgentSeed(encKey);
        }
    }

    public static void setDisconnected()
    {
        // Disconnected Mode flag is read from the uplink home configuration
        String disconn =
                UplinkHomeConfig.getInstance().getProperty("ccr.disconnected",
                        "false");

        // Only "true", ignoring case, turns on disconnected mode; any other value, such as "yes",
        // turns it off.
        if (disconn.equalsIgnoreCase("true"))
        {
            OCM_DISCONNECTED_MODE = true;
        }
        else
        {
            OCM_DISCONNECTED_MODE = false;
        }
    }

    private static void setGridAgentOnTarget()
    {
        CommandQualifier otq = getQualifier(ON_TARGET_QUALIFIER);

        // Without an on_target qualifier the defaults stay: target "local" and remote mode off.
        if (otq != null)
        {
            OCM_GRID_AGENT_ON_TARGET = otq.getQualifierValue();
            OCM_GRID_AGENT_REMOTE_MODE = true;
        }
    }

    public static boolean silentMode()
    {
        return qualifierSpecified(SILENT_QUALIFIER);
    }

    // Reads the agent seed from stdin
    static class ReadAgentSeed implements Runnable
    {
        public ReadAgentSeed()
        {
        }

        /**
         * Reads only one line from stdin and ignores anything after it.
         */
        public void run()
        {
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(
                            System.in));
                s_log.debug("Reading agent see from stdin");

                // read in only one line...the only thing that we expect
                // in stdin is the agent seed
                String nvpair = in.readLine();

                if (nvpair != null)
                {
                    // Get the seed
                    int i = nvpair.indexOf("=");

                    // Only the text after the first '=' is the seed, so "seed=ab=c" gives "ab=c".
                    // A line with no '=' or with nothing after it, such as "seed=", leaves the
                    // flag false.
                    if ((i != -1) && (nvpair.length() > (i + 1)))
                    {
                        m_readAgentSeed = true;

                        String agentSeed = nvpair.substring(i + 1);
                        AgentConfig.setAgentSeed(agentSeed);
                        s_log.debug("Read agent seed");
                    }
                }
            }
            catch (IOException e)
            {
                // A read failure is only logged; readAgentSeed then falls back to the host-derived
                // seed.
                s_log.debug(new StringBuffer("Error reading agent seed: ")
                            .append(e.getMessage())
                            .toString());
            }
        }
    }
}
