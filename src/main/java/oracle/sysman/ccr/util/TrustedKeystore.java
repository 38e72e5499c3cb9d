/*
 * Builds an in-memory KeyStore of trusted certificates from the file named by the certificate file
 * setting. The first successful call caches the store under the class lock, and later calls return
 * it. A failure caches nothing, so the next call tries again. A missing setting, or a file that
 * cannot be read or parsed, throws TrustedKeystoreException.
 */
package oracle.sysman.ccr.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Iterator;

import oracle.sysman.ccr.common.UplinkSystemConfig;

/**
 * The certificates the collector trusts for https: those in the file (PEM or DER) that
 * ccr.properties' certificate_file names.
 */
public class TrustedKeystore
{
  private static KeyStore s_keystore = null;

  public static synchronized KeyStore getInstance() throws TrustedKeystoreException
  {
    if (s_keystore != null)
    {
      return s_keystore;
    }
    String strFile = UplinkSystemConfig.getInstance().getProperty(UplinkSystemConfig.LIVELINK_CERTIFICATE_FILE_PROP);
    if (strFile == null)
    {
      throw new TrustedKeystoreException(UplinkSystemConfig.LIVELINK_CERTIFICATE_FILE_PROP + " is not set", null);
    }
    try
    {
      KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with a null stream and password gives an empty store ready for entries.
      keystore.load(null, null);
      FileInputStream in = new FileInputStream(strFile);
      try
      {
        Iterator certs = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator();
        for (int i = 0; certs.hasNext(); i++)
        {
          // Aliases run trusted0, trusted1 and so on in the order generateCertificates returns
          // them, so a file of three certificates gives three entries.
          keystore.setCertificateEntry("trusted" + i, (Certificate) certs.next());
        }
      }
      finally
      {
        in.close();
      }
      s_keystore = keystore;
      return keystore;
    }
    catch (IOException e)
    {
      throw new TrustedKeystoreException("Unable to read the certificate file " + strFile, e);
    }
    catch (GeneralSecurityException e)
    {
      throw new TrustedKeystoreException("Unable to load the certificates of " + strFile, e);
    }
  }
}
