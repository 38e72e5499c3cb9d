/*
 * collect builds an EMSTATE folder the way a hosting agent would, with emd.properties, a
 * registered ccr.properties, and an agent targets.xml in which one host property is encrypted with
 * a given seed. It then runs discover and collect through Collector in grid-agent mode. Each test
 * either passes the seed on stdin or gives no stdin, and checks the EMD_URL and ON_TARGET
 * attributes of the agent target's upload.
 */
package oracle.sysman.ccr.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.util.Hostname;
import oracle.sysman.util.crypt.Crypt;

import org.junit.Test;

/**
 * The collector started by a hosting agent (Collector.main in a new JVM, grid-agent mode),
 * on an EMSTATE folder with the agent's emd.properties and targets.xml.
 */
public class GridAgentTest
{
  private static final File DEFAULTS = new File(TestHome.ORACLE_HOME, "ccr/config/default");

  /**
   * Runs discover and collect as the agent starts them; returns the upload of the agent's target
   * agent-host, after checking that only it and the discovered host were collected.
   */
  private static String collect(String seed, String stdin, String... args) throws Exception
  {
    File emstate = Files.createTempDirectory("emstate").toFile();
    TestHome.write(emstate, "sysman/config/emd.properties", "EMD_URL=https://agent.local:3872/emd/main/\n");
    TestHome.write(emstate, "config/ccr.properties", "ccr.customer_org_id=4711\n");
    TestHome.write(emstate, "config/default/timezones.properties", TestHome.read(new File(DEFAULTS, "timezones.properties")));
    // OS_RELEASE is encrypted with the seed, and the upload shows 9.9-clear only if the collector
    // decrypted it with the same seed. far-host lives on another host and must not be collected.
    TestHome.write(emstate, "sysman/emd/targets.xml", "<Targets>\n<Target TYPE=\"host\" NAME=\"agent-host\">"
        + "<Property NAME=\"OS_RELEASE\" VALUE=\"" + new Crypt().encrypt("9.9-clear", seed) + "\" ENCRYPTED=\"TRUE\"/></Target>\n"
        + "<Target TYPE=\"host\" NAME=\"far-host\" ON_HOST=\"far.local\"/>\n</Targets>\n");
    // The first four entries are JVM options, which TestHome.java moves before the main class.
    // discover, collect and any extra qualifiers follow the main class in order.
    String[] all = new String[args.length + 6];
    System.arraycopy(new String[] { "-Dccr.gridAgentMode=true", "-DEMSTATE=" + emstate, "-DCCR_CONFIG=" + DEFAULTS,
        "-DCCR_SYSTEM_CONFIG=" + DEFAULTS, "discover", "collect" }, 0, all, 0, 6);
    System.arraycopy(args, 0, all, 6, args.length);
    // emstate serves as both EMSTATE and CCR_CONFIG_HOME.
    TestHome.Result r = TestHome.java(emstate, stdin, Collector.class.getName(), all);
    assertEquals(r.out, 0, r.code);
    assertTrue(new File(emstate, "config/default/targets.xml").isFile());
    File[] uploads = new File(emstate, "state/upload").listFiles((d, n) -> n.endsWith(".xml"));
    // Two uploads are expected, for agent-host and the discovered local host, and none for
    // far-host.
    assertEquals(2, uploads.length);
    String agentUpload = null;
    for (File upload : uploads)
    {
      String text = TestHome.read(upload);
      if (text.contains("<TARGET_NAME>agent-host</TARGET_NAME>"))
      {
        agentUpload = text;
      }
      else
      {
        assertTrue(text, text.contains("<TARGET_NAME>" + Hostname.getHostname() + "</TARGET_NAME>"));
      }
    }
    assertTrue(agentUpload.contains("<release>9.9-clear</release>"));
    return agentUpload;
  }

  @Test
  public void collectsWithTheSeedFromStdin() throws Exception
  {
    // The seed line on stdin decrypts the property. The -emdurl and -on_target qualifiers override
    // the URL from emd.properties and the default ON_TARGET.
    String upload = collect("s3cret-seed", "seed=s3cret-seed\n", "-emdurl=https://other.local:1830/emd/main/",
        "-on_target=agent-host");
    assertTrue(upload, upload.contains(" EMD_URL=\"https://other.local:1830/emd/main/\""));
    assertTrue(upload, upload.contains(" ON_TARGET=\"agent-host\""));
  }

  @Test
  public void withoutStdinTheSeedComesFromTheHostName() throws Exception
  {
    String host = Hostname.getHostname();
    // With stdin closed and empty, the collector is expected to derive the seed as shown here.
    // Example: host db01 has length 4, and 4 * 1.5 is 6.0, giving db016.0.
    String upload = collect(host + (host.length() * 1.5), null);
    assertTrue(upload, upload.contains(" EMD_URL=\"https://agent.local:3872/emd/main/\""));
    assertTrue(upload, upload.contains(" ON_TARGET=\"local\""));
  }
}
