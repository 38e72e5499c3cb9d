/*
 * Runs a discovery, marks the local machine's host target disabled through an override built from
 * SAX attributes, and writes the custom targets file. It then checks that a collection run in a
 * separate JVM uploads nothing. The order matters: discovery must run first so TargetManager has
 * targets to override, and targets.xml must be written before the collect run starts.
 */
package oracle.sysman.ccr.collector.targets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;

import oracle.sysman.ccr.TestHome;
import oracle.sysman.ccr.collector.BehindCheck;
import oracle.sysman.ccr.util.Hostname;

import org.junit.Test;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A discovered target disabled through TargetManager and written to the custom targets.xml
 * is read back disabled and not collected.
 */
public class CustomTargetsTest
{
  @Test
  public void disabledTargetIsNotCollected() throws Exception
  {
    File state = TestHome.setUp();
    TestHome.write(state, "config/ccr.properties", "ccr.customer_org_id=4711\n");
    // Discovery must exit 0 first, so a failure there is not mistaken for a failure of the later
    // checks.
    assertEquals(0, BehindCheck.run("discover"));

    TargetManager manager = TargetManager.getInstance();
    manager.processTargets();
    AttributesImpl attrib = new AttributesImpl();
    attrib.addAttribute("", "", Target.ATTR_NAME, "CDATA", Hostname.getHostname());
    attrib.addAttribute("", "", Target.ATTR_TYPE, "CDATA", Target.HOST_TARGET);
    attrib.addAttribute("", "", Target.ATTR_DISABLED, "CDATA", "true");
    // The name is the machine's own hostname so the override matches the discovered host target;
    // overrideTarget must answer true for it.
    assertTrue(manager.overrideTarget(new CustomTarget(attrib)));
    HashMap custom = manager.getAllCustomTargets();
    // The custom targets map is keyed by target type and holds, under the host type, a map with
    // exactly the one overridden target.
    assertEquals(1, ((HashMap) custom.get(Target.HOST_TARGET)).size());
    manager.writeCustomTargets(custom);
    String written = TestHome.read(new File(state, "config/targets.xml"));
    assertTrue(written.contains("DISABLED=\"true\""));
    // with its properties
    assertTrue(written, written.contains(" NAME=\"" + Target.ATTR_DISPLAY_NAME + "\" VALUE=\""));

    TestHome.Result r = TestHome.java(state, null, BehindCheck.class.getName(), "collect");
    assertEquals(r.out, 0, r.code);
    // No .xml file in state/upload means the disabled host gave nothing to upload, while the
    // collect run itself still exits 0.
    assertEquals(0, new File(state, "state/upload").list((d, n) -> n.endsWith(".xml")).length);
  }
}
