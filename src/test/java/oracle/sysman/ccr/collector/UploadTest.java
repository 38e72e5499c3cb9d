/*
 * Each test writes a registered state whose endpoint points at a local port, runs commands through
 * BehindCheck in a child JVM, and checks what the ReceivingServer received or what stayed in
 * state/upload. The first test covers a full discover, collect and upload round, then the
 * incremental collect that follows. The second covers the refusals when the collector is
 * disconnected or when nothing listens on the port.
 */
package oracle.sysman.ccr.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResultList;

import org.junit.Test;

import receiver.ReceivingServer;

/**
 * Upload, in a new JVM behind the licence check (BehindCheck), to the receiving-server
 * stand-in started here.
 */
public class UploadTest
{
  private static File state(int port, String collectorProperties) throws Exception
  {
    File state = Files.createTempDirectory("ccr-state").toFile();
    // Registration and the upload endpoint live in ccr.properties; collectorProperties adds user
    // settings such as disconnected mode.
    TestHome.write(state, "config/ccr.properties", "ccr.customer_org_id=4711\n"
        + "ccr.endpoint=http://localhost:" + port + "/emccr/upload\n");
    TestHome.write(state, "config/collector.properties", collectorProperties);
    return state;
  }

  private static TestHome.Result run(File state, String... args) throws Exception
  {
    return TestHome.java(state, null, BehindCheck.class.getName(), args);
  }

  @Test
  public void uploadSendsEachFileAndKeepsItsState() throws Exception
  {
    File served = Files.createTempDirectory("ccr-received").toFile();
    int port = ReceivingServer.start(served, 0, null).getAddress().getPort();
    File state = state(port, "");
    // A target on another host makes one of the two uploads a proxy upload.
    TestHome.write(state, "config/targets.xml",
        "<Targets><Target TYPE=\"host\" NAME=\"far.example\" ON_HOST=\"far.example\"/></Targets>\n");
    TestHome.Result r = run(state, "discover", "collect", "upload");
    assertEquals(r.out, 0, r.code);

    assertEquals(2, served.list((d, n) -> n.startsWith("upload-")).length);
    assertEquals(0, new File(state, "state/upload").list((d, n) -> n.endsWith(".xml")).length);
    String[] sent = TestHome.read(new File(served, "received.txt")).split("\n");
    assertEquals(2, sent.length);
    for (String line : sent)
    {
      // Each line of received.txt is a file name, followed by ? and the query string sent with
      // that file.
      String xml = TestHome.read(new File(served, line.substring(0, line.indexOf('?'))));
      // (?s) lets .*? cross line breaks, so the whole text is replaced by the first TARGET_GUID
      // value.
      String guid = xml.replaceAll("(?s).*?TARGET_GUID=\"(\\w+)\".*", "$1");
      File kept = new File(state, "state/previous/" + guid + "-host_configuration.ser");
      // the kept state still knows when it was collected
      assertTrue(CollectionResultList.inflate(kept.getPath()).getCollectionTSwTZ()
          .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .+"));
      boolean proxy = xml.contains("<TARGET_NAME>far.example</TARGET_NAME>");
      // Only the far.example upload carries the proxy parameters, ending in its host and the
      // ORACLE_HOME; the local upload must not end that way.
      assertEquals(line, proxy,
          line.endsWith("&X-ORCL-PROXY=true&X-ORCL-PHOST=far.example&X-ORCL-PHOME=" + TestHome.ORACLE_HOME));
      assertTrue(line, line.contains("&X-ORCL-ORGI=4711&"));
    }

    // Upload moved the .ser files to state/previous, so this collect leaves the unchanged
    // KernelParameter rowset out of both files.
    assertEquals(0, run(state, "collect").code);
    File[] again = new File(state, "state/upload").listFiles((d, n) -> n.endsWith(".xml"));
    assertEquals(2, again.length);
    for (File file : again)
    {
      String xml = TestHome.read(file);
      assertTrue(xml.contains("TABLE=\"ECM_HW_NIC\""));
      assertFalse(xml.contains("TABLE=\"KernelParameter\""));
    }
  }

  @Test
  public void uploadIsRefusedWhenDisconnectedOrUnreachable() throws Exception
  {
    // The refusal message is expected even though port 1 is never served.
    TestHome.Result r = run(state(1, "ccr.disconnected=true\n"), "upload");
    assertEquals(r.out, 3, r.code);
    assertTrue(r.out, r.out.contains("disconnected mode (ccr.disconnected): it uploads nothing"));

    // Binding to port 0 and then closing the socket gives a free port that nothing listens on, so
    // the upload cannot connect.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    File state = state(port, "");
    r = run(state, "discover", "collect", "upload", "-diagnostic");
    // With -diagnostic the failed connection gives 6, and the collected XML stays in state/upload
    // for a later attempt.
    assertEquals(r.out, 6, r.code);
    assertEquals(1, new File(state, "state/upload").list((d, n) -> n.endsWith(".xml")).length);
  }
}
