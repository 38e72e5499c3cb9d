/*
 * Part of the HTTPClient stand-in. On Java 17 SSLSession.getPeerCertificateChain throws, and
 * javax.security.cert.X509Certificate.getInstance cannot load a class-path provider: the
 * session handed on answers getPeerCertificateChain with these certificates, each handing on
 * to the java.security.cert certificate of getPeerCertificates.
 */
package HTTPClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;

import javax.net.ssl.SSLSession;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

class PeerCertificate extends X509Certificate
{
  private final java.security.cert.X509Certificate m_cert;

  private PeerCertificate(java.security.cert.X509Certificate cert)
  {
    m_cert = cert;
  }

  /**
   * The session, but with a getPeerCertificateChain that works.
   */
  static SSLSession session(final SSLSession session)
  {
    return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class[] { SSLSession.class },
        (proxy, method, args) -> {
          if (method.getName().equals("getPeerCertificateChain"))
          {
            java.security.cert.Certificate[] certs = session.getPeerCertificates();
            X509Certificate[] chain = new X509Certificate[certs.length];
            for (int i = 0; i < certs.length; i++)
            {
              chain[i] = new PeerCertificate((java.security.cert.X509Certificate) certs[i]);
            }
            return chain;
          }
          try
          {
            return method.invoke(session, args);
          }
          catch (InvocationTargetException e)
          {
            throw e.getCause();
          }
        });
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
  {
    checkValidity(new Date());
  }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
  {
    try
    {
      m_cert.checkValidity(date);
    }
    catch (java.security.cert.CertificateExpiredException e)
    {
      throw new CertificateExpiredException(e.getMessage());
    }
    catch (java.security.cert.CertificateNotYetValidException e)
    {
      throw new CertificateNotYetValidException(e.getMessage());
    }
  }

  /**
   * javax.security.cert counts versions from 0 (a v3 certificate gives 2), while
   * java.security.cert counts from 1 (v3 gives 3). The subtraction gives callers the old API's
   * numbering.
   */
  public int getVersion()
  {
    return m_cert.getVersion() - 1;
  }

  public BigInteger getSerialNumber()
  {
    return m_cert.getSerialNumber();
  }

  public Principal getIssuerDN()
  {
    return m_cert.getIssuerDN();
  }

  public Principal getSubjectDN()
  {
    return m_cert.getSubjectDN();
  }

  public Date getNotBefore()
  {
    return m_cert.getNotBefore();
  }

  public Date getNotAfter()
  {
    return m_cert.getNotAfter();
  }

  public String getSigAlgName()
  {
    return m_cert.getSigAlgName();
  }

  public String getSigAlgOID()
  {
    return m_cert.getSigAlgOID();
  }

  public byte[] getSigAlgParams()
  {
    return m_cert.getSigAlgParams();
  }

  public byte[] getEncoded() throws CertificateEncodingException
  {
    try
    {
      return m_cert.getEncoded();
    }
    catch (java.security.cert.CertificateEncodingException e)
    {
      throw new CertificateEncodingException(e.getMessage());
    }
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException
  {
    verify(key, null);
  }

  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException
  {
    try
    {
      if (sigProvider == null)
      {
        m_cert.verify(key);
      }
      else
      {
        m_cert.verify(key, sigProvider);
      }
    }
    catch (java.security.cert.CertificateException e)
    {
      throw new CertificateException(e.getMessage());
    }
  }

  public String toString()
  {
    return m_cert.toString();
  }

  public PublicKey getPublicKey()
  {
    return m_cert.getPublicKey();
  }
}
