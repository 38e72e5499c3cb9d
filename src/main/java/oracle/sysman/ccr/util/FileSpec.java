/*
 * Joins path parts with the platform separator, appending each part as given with no
 * normalisation, so {"a/", "b"} gives "a//b" on Unix.
 */
package oracle.sysman.ccr.util;

import java.io.File;

/**
 * File path helpers.
 */
public class FileSpec
{
  /**
   * Joins the parts with the platform's separator. Example: {"a", "b", "c.txt"} gives
   * "a/b/c.txt" on Unix.
   */
  public static String catfile(String[] parts)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < parts.length; i++)
    {
      if (i > 0)
      {
        sb.append(File.separator);
      }
      sb.append(parts[i]);
    }
    return sb.toString();
  }
}
