/*
 * Starts, once for the class, a plain http receiving server and four https ones whose certificates
 * differ only in subject, all storing into one served folder. It then drives EndPoint against
 * them. stored() asserts exactly one matching file and deletes it, so each exchange must be
 * checked before the next one that writes the same prefix. The tests cover registration, updates,
 * file download, diagnostics and upload. They also cover the host-name check on the server
 * certificate and EndPoint's messages for an unknown host, a closed port and an unexpected answer.
 */
package oracle.sysman.ccr.netmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.util.Vector;

import HTTPClient.NVPair;
import HTTPClient.URI;

import com.sun.net.httpserver.HttpServer;

import oracle.sysman.ccr.TestHome;

import org.junit.BeforeClass;
import org.junit.Test;

import receiver.ReceivingServer;

/**
 * EndPoint's exchanges with the receiving server stand-in, over http and https, and the
 * failures it reports in its own words.
 */
public class EndPointTest
{
  /**
   * The upload sent by every test, which the servers must store byte for byte for the equality
   * checks to pass.
   */
  static final String UPLOAD = "<UPLOAD PROXY=\"true\" PHOST=\"ph\" PHOME=\"/ph\"><ROWSET NAME=\"m\"/></UPLOAD>";

  /**
   * The URLs (protocol, localhost and port) of the servers started in start(); tests append the
   * path to them.
   */
  private static File s_state;
  private static File s_served;
  private static String s_http;
  private static String s_https;
  private static String s_otherHttps;
  private static String s_cnOnlyHttps;
  private static String s_cnLastHttps;

  /**
   * All servers bind port 0 and share s_served, so each test must consume its own stored files
   * through stored().
   */
  @BeforeClass
  public static void start() throws Exception
  {
    s_state = TestHome.setUp();
    s_served = new File(s_state, "served");
    // all certificates are trusted; all but the second name the host the URL names
    TestHome.write(s_state, "config/trusted.pem", keystore(s_state, "localhost", "CN=localhost, OU=test, O=test")
        + keystore(s_state, "elsewhere", "CN=elsewhere.invalid, OU=test, O=test") + keystore(s_state, "cnonly", "CN=localhost")
        + keystore(s_state, "cnlast", "O=test, CN=localhost"));
    // null starts plain http; otherwise the server gets the PKCS12 store path and password that
    // keystore() used.
    s_http = url(ReceivingServer.start(s_served, 0, null), "http");
    s_https = url(ReceivingServer.start(s_served, 0, s_state + "/localhost.p12:secret"), "https");
    s_otherHttps = url(ReceivingServer.start(s_served, 0, s_state + "/elsewhere.p12:secret"), "https");
    s_cnOnlyHttps = url(ReceivingServer.start(s_served, 0, s_state + "/cnonly.p12:secret"), "https");
    s_cnLastHttps = url(ReceivingServer.start(s_served, 0, s_state + "/cnlast.p12:secret"), "https");
  }

  /** A key pair for the subject dname in STATE/NAME.p12; answers its certificate in PEM. */
  static String keystore(File state, String name, String dname) throws Exception
  {
    // keytool is taken from the running JDK, so it need not be on the PATH.
    String keytool = System.getProperty("java.home") + "/bin/keytool";
    String store = state + "/" + name + ".p12";
    // RSA key pair with alias k, valid two days, in a PKCS12 store under the same password the
    // servers are given.
    run(keytool, "-genkeypair", "-alias", "k", "-keyalg", "RSA", "-dname", dname,
        "-validity", "2", "-keystore", store, "-storepass", "secret", "-storetype", "PKCS12");
    // -rfc exports the certificate as PEM text, which callers concatenate into trusted.pem.
    return run(keytool, "-exportcert", "-rfc", "-alias", "k", "-keystore", store, "-storepass", "secret");
  }

  private static String run(String... cmd) throws Exception
  {
    // stderr is merged into stdout so a failing keytool's message becomes the assertion message;
    // reading all output before waitFor keeps the process from blocking on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  private static String url(HttpServer server, String protocol)
  {
    return protocol + "://localhost:" + server.getAddress().getPort();
  }

  static EndPoint endPoint(String url) throws Exception
  {
    // Every EndPoint uses host testhost and the state folder, whose config/trusted.pem holds the
    // certificates made in start().
    return new EndPoint(new URI(url), "testhost", TestHome.ORACLE_HOME.getPath(), "42", null, s_state.getPath());
  }

  /** The one file the server stored under a name starting with prefix. */
  static String stored(File served, String prefix) throws Exception
  {
    // Exactly one match is required; deleting it afterwards lets the next check on the same prefix
    // see only the new file.
    File[] files = served.listFiles((dir, name) -> name.startsWith(prefix));
    assertEquals(1, files.length);
    String text = TestHome.read(files[0]);
    files[0].delete();
    return text;
  }

  @Test
  public void exchangesWithServer() throws Exception
  {
    // The answer begins with the URL-encoded fields, @ becoming %40, and the server must have
    // stored that same line plus a newline.
    String answer = endPoint(s_http + EndPoint.REGISTRATION_URI).registerUser("CSI-1", "me@example.com", "US", null);
    assertTrue(answer, answer.startsWith("X-ORCL-CUST=CSI-1&X-ORCL-META=me%40example.com&X-ORCL-CTRY=US&X-ORCL-HOST=testhost"));
    assertEquals(answer + "\n", stored(s_served, "registrations"));

    EndPoint ep = endPoint(s_http + "/emccr/getUpdates");
    // The server is expected to answer getUpdates with the contents of served/updates.xml.
    TestHome.write(s_served, "updates.xml", "<Updates/>");
    Vector params = new Vector();
    params.add(new NVPair("X-ORCL-HOST", "testhost"));
    assertEquals("<Updates/>", ep.getUpdates(params));

    TestHome.write(s_served, "kits/k.txt", "kit");
    assertEquals("kit", new String(ep.getFile("/kits/k.txt").readAllBytes()));
    try
    {
      ep.getFile("/kits/none.txt");
      fail();
    }
    catch (FileNotFoundException e)
    {
      // A missing file must come as FileNotFoundException whose message names the full URL.
      assertEquals("File not found on the server: " + s_http + "/kits/none.txt", e.getMessage());
    }

    // The request must still go through with a null-valued header, and the reply reports the 5
    // bytes of trace.
    byte[] reply = ep.sendDiagnosticRequest("/emccr/diagnostic", "trace".getBytes(),
        new NVPair[] { new NVPair("X-ORCL-HOST", "testhost"), new NVPair("X-ORCL-NONE", null) });
    assertEquals("RECEIVED 5 bytes", new String(reply));
    assertEquals("trace", stored(s_served, "diagnostic"));

    endPoint(s_http + "/emccr/upload").sendContent(TestHome.write(s_state, "u.xml", UPLOAD));
    assertEquals(UPLOAD, stored(s_served, "upload"));
  }

  @Test
  public void httpsChecksTheCertificateName() throws Exception
  {
    // The CN localhost matches the URL host, so both this subject and the CN-only one below must
    // be accepted.
    endPoint(s_https + "/emccr/upload").sendContent(TestHome.write(s_state, "u.xml", UPLOAD));
    assertEquals(UPLOAD, stored(s_served, "upload"));
    // a subject with the CN alone
    endPoint(s_cnOnlyHttps + "/emccr/upload").sendContent(TestHome.write(s_state, "u.xml", UPLOAD));
    assertEquals(UPLOAD, stored(s_served, "upload"));

    // The elsewhere certificate is trusted but names another host; assertRefused only builds the
    // EndPoint, so the check must happen in the constructor.
    assertRefused(s_otherHttps + "/emccr/upload",
        "The server certificate does not belong to the host of the receiving server URL");
    // a subject whose CN does not lead names no host
    assertRefused(s_cnLastHttps + "/emccr/upload",
        "The server certificate does not belong to the host of the receiving server URL");
  }

  @Test
  public void failuresGiveOwnMessages() throws Exception
  {
    // The .invalid domain never resolves, so this always reaches the unknown-host message.
    assertRefused("http://nohost.invalid/emccr/upload",
        "Unknown host nohost.invalid: check the receiving server setting (ccr.endpoint in ccr.properties)");

    // Binding port 0 and closing it gives a port just found free, so connecting there is refused.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    assertRefused("http://localhost:" + closed.getLocalPort() + "/emccr/upload", "Unable to connect to the receiving server");

    // a server that takes the post but does not answer SUCCESS
    try
    {
      // This path is stored under diagnostic and answered OK rather than SUCCESS, so sendContent
      // must throw with the answer in its message.
      endPoint(s_http + "/emccr/elsewhere").sendContent(TestHome.write(s_state, "u.xml", UPLOAD));
      fail();
    }
    catch (NetworkException e)
    {
      assertEquals("Unexpected response from the server at " + s_http + "/emccr/elsewhere: OK", e.getMessage());
    }
    assertEquals(UPLOAD, stored(s_served, "diagnostic"));
  }

  /**
   * Only builds the EndPoint: the URL must fail in the constructor with exactly this message, and
   * fail(url) names a URL that was wrongly accepted.
   */
  private static void assertRefused(String url, String message) throws Exception
  {
    try
    {
      endPoint(url);
      fail(url);
    }
    catch (NetworkException e)
    {
      assertEquals(message, e.getMessage());
    }
  }
}
