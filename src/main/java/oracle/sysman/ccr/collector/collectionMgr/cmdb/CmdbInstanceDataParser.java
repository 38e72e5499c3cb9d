/*
 * Parses CMDB instance XML with SAX and turns it into a list of Instances groups, each holding the
 * Instance objects of one type. parseInstanceData feeds m_xml to a SAX reader with this object as
 * handler, so startElement, characters and endElement are driven in document order. Stacks shared
 * by these callbacks track the current type (INSTANCES or LIST), the open instances (for parent
 * links), the open property names, the open lists and the item position in each. Types are found
 * or created by package, type and model type, and the attributes of the DATA element are kept for
 * the getters, which hold parsed data only after parseInstanceData has run.
 */
package oracle.sysman.ccr.collector.collectionMgr.cmdb;

import java.io.IOException;
import java.io.StringReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import oracle.sysman.ccr.common.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * CmdbInstanceDataParser parses instance definition xml and returns
 * the data as a list of the cmdb instance types.
 */
public class CmdbInstanceDataParser extends DefaultHandler 
{
  private static Logger s_log = Logger.getInstance(CmdbInstanceDataParser.class);

  // Instance xml elements.
  private static final String INSTANCES = "INSTANCES";
  private static final String INSTANCE = "INSTANCE";
  private static final String PROPERTY_VALUE = "PROPERTYVALUE";
  private static final String LIST = "LIST";
  private static final String ITEM = "ITEM";

  // Instance xml attributes:
  private static final String TYPE_NAME = "TYPE_NAME";
  private static final String PACKAGE_NAME = "PACKAGE_NAME";
  private static final String MODEL_TYPE = "MODEL_TYPE";
  private static final String PROPERTY = "PROPERTY";
  
  
  // per CMDB Metadata
  static final String CMDB_CLASS_TYPE = "CLASS";
  static final String CMDB_LIST_TYPE = "LIST"; 
  static final String CMDB_BASIC_TYPE = "BASIC";
  private static final String CMDB_LIST_PROPERTY = "value";
  
  // DATA element attributes
  private static final String DATA = "DATA";
  private static final String TGT_NAME = "TARGET_NAME";
  private static final String TGT_TYPE = "TARGET_TYPE";
  private static final String COLLECTION_GROUP_NAME = "COLLECTION_GROUP_NAME";
  private static final String HOST_NAME = "HOST_NAME";
  private static final String INSTALL_LOCATION = "INSTALL_LOCATION";
  private static final String CONFIG_LOCATION = "CONFIG_LOCATION";
  private static final String ORG_ID = "ORG_ID";
  private static final String COLLECTION_TS = "COLLECTION_TIMESTAMP";
  private static final String TZ = "TIMEZONE";

  private String m_xml = null;
  private String m_strMetadataVersion = null;
  
  /**
   * Types in the order they were first seen, the same objects held as values in m_instanceTypes;
   * getInstanceTypes hands back this list itself.
   */
  private ArrayList m_instanceTypesArray = new ArrayList();
  /**
   * Keyed by String.valueOf(package) + type + model type, so a second INSTANCES or LIST block of a
   * type already seen adds to the existing Instances; for example a null package, type Host and
   * model CLASS gives the key nullHostCLASS.
   */
  private HashMap m_instanceTypes = new HashMap();
  /**
   * Top is the type whose instances are being read; pushed for every INSTANCES and LIST start and
   * popped at its end.
   */
  private Stack m_instancesStack = new Stack();
  /**
   * Open Instance objects; the entry just below a new instance is its parent in initInstance.
   */
  private Stack m_instanceStack = new Stack();
  /**
   * Property names of the open PROPERTYVALUE elements, innermost on top.
   */
  private Stack m_propertyStack = new Stack();
  private Stack m_listStack = new Stack();
  /**
   * One Integer position counter per open INSTANCES or LIST; initInstance reads and advances the
   * top one for list items.
   */
  private Stack m_posStack = new Stack();
  /**
   * Text since the most recent start tag, as it is replaced each time an element starts.
   */
  private StringBuffer m_buffer = null;
  /**
   * Set by each start tag and cleared by every end tag, so an end tag finds its own name here only
   * when no child element came between, which marks an element whose text is a value.
   */
  private String m_lastElement = "";
  private boolean m_inProperty = false;
  private boolean m_inList = false;
  private String m_tgtName = null;
  private String m_tgtType = null;
  private String m_collectionGroupName = null;
  private String m_hostName = null;
  private String m_installLocation = null;
  private String m_configLocation = null;
  private String m_orgId = null;
  private String m_collectionTS = null;
  private String m_timezone = null;

  public CmdbInstanceDataParser(String xml, String strMetadataVersion)
  {
    m_xml = xml;
    m_strMetadataVersion = strMetadataVersion;
  }

  public void characters(char[] ch, int start, int length) throws SAXException 
  {
    // Chunks are appended as they come; the whole text is trimmed where it is stored, so
    // whitespace where the parser splits text into several calls is kept.
    String curStr = new String(ch, start, length);
    m_buffer.append(curStr);
  }

  /**
   * The instance is pushed before initInstance because its parent and depth are found from its
   * place on m_instanceStack; if init fails it is popped again so the stack stays balanced, and it
   * joins the type only after init succeeds.
   */
  private void createInstance(Instances instType) throws SAXException 
  {
    Instance i = new Instance(instType);
    m_instanceStack.push(i);
    try
    {
        initInstance(i);
    }
    catch (SAXException se)
    {
        m_instanceStack.pop();
        throw se;
    }
    instType.addInstance(i);
  }

  private void createInstanceType(String pkgName, String typeName, 
                                  String modelType, String metadataVer) 
                                    throws SAXException 
  {
    // Same key as Instances.getKey, which mergeInstanceTypes uses to match types.
    String key = new StringBuffer(String.valueOf(pkgName)).append(typeName).append(modelType).toString();
    Instances instType =(Instances) m_instanceTypes.get(key);
    
    if (instType == null)
    {
        instType = new Instances(pkgName, typeName, modelType,m_strMetadataVersion);
        m_instanceTypes.put(key, instType);
        m_instanceTypesArray.add(instType);
    }
    
    // Pushed whether the type is new or reused, so every INSTANCES or LIST start has the pop its
    // end tag performs.
    m_instancesStack.push(instType);
  }

  public void endDocument() throws SAXException 
  {
    if (s_log.isEnabledFor(Logger.DEBUG))
    {
        s_log.debug("Finished parsing CMDB instace data");
    }
  }

  public void endElement(String uri, String localName, String qName)
      throws SAXException 
  {
    // pop instances stack
    if (qName.equalsIgnoreCase(INSTANCES))
    {
        m_instancesStack.pop();
        m_posStack.pop();
    }
    else if (qName.equalsIgnoreCase(INSTANCE))
    {
        m_instanceStack.pop();
    }
    else if (qName.equalsIgnoreCase(PROPERTY_VALUE))
    {
        // The property name is always popped, but a value is stored only if no child element came
        // since PROPERTYVALUE started, so a property that holds nested elements gets no text
        // value.
        String property = (String) m_propertyStack.pop();
        
        // Only add last instance property in the instance
        Instance i = (Instance) m_instanceStack.peek();
        if (m_lastElement.equals(PROPERTY_VALUE))
        {
            i.addProperty(property, m_buffer.toString().trim());
        }

        // an enclosing property may still be open
        m_inProperty = !m_propertyStack.isEmpty();
    }
    else if (qName.equalsIgnoreCase(LIST))
    {
        m_instancesStack.pop();
        
        if (m_lastElement.equals(ITEM)) 
        {
            m_instanceStack.pop();
        }
        
        // an enclosing list may still be open
        m_listStack.pop();
        // Recomputed from the remaining open lists so that ending an inner list leaves m_inList
        // true inside an outer one.
        m_inList = !m_listStack.isEmpty();
        m_posStack.pop();
    }
    else if (qName.equalsIgnoreCase(ITEM))
    {
        // add lists values here
        if (m_lastElement.equals(ITEM))
        {
            // An ITEM with no child element is a plain value: its trimmed text goes under the
            // property "value" on the instance on top of the stack, which startElement created for
            // BASIC list types, and it is popped here because it has no INSTANCE end tag.
            Instance i = (Instance) m_instanceStack.pop();
            i.addProperty(CMDB_LIST_PROPERTY, m_buffer.toString().trim());
        }
    }

    // Cleared so that the enclosing element's end tag sees it had a child.
    m_lastElement = "";
  }

  public String getCollectionGroupName()
  {
    return m_collectionGroupName;
  }

  public String getCollectionTS()
  {
    return m_collectionTS;
  }

  public String getConfigLocation()
  {
    return m_configLocation;
  }

  public String getHostName()
  {
    return m_hostName;
  }

  public String getInstallLocation()
  {
    return m_installLocation;
  }

  public ArrayList getInstanceTypes()
  {
    return m_instanceTypesArray;
  }

  public String getOrgId()
  {
    return m_orgId;
  }

  public String getTargetName()
  {
    return m_tgtName;
  }

  public String getTargetType()
  {
    return m_tgtType;
  }

  public String getTimezone()
  {
    return m_timezone;
  }

  private void initInstance(Instance i) throws SAXException 
  {
    String guid = null;

    // The index on m_instanceStack is the nesting depth: 0 means a top-level instance with no
    // parent.
    int level = m_instanceStack.indexOf(i);
    if (level == -1)
    {
        throw new SAXException("Instance not found on stack");
    }
    
    try
    {
        // Each instance gets a new GUID here; a parent already has its own because its start tag
        // was handled first.
        guid = GUID.generateGuid();
        i.setGuid(guid);
    }
    catch (UnknownHostException e)
    {
        throw new SAXException(new StringBuffer("Error parsing Instance: ").append(e.getMessage()).toString());
    }

    if (level > 0) 
    {
        // For example, with A and B open and C pushed at index 2, the parent is B at index 1, and
        // C takes B's GUID, package name and type name.
        Instance parent = (Instance) m_instanceStack.get(level - 1);
        if (parent == null)
        {
            throw new SAXException("Parent Instance not found on stack");
        }
        
        guid = parent.getGuid();
        i.setParentGuid(guid);
        i.setParentPackageName(parent.getPackageName());
        i.setParentTypeName(parent.getTypeName());
    }

    if (m_inProperty || m_inList)
    {
        // An instance inside a property or list records the innermost open property name as the
        // property it belongs to.
        i.setParentProperty((String) m_propertyStack.peek());
    }
    
    if (m_inList)
    {
        // Items are numbered from 0 in the order they appear; the counter is replaced by its value
        // plus one, so the second item gets 1.
        Integer iPos = (Integer)m_posStack.pop();
        int pos = iPos.intValue();
        i.setListItem(pos);
        m_posStack.push(new Integer(pos+1));
    }
  }

  /**
   * Must be called before the getters return parsed data; the whole m_xml string is parsed in one
   * pass.
   */
  public void parseInstanceData() throws SAXException, IOException
  {
    //create a new input stream containing all the instance definition
    //and parse it with the current class as the handler
    InputSource src = new InputSource(new StringReader(m_xml));
        
    parseInstanceData(src);
  }

  public void parseInstanceData(InputSource src)
      throws SAXException, IOException
  {
    // Create the SAX XMLReader
    XMLReader xmlReader = XMLReaderFactory
    .createXMLReader("oracle.xml.parser.v2.SAXParser");

    // The reader is the SAX parser named by class, and this handler receives all of its content
    // events.
    xmlReader.setContentHandler(this);

    // never resolve external entities
    xmlReader.setEntityResolver(new EntityResolver()
    {
      public InputSource resolveEntity(String publicId, String systemId)
      {
        return new InputSource(new StringReader(""));
      }
    });

    // start parsing
    xmlReader.parse(src);
  }

  public void startDocument() throws SAXException 
  {
    if (s_log.isEnabledFor(Logger.DEBUG))
    {
        s_log.debug("Starting to parse CMDB instance data");
        s_log.debug(m_xml);
    }
  }

  public void startElement(String uri, String localName, String qName,
      Attributes attrib) throws SAXException 
  {
    // A fresh buffer for each element, so characters only collects text from this tag onward.
    m_buffer = new StringBuffer();
    if (qName.equalsIgnoreCase(INSTANCES)) 
    {
        String pkgName = attrib.getValue(PACKAGE_NAME);
        String typeName = attrib.getValue(TYPE_NAME);
        String modelType = attrib.getValue(MODEL_TYPE);
        // An INSTANCES element without MODEL_TYPE is treated as CLASS; a LIST takes its MODEL_TYPE
        // as given.
        if (modelType == null || modelType.length() == 0)
        {
            modelType = CMDB_CLASS_TYPE;
        }
        createInstanceType(pkgName, typeName, modelType, m_strMetadataVersion);
        m_lastElement = INSTANCES;

        // initialize position
        m_posStack.push(new Integer(0));
    }
    else if (qName.equalsIgnoreCase(INSTANCE))
    {
        // add to current class instance
        Instances instType = (Instances) m_instancesStack.peek();
        createInstance(instType);
        m_lastElement = INSTANCE;

    }
    else if (qName.equalsIgnoreCase(PROPERTY_VALUE)) 
    {
        // push property value
        String p = attrib.getValue(PROPERTY);
        m_propertyStack.push(p);
        m_lastElement = PROPERTY_VALUE;
        m_inProperty = true;

    }
    else if (qName.equalsIgnoreCase(LIST))
    {
        String pkgName = attrib.getValue(PACKAGE_NAME);
        String typeName = attrib.getValue(TYPE_NAME);
        String modelType = attrib.getValue(MODEL_TYPE);
        createInstanceType(pkgName, typeName, modelType, m_strMetadataVersion);
        m_lastElement = LIST;
        // Records that a list is open; only whether this stack is empty is read, in endElement.
        m_listStack.push(m_instancesStack.peek());
        m_inList = true;

        // initialize position
        m_posStack.push(new Integer(0));

    }
    else if (qName.equalsIgnoreCase(ITEM))
    {
        Instances instType = (Instances) m_instancesStack.peek();

        //create instance of model type when is it is BASIC 
        String modelType = instType.getModelType();
        // Only BASIC list types create an Instance per ITEM here; for other model types no
        // Instance is created at the ITEM tag.
        if (CMDB_BASIC_TYPE.equalsIgnoreCase(modelType))
        {
            createInstance(instType);
        }

        m_lastElement = ITEM;
    }
    else if (qName.equalsIgnoreCase(DATA)) 
    {
        // Attributes of the DATA element; any that are absent are stored as null.
        m_tgtName = attrib.getValue(TGT_NAME);
        m_tgtType = attrib.getValue(TGT_TYPE);
        m_collectionGroupName = attrib.getValue(COLLECTION_GROUP_NAME);
        m_hostName = attrib.getValue(HOST_NAME);
        m_installLocation = attrib.getValue(INSTALL_LOCATION);
        m_configLocation = attrib.getValue(CONFIG_LOCATION);
        m_orgId = attrib.getValue(ORG_ID);
        m_collectionTS = attrib.getValue(COLLECTION_TS);
        m_timezone = attrib.getValue(TZ);
    }
  }
}
