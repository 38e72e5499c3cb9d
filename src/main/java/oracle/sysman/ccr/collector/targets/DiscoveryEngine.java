/*
 * Writes a targets file listing the one target it discovers, this host, named and displayed by
 * Hostname's result, in the XML that TargetsXMLParser reads back. A single eagerly created
 * instance serves every caller. Any write failure becomes a DiscoveryCommandException naming the
 * file.
 */
package oracle.sysman.ccr.collector.targets;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import oracle.sysman.ccr.collector.cmd.DiscoveryCommandException;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.ccr.util.XMLOps;

/**
 * Discovers the targets of this host: the host itself.
 */
public class DiscoveryEngine
{
  private static DiscoveryEngine s_instance = new DiscoveryEngine();

  private DiscoveryEngine()
  {
  }

  public static DiscoveryEngine getInstance()
  {
    return s_instance;
  }

  /**
   * Writes the discovered targets to targetsXML, in the form TargetsXMLParser reads.
   */
  public void discover(File targetsXML) throws DiscoveryCommandException
  {
    String strHost = Hostname.getHostname();
    try
    {
      // Parent directories are created first because FileWriter cannot create them; an existing
      // file is overwritten.
      targetsXML.getParentFile().mkdirs();
      PrintWriter pWriter = new PrintWriter(new FileWriter(targetsXML));
      pWriter.println(XMLOps.createXMLDirective(true));
      pWriter.println(XMLOps.getStartTag(TargetManager.TARGETS));
      pWriter.println("<" + Target.TARGET + XMLOps.makeNVPair(Target.ATTR_TYPE, Target.HOST_TARGET)
          + XMLOps.makeNVPair(Target.ATTR_NAME, strHost)
          + XMLOps.makeNVPair(Target.ATTR_DISPLAY_NAME, strHost) + "/>");
      pWriter.println(XMLOps.getEndTag(TargetManager.TARGETS));
      pWriter.close();
      // PrintWriter swallows IOExceptions, so checkError after close is the only sign of a failed
      // write; it is rethrown as IOException to share the one failure path.
      if (pWriter.checkError())
      {
        throw new IOException("write failed");
      }
    }
    catch (IOException e)
    {
      throw new DiscoveryCommandException("Unable to write the discovered targets to "
          + targetsXML + ": " + e.getMessage(), e);
    }
  }
}
