/*
 * Both tests build a disconnected state with two host targets and run discover in a child JVM. The
 * first checks that collect packs every per-target upload into a single ocmconfig.jar, with a
 * descriptive manifest and no target GUIDs. The second checks that a blocked jar path fails with
 * exit code 3 and a short message.
 */
package oracle.sysman.ccr.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.util.Hostname;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Collect in disconnected mode (no receiving server, no registration), behind the licence
 * check in a new JVM.
 */
public class DisconnectedTest
{
  /** A disconnected state with two host targets: the discovered one and a custom one. */
  private static File twoTargets() throws Exception
  {
    File state = Files.createTempDirectory("ccr-state").toFile();
    // Disconnected mode is switched on in the user's collector.properties, and no ccr.properties
    // is written.
    TestHome.write(state, "config/collector.properties", "ccr.disconnected=true\n");
    // The custom host named second is collected along with the discovered host.
    TestHome.write(state, "config/targets.xml", "<Targets><Target TYPE=\"host\" NAME=\"second\"/></Targets>\n");
    assertEquals(0, TestHome.java(state, null, BehindCheck.class.getName(), "discover").code);
    return state;
  }

  @Test
  public void packsTheUploadsIntoOcmconfigJar() throws Exception
  {
    File state = twoTargets();
    // The content does not matter; the test only checks that collect deletes the file.
    File previous = TestHome.write(state, "state/previous/old-host_configuration.ser", "old state");
    TestHome.Result r = TestHome.java(state, null, BehindCheck.class.getName(), "collect");
    assertEquals(r.out, 0, r.code);
    assertFalse("collection state cleared first", previous.exists());

    File upload = new File(state, "state/upload");
    assertEquals("only the jar is left", 1, upload.list().length);
    JarFile jar = new JarFile(new File(upload, "ocmconfig.jar"));
    ArrayList names = Collections.list(jar.entries());
    assertEquals(names.toString(), 3, names.size()); // the manifest and one file a target
    Attributes manifest = jar.getManifest().getMainAttributes();
    assertEquals("10.3.2.0.0", manifest.getValue("ccr-version"));
    assertEquals(TestHome.ORACLE_HOME.getPath(), manifest.getValue("OracleHome"));
    assertEquals(Hostname.getHostname(), manifest.getValue("HostName"));
    assertEquals(System.getProperty("os.name"), manifest.getValue("platform"));

    // Only the XML entries are parsed; the suffix check skips the manifest.
    for (int i = 0; i < names.size(); i++)
    {
      String name = names.get(i).toString();
      if (name.endsWith(".xml"))
      {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
            jar.getInputStream(jar.getEntry(name)));
        // In this mode both the UPLOAD attribute and the TARGET_GUID element are empty.
        assertEquals("", doc.getDocumentElement().getAttribute("TARGET_GUID"));
        assertEquals("", doc.getElementsByTagName("TARGET_GUID").item(0).getTextContent());
      }
    }
    jar.close();
  }

  @Test
  public void unwritableJarFailsWithCollectCmdsMessage() throws Exception
  {
    File state = twoTargets();
    // Writing a file inside ocmconfig.jar makes that path a folder, so opening the jar for writing
    // throws FileNotFoundException.
    TestHome.write(state, "state/upload/ocmconfig.jar/in-the-way", "");
    TestHome.Result r = TestHome.java(state, null, BehindCheck.class.getName(), "collect");
    assertEquals(r.out, 3, r.code);
    assertTrue(r.out, r.out.contains("File not found: java.io.FileNotFoundException"));
    // The error reaches the output as a message without stack-trace lines.
    assertFalse(r.out, r.out.contains("\tat "));
  }
}
