/*
 * Drives UplinkHomeConfigWriter against a fresh state folder. Setting a value that matches the
 * current one writes no file. A changed setting lands in config/collector.properties and is
 * printed by UplinkHomeConfig run in a separate JVM. A removed setting disappears from both the
 * file and the in-process config.
 */
package oracle.sysman.ccr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import oracle.sysman.ccr.TestHome;

import org.junit.Test;

/**
 * A setting persisted by UplinkHomeConfigWriter, as a later start reads it.
 */
public class ConfigWriterTest
{
  @Test
  public void persistsAndRemovesASetting() throws Exception
  {
    File state = TestHome.setUp();
    File file = new File(state, "config/collector.properties");
    UplinkHomeConfigWriter writer = (UplinkHomeConfigWriter) UplinkHomeConfigWriter.getInstance();

    // nothing changed: nothing written
    writer.setProperty("ccr.disconnected", "false");
    writer.persistProperties();
    // ccr.disconnected=false is expected to match the current value, so persistProperties does not
    // create collector.properties at all.
    assertFalse(file.exists());

    writer.setProperty("ccr.fail_on_error", "true");
    writer.persistProperties();
    // A separate JVM reads the file afresh, as a later start would.
    TestHome.Result shown = TestHome.java(state, null, UplinkHomeConfig.class.getName());
    assertTrue(shown.out, shown.out.contains("ccr.fail_on_error=true\n"));

    writer.removeProperty("ccr.fail_on_error");
    writer.persistProperties();
    assertFalse(TestHome.read(file).contains("ccr.fail_on_error"));
    // Besides the file, the in-process UplinkHomeConfig must no longer answer the removed key.
    assertEquals(null, UplinkHomeConfig.getInstance().getProperty("ccr.fail_on_error"));
  }
}
