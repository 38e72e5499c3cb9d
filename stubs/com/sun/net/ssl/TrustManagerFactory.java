/*
 * Stand-in for the old JSSE trust manager factory, gone from Java 17: hands on to
 * javax.net.ssl.TrustManagerFactory.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

public class TrustManagerFactory
{
  private final javax.net.ssl.TrustManagerFactory m_factory;

  private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory)
  {
    m_factory = factory;
  }

  public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException
  {
    return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
  }

  public void init(KeyStore keystore) throws KeyStoreException
  {
    m_factory.init(keystore);
  }

  public TrustManager[] getTrustManagers()
  {
    javax.net.ssl.TrustManager[] managers = m_factory.getTrustManagers();
    TrustManager[] result = new TrustManager[managers.length];
    for (int i = 0; i < managers.length; i++)
    {
      result[i] = new TrustManager(managers[i]);
    }
    return result;
  }
}
