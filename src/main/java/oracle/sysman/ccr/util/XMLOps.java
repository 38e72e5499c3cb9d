/*
 * Builds XML fragments as plain strings: attribute pairs with escaped values, bare start and end
 * tags, and the declaration line. Only attribute values pass through escape, so tag and attribute
 * names must already be valid XML.
 */
package oracle.sysman.ccr.util;

/**
 * Pieces of XML text.
 */
public class XMLOps
{
  /**
   * An attribute with a leading space. Example: ("NAME", "a&b") gives  NAME="a&amp;b".
   */
  public static String makeNVPair(String strName, String strValue)
  {
    return " " + strName + "=\"" + escape(strValue) + "\"";
  }

  public static String getStartTag(String strTag)
  {
    return "<" + strTag + ">";
  }

  public static String getEndTag(String strTag)
  {
    return "</" + strTag + ">";
  }

  /**
   * The XML declaration, with standalone="yes" when asked for.
   */
  public static String createXMLDirective(boolean bStandalone)
  {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"" + (bStandalone ? " standalone=\"yes\"" : "") + "?>";
  }

  private static String escape(String strValue)
  {
    // A null value becomes an empty attribute value rather than the text null.
    if (strValue == null)
    {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < strValue.length(); i++)
    {
      char c = strValue.charAt(i);
      // All five predefined XML entities are replaced, so the value can sit inside either double
      // or single quotes.
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
