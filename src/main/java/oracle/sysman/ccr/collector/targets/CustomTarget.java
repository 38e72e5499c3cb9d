/*
 * A Target built from the custom file's element attributes exactly as Target is; its own type is
 * what TargetManager's overrideTarget takes.
 */
package oracle.sysman.ccr.collector.targets;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A target of the custom targets.xml: it enables or disables a discovered target, or adds one.
 */
public class CustomTarget extends Target
{
  public CustomTarget(Attributes attrib) throws SAXException
  {
    super(attrib);
  }
}
