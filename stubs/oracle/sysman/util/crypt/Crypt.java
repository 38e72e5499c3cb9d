/*
 * Stand-in for the maker's crypt library, which cannot be had here: AES (javax.crypto) with a
 * key derived from the seed by SHA-256. The encrypted text form is upper-case hex, the form
 * Utils.asciiStringToByteArray reads back.
 */
package oracle.sysman.util.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypt
{
  public String encrypt(String strClear, String strSeed)
  {
    byte[] enc = run(Cipher.ENCRYPT_MODE, strClear.getBytes(StandardCharsets.UTF_8),
        strSeed.getBytes(StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder();
    for (byte b : enc)
    {
      sb.append(String.format("%02X", b));
    }
    return sb.toString();
  }

  public String decrypt(String strEncrypted, String strSeed)
  {
    byte[] enc = new byte[strEncrypted.length() / 2];
    for (int i = 0; i < enc.length; i++)
    {
      enc[i] = (byte) Integer.parseInt(strEncrypted.substring(2 * i, 2 * i + 2), 16);
    }
    return new String(decryptAsByteArray(enc, strSeed.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
  }

  public byte[] decryptAsByteArray(byte[] encrypted, byte[] key)
  {
    return run(Cipher.DECRYPT_MODE, encrypted, key);
  }

  private static byte[] run(int mode, byte[] data, byte[] seed)
  {
    try
    {
      byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(mode, new SecretKeySpec(key, "AES"));
      return cipher.doFinal(data);
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalArgumentException("Unable to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt")
          + ": " + e.getMessage(), e);
    }
  }
}
