/*
 * Starts the Collector in a separate JVM against a ccr.properties holding a clear proxy password.
 * It checks that the start rewrites the file with the password encrypted under a stored seed. A
 * later load in this JVM must then give the clear password in memory and leave the file untouched.
 * The same must hold when the file sits in ORACLE_HOME's ccr/config instead of the state folder.
 * Decrypting the stored value with the stored seed is how the test shows it is the original
 * password.
 */
package oracle.sysman.ccr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.netmgr.CCRProxyAuthorization;
import oracle.sysman.util.crypt.Crypt;

import org.junit.Test;

/**
 * A clear proxy password in the state folder's ccr.properties, across two starts.
 */
public class ProxyPasswordTest
{
  private static Properties load(File file) throws Exception
  {
    Properties props = new Properties();
    FileInputStream in = new FileInputStream(file);
    props.load(in);
    in.close();
    return props;
  }

  @Test
  public void firstStartEncryptsNextStartDecryptsInMemory() throws Exception
  {
    File state = TestHome.setUp();
    File file = TestHome.write(state, "config/ccr.properties", "http.proxyUser=me\nhttp.proxyPassword=secret\n");

    // the start stops at the licence-agreement check, after the settings writer ran
    TestHome.Result start = TestHome.java(state, null, "oracle.sysman.ccr.collector.Collector", "collect");
    // Exit code 3 is the expected stop at the licence-agreement check; any other code fails with
    // the child's output as the message.
    assertEquals(start.out, 3, start.code);
    Properties written = load(file);
    assertEquals("true", written.getProperty(UplinkSystemConfig.PROXY_PSWD_ENCRYPTED));
    String encrypted = written.getProperty(UplinkSystemConfig.PROXY_PASSWORD);
    // Besides the encrypted flag being true, the clear password must appear nowhere in the
    // rewritten file text.
    assertFalse(TestHome.read(file).contains("secret"));
    assertEquals("secret", new Crypt().decrypt(encrypted, written.getProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED)));

    // already encrypted: clear in memory, the file untouched
    String before = TestHome.read(file);
    // Creating the writer instance stands for a start in this JVM; since the file already says
    // encrypted, only the in-memory value is expected to change.
    UplinkSystemConfigWriter.getInstance();
    assertEquals("secret", UplinkSystemConfig.getInstance().getProperty(UplinkSystemConfig.PROXY_PASSWORD));
    // CCRProxyAuthorization is expected to answer a prompt from the same in-memory value, so it
    // also gives the clear password, even with a null challenge.
    assertEquals("secret", new CCRProxyAuthorization().getUsernamePassword(null, true).getValue());
    assertEquals(before, TestHome.read(file));
  }

  @Test
  public void passwordInTheSystemFileKeepsItsSeed() throws Exception
  {
    File state = TestHome.setUp();
    File home = new File(state, "home");
    File file = TestHome.write(home, "ccr/config/ccr.properties", "http.proxyUser=me\nhttp.proxyPassword=secret\n");
    String defaults = new File(TestHome.ORACLE_HOME, "ccr/config/default").getPath();
    // ORACLE_HOME is moved to state/home so its ccr/config/ccr.properties is the file under test,
    // while both config overrides point at the default folder under TestHome.ORACLE_HOME.
    String[] args = { "-DORACLE_HOME=" + home, "-DCCR_CONFIG=" + defaults, "-DCCR_SYSTEM_CONFIG=" + defaults, "collect" };

    TestHome.Result start = TestHome.java(state, null, "oracle.sysman.ccr.collector.Collector", args);
    assertEquals(start.out, 3, start.code);
    Properties written = load(file);
    assertEquals("secret", new Crypt().decrypt(written.getProperty(UplinkSystemConfig.PROXY_PASSWORD),
        written.getProperty(UplinkSystemConfig.CCR_PROXY_PSWD_SEED)));
    // the next start decrypts it
    start = TestHome.java(state, null, "oracle.sysman.ccr.collector.Collector", args);
    // The second start, which must decrypt with the stored seed, has to reach the same exit code
    // 3.
    assertEquals(start.out, 3, start.code);
  }
}
