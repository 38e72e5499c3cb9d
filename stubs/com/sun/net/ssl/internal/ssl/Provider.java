/*
 * Stand-in for the old JSSE provider class, gone from Java 17. It bears the name of the JDK's
 * own JSSE provider, which is installed already, so Security.addProvider leaves the list as it
 * is; SSLContext.getInstance takes it to mean that provider.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider
{
  public Provider()
  {
    // Puts in no services, whereas the old provider supplied JSSE's own implementations.
    super("SunJSSE", "17", "Stands for the JDK's own JSSE provider");
  }
}
