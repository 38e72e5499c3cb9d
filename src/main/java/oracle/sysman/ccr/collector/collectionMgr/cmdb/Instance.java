/*
 * Holds one CMDB instance's identity, its link to a parent and its ordered property pairs, and
 * renders them as one ROW element with a child per column. The owning Instances supplies the
 * package and type names. The setters fill the parent fields before generateUploadXml is called,
 * and any field left unset becomes an empty element.
 */
package oracle.sysman.ccr.collector.collectionMgr.cmdb;

import java.text.FieldPosition;
import java.util.ArrayList;

import oracle.sysman.ccr.collector.collectionMgr.UploadTags;
import oracle.sysman.ccr.collector.collectionMgr.XMLUploadWriter;

/**
 * One CMDB instance of a type: its GUID, its place under a parent instance and its property
 * values, written as one ROW of the type's rowset.
 */
public class Instance implements UploadTags
{
  private Instances m_type = null;
  private String m_guid = null;
  private String m_parentGuid = null;
  private String m_parentPackageName = null;
  private String m_parentTypeName = null;
  private String m_parentProperty = null;
  private int m_listItem = -1; // position in its list, -1 when not a list item
  private ArrayList m_properties = new ArrayList(); // of String[] {name, value}

  public Instance(Instances type)
  {
    m_type = type;
  }

  public void addProperty(String name, String value)
  {
    // Properties keep their insertion order, and a name added twice is written twice.
    m_properties.add(new String[]{name, value});
  }

  public String getGuid()
  {
    return m_guid;
  }

  public void setGuid(String guid)
  {
    m_guid = guid;
  }

  public void setParentGuid(String guid)
  {
    m_parentGuid = guid;
  }

  public void setParentPackageName(String name)
  {
    m_parentPackageName = name;
  }

  public void setParentTypeName(String name)
  {
    m_parentTypeName = name;
  }

  public void setParentProperty(String property)
  {
    m_parentProperty = property;
  }

  public void setListItem(int pos)
  {
    // Any negative position means not a list item, and LIST_ITEM is then written empty.
    m_listItem = pos;
  }

  public String getPackageName()
  {
    return m_type.getPackageName();
  }

  public String getTypeName()
  {
    return m_type.getTypeName();
  }

  /**
   * One ROW: GUID, the parent's GUID, package, type and property, the list position, then the
   * properties in the order they were added. Empty columns are written without a value.
   */
  public String generateUploadXml()
  {
    StringBuffer sb = new StringBuffer("  <ROW>\n");
    // MessageFormat.format requires a FieldPosition but its result is not used; each call appends
    // to sb.
    FieldPosition fieldPos = new FieldPosition(1);
    // The six fixed columns always come first and always appear, even when empty.
    String[][] columns = {
      {"GUID", m_guid},
      {"PARENT_GUID", m_parentGuid},
      {"PARENT_PACKAGE_NAME", m_parentPackageName},
      {"PARENT_TYPE_NAME", m_parentTypeName},
      {"PARENT_PROPERTY", m_parentProperty},
      {"LIST_ITEM", (m_listItem < 0) ? null : String.valueOf(m_listItem)}
    };
    // Copying into a new list lets the property pairs follow the fixed columns without changing
    // m_properties.
    ArrayList all = new ArrayList(java.util.Arrays.asList(columns));
    all.addAll(m_properties);
    for (int i = 0; i < all.size(); i++)
    {
      String[] column = (String[]) all.get(i);
      // Null or empty gives <NAME/>, and a value that XMLUploadWriter.hasSpecialChars flags goes
      // inside CDATA. Any other value is inserted as it is.
      if (column[1] == null || column[1].length() == 0)
        ROW_NOVALUE_FORMAT.format(new String[]{column[0]}, sb, fieldPos);
      else if (XMLUploadWriter.hasSpecialChars(column[1]))
        ROW_CDATA_FORMAT.format(column, sb, fieldPos);
      else
        ROW_FORMAT.format(column, sb, fieldPos);
    }
    return sb.append("  </ROW>\n").toString();
  }
}
