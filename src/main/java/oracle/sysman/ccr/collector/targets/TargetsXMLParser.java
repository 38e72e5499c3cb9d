/*
 * SAX handler that builds one Target per Target element and passes it to endTarget when the
 * element closes. The open target lives in a field between the start and end events, and Property
 * elements outside it are ignored. Subclasses choose the Target class and the fate of a finished
 * target through the two protected hooks.
 */
package oracle.sysman.ccr.collector.targets;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a targets.xml: each <code>&lt;Target ...&gt;</code> with its
 * <code>&lt;Property .../&gt;</code> elements becomes a Target of the TargetManager.
 */
public class TargetsXMLParser extends DefaultHandler
{
  private Target m_target = null;

  protected Target createTarget(Attributes attrib) throws SAXException
  {
    return new Target(attrib);
  }

  /**
   * Hands a fully read target to the TargetManager.
   */
  protected void endTarget(Target target)
  {
    TargetManager.getInstance().addTarget(target);
  }

  public void startElement(String uri, String localName, String qName, Attributes attrib)
      throws SAXException
  {
    if (qName.equals(Target.TARGET))
    {
      m_target = createTarget(attrib);
    }
    else if (qName.equals(TargetProperty.PROPERTY) && m_target != null)
    {
      m_target.addProperty(attrib);
    }
  }

  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    if (qName.equals(Target.TARGET))
    {
      endTarget(m_target);
      // Clearing the field keeps later Property elements outside any Target from attaching to the
      // finished one.
      m_target = null;
    }
  }
}
