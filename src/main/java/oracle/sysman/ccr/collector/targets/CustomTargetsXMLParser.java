/*
 * Specializes TargetsXMLParser through its two hooks: each element becomes a CustomTarget, and
 * each finished one is added to TargetManager only when overrideTarget returns false.
 */
package oracle.sysman.ccr.collector.targets;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the custom targets.xml: a custom target overrides the disabled flag of the discovered
 * target with its key, and is added when there is none.
 */
public class CustomTargetsXMLParser extends TargetsXMLParser
{
  protected Target createTarget(Attributes attrib) throws SAXException
  {
    return new CustomTarget(attrib);
  }

  protected void endTarget(Target target)
  {
    TargetManager manager = TargetManager.getInstance();
    if (!manager.overrideTarget((CustomTarget) target))
    {
      manager.addTarget(target);
    }
  }
}
