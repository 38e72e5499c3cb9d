/*
 * Stand-in for the old JSSE SSL context, gone from Java 17: hands on to javax.net.ssl.SSLContext
 * of the JDK's own provider.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext
{
  private final javax.net.ssl.SSLContext m_context;

  private SSLContext(javax.net.ssl.SSLContext context)
  {
    m_context = context;
  }

  /**
   * @param provider the old JSSE provider, which stands for the JDK's own
   */
  public static SSLContext getInstance(String protocol, Provider provider) throws NoSuchAlgorithmException
  {
    // The provider argument is ignored: the JDK picks the first installed provider that serves the
    // protocol, whereas the old method used the provider it was given.
    return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
  }

  public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
      throws KeyManagementException
  {
    javax.net.ssl.TrustManager[] managers = null;
    if (trustManagers != null)
    {
      managers = new javax.net.ssl.TrustManager[trustManagers.length];
      for (int i = 0; i < trustManagers.length; i++)
      {
        managers[i] = trustManagers[i].m_trustManager;
      }
    }
    m_context.init(keyManagers, managers, random);
  }

  public SSLSocketFactory getSocketFactory()
  {
    return m_context.getSocketFactory();
  }
}
