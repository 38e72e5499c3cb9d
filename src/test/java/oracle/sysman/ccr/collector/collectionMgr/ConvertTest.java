/*
 * Runs XMLUploadWriter as a separate program on a file built by data(), then parses its output.
 * The first test checks the UPLOAD header, the target-mapping rowset and one rowset per instance
 * type, including nested instances and lists. The second feeds a bad time zone, a bad timestamp
 * and a missing argument, and checks the messages. data() varies only the timestamp and the time
 * zone, so each failure has a single cause.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sysman.ccr.TestHome;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XMLUploadWriter's start turns CMDB instance data into an upload file.
 */
public class ConvertTest
{
  private static final String CONVERTER = XMLUploadWriter.class.getName();

  private static String data(String timestamp, String timezone)
  {
    // The tree nests INSTANCES inside a property, a CLASS list whose first item holds a BASIC
    // list, and empty instances, so each kind of nesting yields its own rowset.
    return "<DATA TARGET_NAME=\"db1\" TARGET_TYPE=\"oracle_database\" HOST_NAME=\"Db.Example\""
        + " INSTALL_LOCATION=\"/u01/db\" ORG_ID=\"42\" COLLECTION_TIMESTAMP=\"" + timestamp + "\""
        + " TIMEZONE=\"" + timezone + "\">\n"
        + " <INSTANCES PACKAGE_NAME=\"pkg\" TYPE_NAME=\"Database\">\n"
        + "  <INSTANCE>\n"
        + "   <PROPERTYVALUE PROPERTY=\"name\">a &amp; b</PROPERTYVALUE>\n"
        + "   <PROPERTYVALUE PROPERTY=\"schemas\"><INSTANCES PACKAGE_NAME=\"pkg\" TYPE_NAME=\"Schema\">\n"
        + "    <INSTANCE><PROPERTYVALUE PROPERTY=\"owner\">scott</PROPERTYVALUE></INSTANCE><INSTANCE/>\n"
        + "   </INSTANCES></PROPERTYVALUE>\n"
        + "   <PROPERTYVALUE PROPERTY=\"groups\">\n"
        + "    <LIST PACKAGE_NAME=\"pkg\" TYPE_NAME=\"Group\" MODEL_TYPE=\"CLASS\">\n"
        + "     <ITEM><INSTANCE><PROPERTYVALUE PROPERTY=\"files\">\n"
        + "      <LIST PACKAGE_NAME=\"pkg\" TYPE_NAME=\"Paths\" MODEL_TYPE=\"BASIC\">\n"
        + "       <ITEM>/u01/a.dbf</ITEM><ITEM>/u01/b.dbf</ITEM>\n"
        + "      </LIST>\n"
        + "     </PROPERTYVALUE></INSTANCE></ITEM>\n"
        + "     <ITEM><INSTANCE/></ITEM>\n"
        + "    </LIST>\n"
        + "   </PROPERTYVALUE>\n"
        + "  </INSTANCE>\n"
        + " </INSTANCES>\n"
        + "</DATA>\n";
  }

  @Test
  public void convertsInstanceDataToAnUploadFile() throws Exception
  {
    File state = TestHome.setUp();
    File source = TestHome.write(state, "in.xml", data("2026-12-01 10:20:30", "America/New_York"));
    File out = new File(state, "out.xml");
    TestHome.Result r = TestHome.java(state, null, CONVERTER, source.getPath(), out.getPath());
    assertTrue(r.out, r.out.contains("Finished conversion: success"));

    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
    Element upload = doc.getDocumentElement();
    assertEquals("UPLOAD", upload.getTagName());
    // The timestamp keeps its text and gains the zone name the converter writes for
    // America/New_York.
    assertEquals("2026-12-01 10:20:30 US/Eastern", upload.getAttribute("COLLECTION_TIMESTAMP"));
    assertEquals("Db.Example", upload.getAttribute("PHOST"));
    assertEquals("/u01/db", upload.getAttribute("PHOME"));
    String guid = upload.getAttribute("TARGET_GUID");
    // The GUID is checked only for its length, 32 characters.
    assertEquals(32, guid.length());

    NodeList rowsets = upload.getElementsByTagName("ROWSET");
    // Five rowsets in order: the MGMT_TARGETS mapping, then Database, Schema, Group and Paths as
    // each type first appears.
    assertEquals(5, rowsets.getLength());
    Element mapping = (Element) rowsets.item(0);
    assertEquals("MGMT_TARGETS", mapping.getAttribute("TABLE"));
    assertEquals(guid, text(mapping, "TARGET_GUID"));
    assertEquals("42", text(mapping, "CUSTOMER_ORG_ID"));

    Element database = (Element) rowsets.item(1);
    assertEquals("Database", database.getAttribute("TYPE_NAME"));
    assertEquals(1, database.getElementsByTagName("ROW").getLength());
    // The parser decodes &amp;, so the stored value equals the original text.
    assertEquals("a & b", text(database, "name"));

    // the second nested instance of a property, after the first one's own property
    Element schema = (Element) ((Element) rowsets.item(2)).getElementsByTagName("ROW").item(1);
    assertEquals("schemas", text(schema, "PARENT_PROPERTY"));
    // an item of the outer list after the one holding an inner list
    NodeList groups = ((Element) rowsets.item(3)).getElementsByTagName("ROW");
    // LIST_ITEM counts from 0, so the second item of groups has 1.
    assertEquals("groups", text((Element) groups.item(1), "PARENT_PROPERTY"));
    assertEquals("1", text((Element) groups.item(1), "LIST_ITEM"));
    // The first group row's GUID links it to the rows of its inner Paths list.
    String parent = text((Element) groups.item(0), "GUID");

    Element paths = (Element) rowsets.item(4);
    NodeList items = paths.getElementsByTagName("ROW");
    assertEquals(2, items.getLength());
    for (int i = 0; i < 2; i++)
    {
      Element item = (Element) items.item(i);
      assertEquals(parent, text(item, "PARENT_GUID"));
      assertEquals(String.valueOf(i), text(item, "LIST_ITEM"));
      // 'a' + i gives a and then b, matching the two ITEM values in order.
      assertEquals("/u01/" + (char) ('a' + i) + ".dbf", text(item, "value"));
    }
  }

  @Test
  public void refusesUnsupportedTimezoneBadTimestampAndMissingArguments() throws Exception
  {
    File state = TestHome.setUp();
    File out = new File(state, "out.xml");
    // The zone is not in the supported list; every other field stays valid.
    File zone = TestHome.write(state, "zone.xml", data("2026-12-01 10:20:30", "Mars/Olympus"));
    TestHome.Result r = TestHome.java(state, null, CONVERTER, zone.getPath(), out.getPath());
    assertTrue(r.out, r.code != 0 && r.out.contains("Timezone Mars/Olympus is not supported"));

    // The timestamp is not in yyyy-MM-dd HH:mm:ss form, while the zone is accepted.
    File stamp = TestHome.write(state, "stamp.xml", data("01/12/2026", "UTC"));
    r = TestHome.java(state, null, CONVERTER, stamp.getPath(), out.getPath());
    assertTrue(r.out, r.code != 0 && r.out.contains("Failed to parse collection timestamp: 01/12/2026"));
    // Both failures write to the same out.xml path, so neither conversion may have created the
    // file.
    assertTrue(!out.exists());

    // Only the source path is given; the test checks the message, not the exit code.
    r = TestHome.java(state, null, CONVERTER, stamp.getPath());
    assertTrue(r.out, r.out.contains("Did not find sourceFileName and outputFileName arguments"));
  }

  private static String text(Element parent, String tag)
  {
    // Takes the first descendant with that tag. A missing tag makes item(0) null, and the test
    // fails with a NullPointerException.
    return parent.getElementsByTagName(tag).item(0).getTextContent();
  }
}
