/*
 * Starts a receiving server and a credential-checking proxy on free ports, then writes
 * ccr.properties pointing the endpoint and http.proxy settings at them. It sends one upload over
 * http and one over https, capturing what both servers print to System.out meanwhile. Each upload
 * is checked twice: by the file the server stored, and by log lines showing a 407 followed by a
 * 200. Together these show the credentials were sent only after the proxy asked for them.
 */
package oracle.sysman.ccr.netmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import HTTPClient.URI;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.common.UplinkSystemConfig;
import oracle.sysman.ccr.common.UplinkSystemConfigWriter;

import org.junit.Test;

import receiver.ReceivingServer;

/**
 * Uploads through a proxy that asks for credentials, answered from ccr.properties: an http
 * endpoint's request is sent to the proxy, an https endpoint is reached through its tunnel.
 */
public class EndPointProxyTest
{
  @Test
  public void uploadsThroughProxy() throws Exception
  {
    File state = TestHome.setUp();
    File served = new File(state, "served");
    // Port 0 lets the system pick free ports; the actual ones are read back from the bound
    // servers.
    int port = ReceivingServer.start(served, 0, null).getAddress().getPort();
    int proxyPort = ReceivingServer.proxy(0, "ccruser:s3cret").getLocalPort();
    String endpoint = "http://localhost:" + port + "/emccr/upload";
    File props = TestHome.write(state, "config/ccr.properties", "ccr.endpoint=" + endpoint
        + "\nhttp.proxyHost=localhost\nhttp.proxyPort=" + proxyPort + "\nhttp.proxyUser=ccruser\nhttp.proxyPassword=s3cret\n");
    // as the collector starts: the password is encrypted on disk, clear in memory
    UplinkSystemConfigWriter.getInstance();
    // The writer instance created just above must already have rewritten the file without the
    // clear password.
    assertFalse(TestHome.read(props).contains("s3cret"));

    // the request went to the proxy, was refused, then sent on with the credentials
    String log = upload(state, UplinkSystemConfig.getInstance().getProperty("ccr.endpoint"));
    // The endpoint was read back through UplinkSystemConfig, so the loaded configuration is part
    // of the path; the stored file must equal UPLOAD exactly.
    assertEquals(EndPointTest.UPLOAD, EndPointTest.stored(served, "upload"));
    // An http request through a proxy carries the absolute URL, so the log shows the full
    // endpoint, first refused with 407, then accepted with 200.
    assertTrue(log, log.contains("POST " + endpoint + " 407\n") && log.contains("POST " + endpoint + " 200\n"));

    // the tunnel was refused, then opened with the credentials
    TestHome.write(state, "config/trusted.pem", EndPointTest.keystore(state, "localhost", "CN=localhost"));
    // The certificate made for localhost was just written to trusted.pem, so the https endpoint
    // accepts this server.
    int httpsPort = ReceivingServer.start(served, 0, state + "/localhost.p12:secret").getAddress().getPort();
    log = upload(state, "https://localhost:" + httpsPort + "/emccr/upload");
    assertEquals(EndPointTest.UPLOAD, EndPointTest.stored(served, "upload"));
    String tunnel = "CONNECT localhost:" + httpsPort;
    // For https the proxy only sees CONNECT host:port, refused, then opened, while the POST inside
    // the tunnel carries the path alone.
    assertTrue(log, log.contains(tunnel + " 407\n") && log.contains(tunnel + " 200\n")
        && log.contains("POST /emccr/upload 200\n"));
  }

  /** Sends the upload to the endpoint; answers what the servers printed meanwhile. */
  private static String upload(File state, String endpoint) throws Exception
  {
    // System.out is swapped for a buffer so the servers' lines can be returned, and restored in
    // finally even when sendContent throws.
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    try
    {
      // u.xml is rewritten with the upload text on every call before it is sent.
      new EndPoint(new URI(endpoint), "testhost", TestHome.ORACLE_HOME.getPath(), "42", null, state.getPath())
          .sendContent(TestHome.write(state, "u.xml", EndPointTest.UPLOAD));
    }
    finally
    {
      System.setOut(out);
    }
    return log.toString();
  }
}
