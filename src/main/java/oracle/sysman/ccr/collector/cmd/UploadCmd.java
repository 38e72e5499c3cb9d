/*
 * Sends pending upload files to the configured endpoint. After each send it moves that file's .ser
 * result list into the collection state, so the next collection diffs against what was sent. It
 * depends on CollectionMgr having written matching <base>.xml and <base>.ser pairs in the upload
 * folder. Each file is sent, deleted and rotated before the next, so a failure partway leaves the
 * unsent files for a later run.
 */
package oracle.sysman.ccr.collector.cmd;

import java.io.File;
import java.io.FilenameFilter;

import HTTPClient.ParseException;
import HTTPClient.URI;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.collectionMgr.CollectionMgr;
import oracle.sysman.ccr.collector.security.AuthenticationFailure;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.common.MessageBundle;
import oracle.sysman.ccr.common.UplinkSystemConfig;
import oracle.sysman.ccr.common.logging.Logger;
import oracle.sysman.ccr.netmgr.EndPoint;
import oracle.sysman.ccr.netmgr.NetworkException;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.UplinkPath;

/**
 * Wrapper for the <I>upload</I> command: sends each upload file to the receiving server
 * (ccr.endpoint), then deletes it and moves its result list (.ser) to the collection state,
 * which the next collect diffs against.
 */
public class UploadCmd extends CollectorCmd
{
    static Logger s_log = Logger.getInstance(UploadCmd.class);
    static MessageBundle s_msgBundle =
            MessageBundle.getInstance("oracle.sysman.ccr.collector.cmd.CollectorCmd");
    public static final String COMMAND = "upload";

    public UploadCmd(boolean bExplicitlyRequested)
    {
        super(bExplicitlyRequested);
    }

    /**
     * Processes this <I>upload</I> command.
     *
     * @return 0 on success.
     *
     * @throws CommandException In disconnected mode, or when a file cannot be sent.
     */
    public int processRequest()
            throws CommandException
    {
        // Disconnected mode refuses upload outright, before the registration check.
        if (Collector.isDisconnected())
        {
            throw new CommandException(
                    s_msgBundle.getMessage("UPLOAD_DISCONNECTED", false));
        }

        try
        {
            // A registration failure is rewrapped so callers see a CommandException whose cause is
            // the AuthenticationFailure, which DiagnosticCmd's cause walk can find.
            preProcessRequest();
        }
        catch (AuthenticationFailure e)
        {
            throw new CommandException("Unable to upload the collections.", e);
        }

        File uploadDir = new File(CollectionMgr.getStateDir(UplinkPath.STATE_UPLOAD_PATH));
        File stateDir = new File(CollectionMgr.getStateDir(UplinkPath.STATE_COLLECTION_PATH));
        // Only .xml files are sent; the .ser files beside them are moved, not uploaded.
        File[] files = uploadDir.listFiles(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".xml");
            }
        });

        // listFiles gives null for a missing folder; a missing folder and an empty one both count
        // as success.
        if (files == null || files.length == 0)
        {
            return 0;
        }
        // The state folder must exist before renameTo can move a .ser into it.
        stateDir.mkdirs();

        String strEndpoint = UplinkSystemConfig.getInstance().getProperty(
                UplinkSystemConfig.LIVELINK_ENDPOINT_PROP);
        try
        {
            // One EndPoint serves every file. Disconnected mode and a missing org id were already
            // rejected above.
            EndPoint endPoint = new EndPoint(new URI(strEndpoint),
                    Hostname.getHostname(), Collector.getOracleHome(),
                    SecurityMgr.getInstance().getCustomerOrgId(), null,
                    Collector.getCCRConfigHome());

            for (int i = 0; i < files.length; i++)
            {
                // A send that throws skips the delete and rename below, so that .xml and its .ser
                // stay in the upload folder.
                endPoint.sendContent(files[i]);
                s_log.debug("Uploaded " + files[i]);
                files[i].delete();

                String strName = files[i].getName();
                // Strips the four-character ".xml" suffix, so "G-c.xml" pairs with "G-c.ser".
                File ser = new File(uploadDir,
                        strName.substring(0, strName.length() - 4) + ".ser");
                File previous = new File(stateDir, ser.getName());
                // The old state file is deleted first because File.renameTo onto an existing file
                // can fail on some platforms.
                previous.delete();
                ser.renameTo(previous);
            }
        }
        catch (ParseException e)
        {
            // The message includes the endpoint text so a malformed ccr.endpoint setting is
            // visible.
            throw new CommandException("Invalid ccr.endpoint: " + strEndpoint, e);
        }
        catch (NetworkException e)
        {
            throw new CommandException("Unable to upload the collections.", e);
        }

        return 0;
    }

    public String toString()
    {
        return COMMAND;
    }
}
