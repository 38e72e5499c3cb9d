/*
 * Builds Config objects over three temporary folders (base, user, host) and checks how their
 * t.properties layers combine and how system properties join in. It also checks that a system
 * property named by the override key redirects the base folder, and how ${name} references and the
 * typed getters resolve. Each test writes its files under a fresh temp directory. System
 * properties set here without being cleared stay set for the rest of the JVM.
 */
package oracle.sysman.ccr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import oracle.sysman.ccr.TestHome;

import org.junit.Test;

/**
 * Config's layers, ${name} expansion and typed getters.
 */
public class ConfigTest
{
  /**
   * An empty anonymous subclass of Config is created; the fourth argument names the system
   * property that replaces the base folder, and the fifth is passed as null.
   */
  private static Config load(File base, File user, File host) throws Exception
  {
    return new Config("t.properties", base.getPath(), user.getPath(), "ConfigTest.dir", null, host.getPath()) {};
  }

  @Test
  public void laterLayersWinAndSystemPropertiesAreFiltered() throws Exception
  {
    File dir = Files.createTempDirectory("cfg").toFile();
    File base = TestHome.write(dir, "base/t.properties", "a=base\nb=base\nc=base\nplain=base\n").getParentFile();
    File user = TestHome.write(dir, "user/t.properties", "b=user\nc=user\n").getParentFile();
    File host = TestHome.write(dir, "host/t.properties", "c=host\n").getParentFile();
    System.setProperty("plain", "sys");
    System.setProperty("oracle.sysman.ccr.configtest", "sys");
    System.setProperty("unrelated.configtest", "sys");

    // Expected precedence, traced: a is only in base; b in base and user gives user; c in all
    // three gives host; plain is in base but also a system property, so sys wins over every file.
    Config config = load(base, user, host);
    assertEquals("base", config.getProperty("a"));
    assertEquals("user", config.getProperty("b"));
    assertEquals("host", config.getProperty("c"));
    assertEquals("sys", config.getProperty("plain"));
    assertEquals("sys", config.getProperty("oracle.sysman.ccr.configtest"));
    // The test expects a system property to be taken only when its name is already a file key
    // (plain) or starts with oracle.sysman.ccr; unrelated.configtest is neither, so the answer is
    // null.
    assertNull(config.getProperty("unrelated.configtest"));

    // the system property named by the override key replaces the base folder
    File other = TestHome.write(dir, "other/t.properties", "a=other\n").getParentFile();
    System.setProperty("ConfigTest.dir", other.getPath());
    try
    {
      // Only base is replaced: user and host still layer over other/t.properties, but neither sets
      // a, so a comes from other.
      assertEquals("other", load(base, user, host).getProperty("a"));
    }
    finally
    {
      System.clearProperty("ConfigTest.dir");
    }
    // An override pointing at a folder without t.properties must throw FileNotFoundException;
    // missing user or host folders, which the later tests pass as the nonexistent none folder,
    // raise no error.
    System.setProperty("ConfigTest.dir", new File(dir, "none").getPath());
    try
    {
      load(base, user, host);
      throw new AssertionError("a missing base file must fail");
    }
    catch (FileNotFoundException e)
    {
      // expected
    }
    finally
    {
      // Clearing in finally keeps the override from leaking into later tests in the same JVM,
      // whether or not the expected exception came.
      System.clearProperty("ConfigTest.dir");
    }
  }

  @Test
  public void expandsKnownReferencesOnly() throws Exception
  {
    File dir = Files.createTempDirectory("cfg").toFile();
    System.setProperty("CFGTEST_A", "/opt");
    TestHome.write(dir, "base/t.properties",
        "p=${CFGTEST_A}/bin:${CFGTEST_A}\nq=${CFGTEST_UNSET}/x/${CFGTEST_A}\n");
    Config config = load(new File(dir, "base"), new File(dir, "none"), new File(dir, "none"));
    // Every occurrence of ${CFGTEST_A} is replaced, twice in p, giving /opt/bin:/opt.
    assertEquals("/opt/bin:/opt", config.getProperty("p"));
    // An unset reference stays literal while a known one after it is still expanded:
    // ${CFGTEST_UNSET}/x/ followed by /opt gives the double slash.
    assertEquals("${CFGTEST_UNSET}/x//opt", config.getProperty("q"));
  }

  @Test
  public void typedGetters() throws Exception
  {
    File dir = Files.createTempDirectory("cfg").toFile();
    TestHome.write(dir, "base/t.properties", "n= 12 \nbad=abc\nyes=TRUE\nno=yes\n");
    Config config = load(new File(dir, "base"), new File(dir, "none"), new File(dir, "none"));
    // The value " 12 " is trimmed and parsed to 12; the unparsable abc and the missing key both
    // fall back to the default 5.
    assertEquals(12, config.getProperty("n", 5));
    assertEquals(5, config.getProperty("bad", 5));
    assertEquals(5, config.getProperty("missing", 5));
    // TRUE counts as true regardless of case, but yes does not, so no answers false even with
    // default true; a missing key answers the default.
    assertTrue(config.getProperty("yes", false));
    assertFalse(config.getProperty("no", true));
    assertTrue(config.getProperty("missing", true));
    assertEquals("d", config.getProperty("missing", "d"));
  }
}
