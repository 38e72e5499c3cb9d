/*
 * Computes one target property at collection time: evaluate runs the command through MetricResult
 * for the given target and stores the trimmed output under the property's name in the target's
 * m_env map. A failed run is rethrown as a SAXException naming the property, with the IOException
 * as cause.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.io.IOException;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.targets.Target;

import org.xml.sax.SAXException;

/**
 * A target property computed at collection time: the trimmed output of a command.
 */
public class DynamicProperties
{
  private String m_strName = null;
  private String m_strCommand = null;

  public DynamicProperties(String strName, String strCommand)
  {
    m_strName = strName;
    m_strCommand = strCommand;
  }

  /**
   * Puts the property's value in the target's m_env.
   */
  public void evaluate(Target target) throws SAXException
  {
    try
    {
      target.m_env.put(m_strName, MetricResult.runCommand(m_strCommand, target).trim());
    }
    catch (IOException e)
    {
      throw new SAXException("Dynamic property " + m_strName + ": " + e.getMessage(), e);
    }
  }
}
