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
 * J5: an upload through a proxy that asks for credentials, answered from ccr.properties.
 */
public class EndPointProxyTest
{
  @Test
  public void uploadsThroughProxy() throws Exception
  {
    File state = TestHome.setUp();
    File served = new File(state, "served");
    // the stand-in is both the proxy and the server behind it
    int port = ReceivingServer.start(served, 0, null, "ccruser:s3cret").getAddress().getPort();
    String endpoint = "http://localhost:" + port + "/emccr/upload";
    File props = TestHome.write(state, "config/ccr.properties", "ccr.endpoint=" + endpoint
        + "\nhttp.proxyHost=localhost\nhttp.proxyPort=" + port + "\nhttp.proxyUser=ccruser\nhttp.proxyPassword=s3cret\n");
    // as the collector starts: the password is encrypted on disk, clear in memory
    UplinkSystemConfigWriter.getInstance();
    assertFalse(TestHome.read(props).contains("s3cret"));

    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    try
    {
      new EndPoint(new URI(UplinkSystemConfig.getInstance().getProperty("ccr.endpoint")), "testhost",
          TestHome.ORACLE_HOME.getPath(), "42", null, state.getPath())
          .sendContent(TestHome.write(state, "u.xml", EndPointTest.UPLOAD));
    }
    finally
    {
      System.setOut(out);
    }
    assertEquals(EndPointTest.UPLOAD, EndPointTest.stored(served, "upload"));
    // the request went to the proxy, was refused, then sent on with the credentials
    String proxied = "POST " + endpoint;
    assertTrue(log.toString(), log.toString().contains(proxied + " 407\n") && log.toString().contains(proxied + " 200\n"));
  }
}
