/*
 * Implements the collect command. processRequest authenticates through preProcessRequest, clears
 * the previous upload files and, outside grid agent mode, the review files. It then has
 * TargetManager and CollectionMgr process targets and collect configuration data. In disconnected
 * mode it also clears stored collection state and any old ocmconfig.jar first. Afterwards it packs
 * the upload directory's XML files into a new ocmconfig.jar whose manifest lists the deployed
 * component versions and host platform details. The XML and .ser files are only scheduled for
 * deletion at JVM exit, so they stay in place for the rest of the run.
 */
package oracle.sysman.ccr.collector.cmd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.collectionMgr.CollectionMgr;
import oracle.sysman.ccr.collector.security.AuthenticationFailure;
import oracle.sysman.ccr.collector.softwareMgr.Component;
import oracle.sysman.ccr.collector.softwareMgr.SoftwareMgr;
import oracle.sysman.ccr.collector.targets.TargetManager;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.UplinkPath;

/**
 * Wrapper for the <I>collect</I> command.
 */
public class CollectCmd extends CollectorCmd
{
    static Logger s_log = Logger.getInstance(CollectCmd.class);
    static MessageBundle s_msgBundle =
            MessageBundle.getInstance("oracle.sysman.ccr.collector.cmd.CollectorCmd");
    public static final String DISCONNECTED_CONFIG_JAR = "ocmconfig.jar";
    public static final String COMMAND = "collect";

    public static final String ANNOTATION_QUALIFIER = "annotation";

    public CollectCmd()
    {
        super();
    }

    /**
     * Constructor for a command, flagged whether it was explicitly requested.
     */
    public CollectCmd(boolean bExplicitlyRequested)
    {
        super(bExplicitlyRequested);
    }

    /*
        Creates the ocmconfig.jar file under the upload directory.  The jar file will contain
        all .xml files in the upload directory; the .xml and .ser files are deleted on exit.
     */
    private static void createConfigJar()
            throws CommandException
    {
        // The upload directory is resolved from CCR_CONFIG_HOME, so getCCRConfigHome throws an
        // unchecked exception here if that property is unset.
        String uploadDirName =
                FileSpec.catfile(new String[]
                {
                    Collector.getCCRConfigHome(), UplinkPath.STATE_UPLOAD_PATH
                });

        //  FilenameFilter is used to filter out files with names matching "*.ser" or "*.xml".
        FilenameFilter serFilter = new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".ser");
            }
        };
        FilenameFilter xmlFilter = new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".xml");
            }
        };

        // Create a Manifest file in the jar:
        SoftwareMgr mgr = SoftwareMgr.getInstance();
        Component[] components = mgr.getDeployedComponents();

        // The manifest text is built by hand; each deployed component adds a "name-version:
        // version" line, for example "core-version: 1.2" for component core at version 1.2.
        StringBuffer sb = new StringBuffer("Manifest-Version: 1.0\n");

        for (int i = 0; i < components.length; i++)
        {
            sb.append(components[i].getComponentName())
                    .append("-version: ")
                    .append(components[i].getComponentVersion())
                    .append("\n");
        }

        String currPlatform = System.getProperty("os.name");

        // Any os.name starting with "Windows", for example "Windows NT", is recorded simply as
        // "Windows".
        if (currPlatform.startsWith("Windows"))
        {
            currPlatform = "Windows";
        }

        sb.append("OracleHome: ")
                .append(Collector.getOracleHome())
                .append("\n")
                .append("HostName: ")
                .append(Hostname.getHostname())
                .append("\n")
                .append("platform: ")
                .append(currPlatform)
                .append("\n")
                .append("platform-version: ")
                .append(System.getProperty("os.version"))
                .append("\n")
                .append("platform-arch: ")
                .append(System.getProperty("os.arch"))
                .append("\n");

        // The Manifest constructor parses this stream, so text that cannot be parsed surfaces as
        // an IOException and is wrapped below.
        ByteArrayInputStream manifestText =
                new ByteArrayInputStream(sb.toString().getBytes());

        try
        {
            File uploadDir = new File(uploadDirName);
            File jarFile = new File(uploadDirName, DISCONNECTED_CONFIG_JAR);
            // listFiles returns null when the path is not a readable directory; the loop then
            // throws a NullPointerException, which the generic catch turns into a
            // CommandException.
            File[] tobeJared = uploadDir.listFiles(xmlFilter);
            File[] serFiles = uploadDir.listFiles(serFilter);
            // A single 512-byte copy buffer is reused for every file.
            byte[] buffer = new byte[512];
            // Open archive file
            FileOutputStream fos = new FileOutputStream(jarFile);
            JarOutputStream jos = new JarOutputStream(fos,
                    new Manifest(manifestText));

            for (int i = 0; i < tobeJared.length; i++)
            {
                // Add ZIP entry to output stream.
                JarEntry jarAdd = new JarEntry(tobeJared[i].getName());
                // Each entry keeps the last-modified time of its source file.
                jarAdd.setTime(tobeJared[i].lastModified());
                jos.putNextEntry(jarAdd);

                // Transfer bytes from the file to the ZIP file
                FileInputStream fin = new FileInputStream(tobeJared[i]);
                int nRead = 0;

                // read returns -1 at end of file, which ends the copy loop.
                while ((nRead = fin.read(buffer)) > 0)
                {
                    jos.write(buffer, 0, nRead);
                }

                // Complete the entry
                fin.close();

                // Deletion is deferred to JVM exit, so the XML files stay readable for the rest of
                // the process.
                tobeJared[i].deleteOnExit();
            }

            for (int i = 0; i < serFiles.length; i++)
            {
                serFiles[i].deleteOnExit();
            }

            // Complete the ZIP file
            jos.close();
            fos.close();
        }
        catch (SecurityException e)
        {
            throw new CommandException(
                    "Access to upload dir denied by security manager: " + e
                    .toString());
        }
        catch (FileNotFoundException e)
        {
            throw new CommandException("File not found: " + e.toString());
        }
        catch (ZipException e)
        {
            throw new CommandException("Error creating JAR: " + e.toString());
        }
        catch (IOException e)
        {
            throw new CommandException(
                    "IO exception in CollectCmd.createConfigJar: " + e
                    .toString());
        }
        catch (Exception e)
        {
            throw new CommandException(
                    "Error in CollectCmd.createConfigJar: " + e.toString());
        }
    }

    /**
     * Processes this <I>collect</I> command.
     *
     * @return 0 on success.
     *
     * @throws CommandException When the collection cannot be performed.
     */
    public int processRequest()
            throws CommandException
    {
        try
        {
            // An authentication failure is wrapped with a message saying the collection could not
            // be performed.
            preProcessRequest();
        }
        catch (AuthenticationFailure e)
        {
            throw new CollectCommandException(
                    "Unable to perform a configuration collection.", e);
        }

        TargetManager targetManager = TargetManager.getInstance();

        // Clear older collection uploads.
        CollectionMgr collectionMgr = CollectionMgr.getInstance();
        collectionMgr.clearCollectionUpload();

        // Clear collection review files unless in grid agent mode
        if (!UplinkPath.gridAgentMode())
        {
            collectionMgr.clearCollectionReviewFiles();
        }

        //clear collection state if disconnected mode
        if (Collector.isDisconnected())
        {
            // In disconnected mode the stored collection state and any previous jar are removed
            // first, so a run that throws before createConfigJar does not leave a jar from an
            // earlier run.
            collectionMgr.clearCollectionState();

            String uploadDirName = FileSpec.catfile(new String[]
                    {
                        Collector.getCCRConfigHome(),
                        UplinkPath.STATE_UPLOAD_PATH
                    });

            File configJar = new File(uploadDirName, DISCONNECTED_CONFIG_JAR);

            if (configJar.exists())
            {
                configJar.delete();
            }
        }

        // These steps run in sequence. The jar is built only if they all return normally, because
        // anything thrown leaves processRequest before that point.
        targetManager.processTargets();
        targetManager.processTargetMetadata();

        collectionMgr.processCollections();
        collectionMgr.collectConfigMetricData();

        if (Collector.isDisconnected())
        {
            //create ocmconfig.jar that contains the metadata
            createConfigJar();
            //clear the temporary collection state
            targetManager.clearTemporaryCollectionState();
        }

        // Always returns 0; every failure leaves as an exception instead.
        return 0;
    }

    public String toString()
    {
        return COMMAND;
    }
}
