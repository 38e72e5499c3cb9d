/*
 * Holds the instances of one CMDB type, keyed by package name, type name and model type, and
 * writes the ROWSET header and end tag for that type; mergeInstanceTypes joins types found in
 * several lists.
 */
package oracle.sysman.ccr.collector.collectionMgr.cmdb;

import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.sysman.ccr.collector.collectionMgr.UploadTags;
import oracle.sysman.ccr.collector.collectionMgr.XMLUploadWriter;

/**
 * Instances holds the instances of one cmdb type, identified by its
 * package name, type name and model type, and writes the rowset
 * start and end for that type.
 */
public class Instances implements UploadTags
{
  /**
   * Kept in the order added; getInstances returns this list itself.
   */
  private ArrayList m_instances = new ArrayList(); //of Instance
  private String m_cmdbPackageName = null;
  private String m_cmdbTypeName = null;
  private String m_cmdbModelType = null;
  private String m_listPackageName = null;
  private String m_listTypeName = null;
  private String m_metadataVer = null;
  
  public Instances(String pkgName, String typeName, String modelType,String metadataVer)
  {
    m_cmdbPackageName = pkgName;
    m_cmdbTypeName = typeName;
    m_cmdbModelType = modelType;
    m_metadataVer = metadataVer;
  }

  public void addInstance(Instance i)
  {
    if (i == null)
    {
        return;
    }
    
    m_instances.add(i);
  }

  public void addInstances(ArrayList instances)
  {
    if (instances == null)
    {
        return;
    }
    
    // Appends every element in order with no check for duplicates.
    for (int i = 0; i < instances.size(); i++)
    {
        m_instances.add(instances.get(i));
    }
  }

  public String getInstanceTypeEnd()
  {
    return "</ROWSET>\n";
  }

  public String getInstanceTypeStart()
  {
    StringBuffer sb = new StringBuffer();
    String isIncr = "FALSE";
    FieldPosition fieldPos = new FieldPosition(1);
    // The argument order must match the placeholders of CMDB_BEGIN_ROWSET_FORMAT: protocol
    // version, CMDB, metadata version, the incremental flag (always FALSE here), package, type and
    // model type.
    CMDB_BEGIN_ROWSET_FORMAT.format(new String[] {
      XMLUploadWriter.getProtocolVersion(), 
      "CMDB",
      m_metadataVer,
      isIncr,
      m_cmdbPackageName,
      m_cmdbTypeName,
      m_cmdbModelType
    }, sb, fieldPos);
    return sb.toString();
  }

  public ArrayList getInstances()
  {
    return m_instances;
  }

  public String getKey()
  {
    // Must match the key built in CmdbInstanceDataParser.createInstanceType so that types are
    // matched the same way in both places.
    return new StringBuffer(String.valueOf(m_cmdbPackageName)).append(m_cmdbTypeName).append(m_cmdbModelType).toString();
  }

  public String getModelType()
  {
    return m_cmdbModelType;
  }
  public String getPackageName()
  {
    return m_cmdbPackageName;
  }

  public String getTypeName()
  {
    return m_cmdbTypeName;
  }

  /**
   * Takes a list of lists of Instances and keeps the first Instances for each key, appending the
   * instances of later ones with that key to it, so the first object is modified; for example
   * [[A1], [A2, B]], with A1 and A2 sharing a key, gives [A1 holding A2's instances as well, B].
   */
  public static ArrayList mergeInstanceTypes(ArrayList instanceTypes)
  {
    ArrayList itypes = new ArrayList();
    HashMap itypesMap = new HashMap();
    
    //Merge the type list into new object ArrayList of Instances.
    for (int i = 0; i < instanceTypes.size(); i++)
    {
        ArrayList it = (ArrayList)instanceTypes.get(i);
        for (int j = 0; j < it.size(); j++)
        {
            Instances itype = (Instances)it.get(j);
            String key = itype.getKey();
            Instances mapEntry = (Instances) itypesMap.get(key);
            if (mapEntry == null) 
            {
                itypesMap.put(key, itype);
                itypes.add(itype);
            }
            else
            {
                mapEntry.addInstances(itype.getInstances());
            }
        }
    }

    return itypes;
  }
}
