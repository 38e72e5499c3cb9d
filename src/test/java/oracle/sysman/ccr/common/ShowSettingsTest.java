/*
 * Runs the main methods of UplinkHomeConfig, UplinkSystemConfig and AgentConfig in separate JVMs
 * and checks what they print. The home settings must include collector.properties with
 * ${CCR_CONFIG_HOME} expanded to the state folder, the passed oracle.sysman.ccr property and the
 * log file path under the state folder.
 */
package oracle.sysman.ccr.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import oracle.sysman.ccr.TestHome;

import org.junit.Test;

/**
 * The settings printers, started as the README starts them.
 */
public class ShowSettingsTest
{
  @Test
  public void printsLayeredSettings() throws Exception
  {
    File state = TestHome.setUp();
    TestHome.write(state, "config/collector.properties", "ccr.disconnected=true\nmine=${CCR_CONFIG_HOME}/x\n");

    // The expected output lists oracle.sysman.ccr.fromCommandLine=yes, given here as a -D
    // argument.
    TestHome.Result home = TestHome.java(state, null, UplinkHomeConfig.class.getName(),
        "-Doracle.sysman.ccr.fromCommandLine=yes");
    assertEquals(home.out, 0, home.code);
    assertTrue(home.out, home.out.contains("ccr.disconnected=true\n"));
    assertTrue(home.out, home.out.contains("mine=" + state + "/x\n"));
    assertTrue(home.out, home.out.contains("oracle.sysman.ccr.fromCommandLine=yes\n"));
    assertTrue(home.out, home.out.contains("log4j.appender.Rolling.File=" + state + "/log/collector.log\n"));

    TestHome.Result system = TestHome.java(state, null, UplinkSystemConfig.class.getName());
    assertTrue(system.out, system.out.contains("ccr.endpoint=http://localhost:4889/emccr/upload\n"));

    TestHome.Result agent = TestHome.java(state, null, AgentConfig.class.getName());
    // With no emd.properties in this state, AgentConfig is expected to exit nonzero and say it
    // could not load it.
    assertTrue(agent.out, agent.code != 0 && agent.out.contains("Unable to load config properties (emd.properties)"));
  }
}
