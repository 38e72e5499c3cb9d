/*
 * Stateless static helpers: an MD5 hex digest of a string, decoding of hex text into bytes, and a
 * streaming copy of one file onto another.
 */
package oracle.sysman.ccr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest, hex and file helpers.
 */
public class Utils
{
  private static final String HEX_DIGITS = "0123456789ABCDEF";

  /**
   * The MD5 digest of the UTF-8 bytes of the value, as 32 upper-case hex digits.
   */
  public static String getDigest(String strValue) throws NoSuchAlgorithmException, DigestException
  {
    MessageDigest md = MessageDigest.getInstance("MD5");
    byte[] digest = md.digest(strValue.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < digest.length; i++)
    {
      // Java bytes are signed, so the mask after the shift drops the sign bits. Example: byte 0xAB
      // is -85; shifting right by 4 gives -6, and & 0xF gives 10, the digit A, while -85 & 0xF
      // gives B.
      sb.append(HEX_DIGITS.charAt((digest[i] >> 4) & 0xF)).append(HEX_DIGITS.charAt(digest[i] & 0xF));
    }
    return sb.toString();
  }

  /**
   * Hex text to bytes. Example: "0AFF" gives {0x0A, 0xFF}.
   */
  public static byte[] asciiStringToByteArray(String strHex)
  {
    // An odd-length input drops its last character, an empty input gives an empty array, and a
    // non-hex pair throws NumberFormatException.
    byte[] bytes = new byte[strHex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
    {
      // A pair above 7F wraps on the cast: "FF" parses to 255 and is stored as -1.
      bytes[i] = (byte) Integer.parseInt(strHex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  public static void copyFile(File from, File to) throws IOException
  {
    FileInputStream in = new FileInputStream(from);
    try
    {
      // The output is opened inside the input's try, so the input is closed even when the target
      // cannot be created. An existing target is truncated.
      FileOutputStream out = new FileOutputStream(to);
      try
      {
        byte[] buffer = new byte[4096];
        int nRead;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((nRead = in.read(buffer)) > 0)
        {
          out.write(buffer, 0, nRead);
        }
      }
      finally
      {
        out.close();
      }
    }
    finally
    {
      in.close();
    }
  }
}
