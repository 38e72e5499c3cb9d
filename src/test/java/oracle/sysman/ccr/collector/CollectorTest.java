/*
 * Each test prepares a temporary state folder, runs one collector command line in a child JVM
 * through TestHome.java, and checks the exit code, the output, the log or the files left under
 * state/upload. Most tests start from discovered(), which registers the collector and writes its
 * discovered targets. upload() parses the single upload XML, and rows() pulls one table's rows
 * from it. Only stopsAtTheLicenceAgreement starts the real Collector entry point; the others go
 * through BehindCheck.
 */
package oracle.sysman.ccr.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.util.Hostname;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Collect and discover on the shipped home, each run in a new JVM behind the licence check
 * (BehindCheck), and the rules they rest on.
 */
public class CollectorTest
{
  /** A fresh state folder of a registered collector, its targets discovered. */
  private static File discovered() throws Exception
  {
    File state = Files.createTempDirectory("ccr-state").toFile();
    // The customer org id marks the collector as registered;
    // unregisteredCollectorFailsToAuthenticate deletes this file to get the opposite case.
    TestHome.write(state, "config/ccr.properties", "ccr.customer_org_id=4711\n");
    assertEquals(0, run(state, "discover").code);
    return state;
  }

  private static TestHome.Result run(File state, String... args) throws Exception
  {
    return TestHome.java(state, null, BehindCheck.class.getName(), args);
  }

  /** The one upload file of the state, parsed. */
  private static Document upload(File state) throws Exception
  {
    File[] files = new File(state, "state/upload").listFiles((d, n) -> n.endsWith(".xml"));
    // Exactly one XML file is required, so a run that leaves a second upload file fails here.
    assertEquals(1, files.length);
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[0]);
  }

  /** The rows of the rowset whose attribute has the value, null when there is no such rowset. */
  private static NodeList rows(Document doc, String attr, String value)
  {
    NodeList rowsets = doc.getElementsByTagName("ROWSET");
    for (int i = 0; i < rowsets.getLength(); i++)
    {
      Element rowset = (Element) rowsets.item(i);
      // getAttribute returns an empty string for a missing attribute, so rowsets without it never
      // match a non-empty value. The first match wins.
      if (rowset.getAttribute(attr).equals(value))
      {
        return rowset.getElementsByTagName("ROW");
      }
    }
    return null;
  }

  @Test
  public void stopsAtTheLicenceAgreement() throws Exception
  {
    File state = TestHome.setUp();
    // Started through Collector itself, the run must stop before collecting: exit code 3, the
    // licence message, and no upload folder.
    TestHome.Result r = TestHome.java(state, null, Collector.class.getName(), "collect");
    assertEquals(r.out, 3, r.code);
    assertTrue(r.out, r.out.contains("The License Agreement has not been accepted."));
    assertFalse(new File(state, "state/upload").exists());
  }

  @Test
  public void discoverWritesTheHostTarget() throws Exception
  {
    String targets = TestHome.read(new File(discovered(), "config/default/targets.xml"));
    assertTrue(targets, targets.contains("<Target TYPE=\"host\" NAME=\"" + Hostname.getHostname() + "\""));
  }

  @Test
  public void collectWritesTheUploadFile() throws Exception
  {
    File state = discovered();
    // The command line has no words at all; the test expects this to collect.
    assertEquals(0, run(state).code);
    Document doc = upload(state);
    assertEquals("UPLOAD", doc.getDocumentElement().getTagName());
    String guid = doc.getDocumentElement().getAttribute("TARGET_GUID");
    // Each upload XML has a .ser collection-state file beside it, named from the same GUID.
    assertTrue(new File(state, "state/upload/" + guid + "-host_configuration.ser").isFile());
    assertEquals(Hostname.getHostname(), doc.getElementsByTagName("TARGET_NAME").item(0).getTextContent());
    assertTrue(rows(doc, "TABLE", "ECM_HW_NIC").getLength() > 0);
    assertTrue(rows(doc, "TABLE", "KernelParameter").getLength() > 0);
    assertTrue(rows(doc, "TABLE", "MGMT_LONG_TEXT").getLength() > 0);
    assertEquals(1, rows(doc, "TYPE_NAME", "OperatingSystem").getLength());
  }

  @Test
  public void disabledColumnGoesOutEmptyAndAnnotationIsAdded() throws Exception
  {
    File state = discovered();
    // Turns off the inet_address column of the host's ECM_HW_NIC table. The column still appears
    // in every row but empty, while other columns such as MAC_ADDRESS keep their values.
    TestHome.write(state, "config/collector.properties", "ccr.metric.host.ecm_hw_nic.inet_address=false\n");
    // The text of the -annotation qualifier comes back in the MGMT_ECM_SNAPSHOT_ANNOTATION rowset.
    assertEquals(0, run(state, "collect", "-annotation=before the upgrade").code);
    Document doc = upload(state);
    assertEquals("before the upgrade", rows(doc, "TABLE", "MGMT_ECM_SNAPSHOT_ANNOTATION").item(0).getTextContent().trim());
    NodeList inet = doc.getElementsByTagName("INET_ADDRESS");
    assertTrue(inet.getLength() > 0);
    for (int i = 0; i < inet.getLength(); i++)
    {
      assertEquals("", inet.item(i).getTextContent());
    }
    assertTrue(doc.getElementsByTagName("MAC_ADDRESS").item(0).getTextContent().length() > 0);
  }

  @Test
  public void incrementalMetricSendsOnlyChangedRows() throws Exception
  {
    File state = discovered();
    assertEquals(0, run(state, "collect").code);
    File previous = new File(state, "state/previous");
    previous.mkdirs();
    // Moving the .ser files into state/previous makes the first collection the baseline that the
    // second collect compares against.
    for (File ser : new File(state, "state/upload").listFiles((d, n) -> n.endsWith(".ser")))
    {
      assertTrue(ser.renameTo(new File(previous, ser.getName())));
    }
    assertEquals(0, run(state, "collect").code);
    // upload() still finds one XML file. The unchanged KernelParameter rows drop their whole
    // rowset, while ECM_HW_NIC is sent again.
    Document doc = upload(state);
    assertEquals(null, rows(doc, "TABLE", "KernelParameter"));
    assertTrue(rows(doc, "TABLE", "ECM_HW_NIC").getLength() > 0);
  }

  @Test
  public void typeWithoutMetadataIsDropped() throws Exception
  {
    File state = discovered();
    // A custom target of an unknown type must not fail the run: it is skipped, only the host's
    // upload is written, and the log names the type.
    TestHome.write(state, "config/targets.xml", "<Targets><Target TYPE=\"no_such_type\" NAME=\"t1\"/></Targets>\n");
    assertEquals(0, run(state, "collect").code);
    assertEquals(Hostname.getHostname(), upload(state).getElementsByTagName("TARGET_NAME").item(0).getTextContent());
    assertTrue(TestHome.read(new File(state, "log/collector.log")).contains("no_such_type is not a supportable type"));
  }

  @Test
  public void unknownCommandFails() throws Exception
  {
    // One misspelt word fails the whole command line with exit code 3, even when it follows a
    // valid command.
    TestHome.Result r = run(discovered(), "discover", "colect");
    assertEquals(r.out, 3, r.code);
    assertTrue(r.out, r.out.contains("Unknown command \"colect\""));
  }

  @Test
  public void unregisteredCollectorFailsToAuthenticate() throws Exception
  {
    File state = discovered();
    new File(state, "config/ccr.properties").delete();
    // With -diagnostic, the missing registration maps to its own exit code, 7.
    TestHome.Result r = run(state, "collect", "-diagnostic");
    assertEquals(r.out, 7, r.code);
    assertTrue(r.out, r.out.contains("The collector is not registered"));
  }
}
