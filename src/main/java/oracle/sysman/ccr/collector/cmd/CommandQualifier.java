/*
 * Splits one command-line qualifier into a name and an optional value. Callers use isQualifier to
 * decide which arguments to hand to the constructor.
 */
package oracle.sysman.ccr.collector.cmd;

/**
 * A command line qualifier: <code>-name</code> or <code>-name=value</code>.
 */
public class CommandQualifier
{
  private String m_strName = null;
  private String m_strValue = null;

  public CommandQualifier(String strArg)
  {
    // Drops only the first character without checking it, so callers test isQualifier first; an
    // empty string throws here.
    String strQual = strArg.substring(1);
    // Splits at the first '=', so "-a=b=c" gives name "a" and value "b=c", and "-a=" gives an
    // empty value rather than null.
    int nEquals = strQual.indexOf('=');
    if (nEquals == -1)
    {
      m_strName = strQual;
    }
    else
    {
      m_strName = strQual.substring(0, nEquals);
      m_strValue = strQual.substring(nEquals + 1);
    }
  }

  public static boolean isQualifier(String strArg)
  {
    // A lone "-" is not a qualifier, which leaves at least one name character after the dash.
    return strArg.startsWith("-") && strArg.length() > 1;
  }

  public String getQualifierName()
  {
    return m_strName;
  }

  /**
   * @return the text after '=', or null when the qualifier has no value
   */
  public String getQualifierValue()
  {
    return m_strValue;
  }
}
