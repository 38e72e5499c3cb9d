/*
 * Stand-in for the old JSSE trust manager type, gone from Java 17: holds the javax.net.ssl
 * trust manager that it stands for.
 */
package com.sun.net.ssl;

public class TrustManager
{
  /**
   * A class here, though the old JSSE's TrustManager was an interface.
   */
  final javax.net.ssl.TrustManager m_trustManager;

  TrustManager(javax.net.ssl.TrustManager trustManager)
  {
    m_trustManager = trustManager;
  }
}
