/*
 * Holds a metric's result in one of two forms, a sorted Vector of ValueRow or a single
 * MetricValue, and produces it by running the metric's command. fetch calls runCommand, then
 * either wraps the whole output or splits it into lines and columns. Rows are sorted by their
 * joined text, so two results with the same rows compare equal whatever order the command printed
 * them in.
 */
package oracle.sysman.ccr.collector.fetchlets;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Vector;
import java.util.regex.Pattern;

import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.targets.metadata.TableDescriptor;
import oracle.sysman.ccr.common.UplinkHomeConfig;

/**
 * The result of a metric: its rows sorted by row string, or for a CMDB-format metric one value.
 * The metric's command runs here.
 */
public class MetricResult implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * The constructors set exactly one of m_rows and m_value; the other stays null.
   */
  private Vector m_rows = null;
  private MetricValue m_value = null;

  public MetricResult(Vector rows)
  {
    m_rows = rows;
  }

  public MetricResult(MetricValue value)
  {
    m_value = value;
  }

  /**
   * Runs the metric's command for the target: each output line is a row split on the metric's
   * delimiter; a CMDB-format metric's whole output is one value.
   */
  public static MetricResult fetch(TableDescriptor metric, Target target) throws IOException
  {
    String strOutput = runCommand(metric.getCommand(), target);
    if (metric.isCmdbFormat())
    {
      return new MetricResult(new MetricValue(strOutput));
    }
    Vector rows = new Vector();
    String[] lines = strOutput.split("\n");
    for (int i = 0; i < lines.length; i++)
    {
      // Blank and whitespace-only lines are dropped; other lines keep their spaces.
      if (lines[i].trim().length() > 0)
      {
        // Pattern.quote makes the delimiter literal, and the limit -1 keeps trailing empty
        // columns: "a||" with delimiter "|" gives the three values a, "" and "".
        rows.add(new ValueRow(lines[i].split(Pattern.quote(metric.getDelimiter()), -1)));
      }
    }
    // Sorts by the joined row string, so rows "b" and "a" end up in the order a, b.
    rows.sort(Comparator.comparing(ValueRow::getRowString));
    return new MetricResult(rows);
  }

  /**
   * Runs a command, split on blanks, after replacing each ${NAME} with the target's property
   * NAME or else the collector setting NAME (empty when neither is set); PERL5LIB is passed on.
   *
   * @return the command's standard output
   * @throws IOException when it cannot run or exits with a non-zero code
   */
  public static String runCommand(String strCommand, Target target) throws IOException
  {
    // The split happens before substitution, so a substituted value that contains spaces stays one
    // argument.
    String[] args = strCommand.trim().split("\\s+");
    for (int i = 0; i < args.length; i++)
    {
      StringBuffer sb = new StringBuffer();
      int nPos = 0;
      int nStart;
      // A "${" with no later '}' stops substitution, and the rest of the argument is copied as it
      // is.
      while ((nStart = args[i].indexOf("${", nPos)) != -1 && args[i].indexOf('}', nStart) != -1)
      {
        int nEnd = args[i].indexOf('}', nStart);
        String strName = args[i].substring(nStart + 2, nEnd);
        String strValue = target.getTargetProperty(strName);
        if (strValue == null)
        {
          // Target properties take precedence over collector settings, and an unknown name becomes
          // empty: "-d${X}/y" with X unset gives "-d/y".
          strValue = UplinkHomeConfig.getInstance().getProperty(strName, "");
        }
        sb.append(args[i], nPos, nStart).append(strValue);
        nPos = nEnd + 1;
      }
      args[i] = sb.append(args[i].substring(nPos)).toString();
    }
    ProcessBuilder pb = new ProcessBuilder(args);
    // PERL5LIB is read as a Java system property and put into the child's environment, which
    // otherwise starts as a copy of this process's environment.
    if (System.getProperty("PERL5LIB") != null)
    {
      pb.environment().put("PERL5LIB", System.getProperty("PERL5LIB"));
    }
    Process process = pb.start();
    // Closing stdin tells the command that no input will come.
    process.getOutputStream().close();
    // Both streams are read to end of file before waitFor, so the output is complete when the exit
    // code is checked.
    String strOut = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    String strErr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    try
    {
      int nCode = process.waitFor();
      if (nCode != 0)
      {
        // A non-zero exit discards the output and reports the command line together with the
        // trimmed stderr.
        throw new IOException(String.join(" ", args) + " exited with code " + nCode + ": " + strErr.trim());
      }
    }
    catch (InterruptedException e)
    {
      // The child is stopped before the interruption is reported as an IOException.
      process.destroy();
      throw new IOException("Interrupted while running " + args[0]);
    }
    return strOut;
  }

  /**
   * @return the rows (ValueRow), null for a CMDB-format metric
   */
  public Vector getValueRows()
  {
    return m_rows;
  }

  /**
   * @return the value of a CMDB-format metric, else null
   */
  public MetricValue getValue()
  {
    return m_value;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof MetricResult))
    {
      return false;
    }
    MetricResult other = (MetricResult) o;
    // Compares each field with null checks: two CMDB results match on their contents, and two row
    // results on their rows in order.
    return (m_rows == null ? other.m_rows == null : m_rows.equals(other.m_rows))
        && (m_value == null ? other.m_value == null : m_value.equals(other.m_value));
  }

  public int hashCode()
  {
    // Hashes whichever field the constructor set, in line with equals.
    return (m_rows == null) ? m_value.hashCode() : m_rows.hashCode();
  }
}
