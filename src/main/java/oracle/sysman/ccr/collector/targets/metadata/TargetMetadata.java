/*
 * Loads one target type's metadata from <type>.xml in the collector home's metadata directory,
 * parsing it with SAX in the constructor with the object itself as handler. Parsing fills in the
 * display name, metadata version, cross-host flag, dynamic properties and named collections of
 * TableDescriptor lists, which the getters only return. A Column attaches to the last Metric and a
 * Metric to the last Collection, so each must follow its parent in the file.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The metadata of a target type, read from ccr/metadata/&lt;type&gt;.xml of the collector home:
 * <pre>
 * &lt;TargetMetadata TYPE="host" DISPLAY="Host" META_VER="1.0" CROSSES_HOSTS="false"&gt;
 *   &lt;DynamicProperty NAME="..." COMMAND="..."/&gt;
 *   &lt;Collection NAME="..."&gt;
 *     &lt;Metric NAME="..." [TABLE="..."] COMMAND="..." [DELIMITER="|"] [INCREMENTAL="true"]
 *             [CMDB_FORMAT="true"] [CMDB_PACKAGE="..." CMDB_TYPE="..." [CMDB_MODEL="CLASS"]]&gt;
 *       &lt;Column NAME="..." [LONG_TEXT="true"]/&gt;
 * </pre>
 * A command is split on blanks; ${NAME} in it is a target property or a collector setting.
 */
public class TargetMetadata extends DefaultHandler
{
  private String m_strDisplay = null;
  private String m_strMetadataVersion = null;
  private boolean m_bCrossesHosts = false;
  private Vector m_dynProps = new Vector();
  /**
   * LinkedHashMap keeps collections in file order; a repeated name replaces the earlier list but
   * keeps its first position.
   */
  private LinkedHashMap m_collections = new LinkedHashMap();
  /**
   * Last collection and metric started; set only in startElement and never cleared, since end tags
   * are not handled.
   */
  private Vector m_currentCollection = null;
  private TableDescriptor m_currentMetric = null;

  /**
   * @throws FileNotFoundException when the type has no metadata
   */
  public TargetMetadata(String strType) throws SAXException, FileNotFoundException
  {
    File file = new File(FileSpec.catfile(new String[] { Collector.getOracleHome(),
        UplinkPath.LIVE_LINK_PATH, UplinkPath.METADATA_PATH, strType + ".xml" }));
    // Opened before the try, so a missing file reaches the caller as FileNotFoundException rather
    // than wrapped in a SAXException.
    FileInputStream fis = new FileInputStream(file);
    try
    {
      // The SAX reader is requested by class name, and createXMLReader throws a SAXException when
      // that class cannot be loaded.
      XMLReader xmlReader = XMLReaderFactory.createXMLReader("oracle.xml.parser.v2.SAXParser");
      xmlReader.setContentHandler(this);
      xmlReader.parse(new InputSource(fis));
    }
    catch (IOException e)
    {
      // IOExceptions during parsing are wrapped, so SAXException and FileNotFoundException are the
      // only checked exceptions leaving the constructor.
      throw new SAXException("Unable to read " + file + ": " + e.getMessage(), e);
    }
    finally
    {
      try
      {
        fis.close();
      }
      catch (IOException e)
      {
        // nothing left to read
      }
    }
  }

  public void startElement(String uri, String localName, String qName, Attributes attrib)
      throws SAXException
  {
    if (qName.equals("TargetMetadata"))
    {
      m_strDisplay = attrib.getValue("DISPLAY");
      m_strMetadataVersion = attrib.getValue("META_VER");
      // Boolean.valueOf is true only for "true" in any letter case, so a missing or other value
      // gives false; INCREMENTAL, CMDB_FORMAT and LONG_TEXT work the same.
      m_bCrossesHosts = Boolean.valueOf(attrib.getValue("CROSSES_HOSTS")).booleanValue();
    }
    else if (qName.equals("DynamicProperty"))
    {
      m_dynProps.add(new DynamicProperties(attrib.getValue("NAME"), attrib.getValue("COMMAND")));
    }
    else if (qName.equals("Collection"))
    {
      m_currentCollection = new Vector();
      m_collections.put(attrib.getValue("NAME"), m_currentCollection);
    }
    else if (qName.equals("Metric"))
    {
      // Missing optional attributes arrive as null and TableDescriptor fills the defaults: table
      // from the metric name, delimiter |, model CLASS.
      m_currentMetric = new TableDescriptor(attrib.getValue("NAME"), attrib.getValue("TABLE"),
          attrib.getValue("COMMAND"), attrib.getValue("DELIMITER"),
          Boolean.valueOf(attrib.getValue("INCREMENTAL")).booleanValue(),
          Boolean.valueOf(attrib.getValue("CMDB_FORMAT")).booleanValue(),
          attrib.getValue("CMDB_PACKAGE"), attrib.getValue("CMDB_TYPE"),
          attrib.getValue("CMDB_MODEL"));
      m_currentCollection.add(m_currentMetric);
    }
    else if (qName.equals("Column"))
    {
      m_currentMetric.addColumn(new ColumnDescriptor(attrib.getValue("NAME"),
          Boolean.valueOf(attrib.getValue("LONG_TEXT")).booleanValue()));
    }
  }

  public String getTypeDisplayString()
  {
    return m_strDisplay;
  }

  public String getMetadataVersion()
  {
    return m_strMetadataVersion;
  }

  public boolean targetTypeCrossesHosts()
  {
    return m_bCrossesHosts;
  }

  /**
   * @return the DynamicProperties of the type
   */
  public Vector getDynProps()
  {
    return m_dynProps;
  }

  /**
   * @return the collections in file order: name to Vector of TableDescriptor
   */
  public HashMap getCollections()
  {
    // Returns the live map typed as HashMap; iteration still follows file order because it is a
    // LinkedHashMap.
    return m_collections;
  }
}
