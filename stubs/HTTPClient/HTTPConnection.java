/*
 * Stand-in for the HTTPClient library's connection, which the served release cannot replace (it
 * lacks connect, the SSL socket factory and session, and the connection timeout): a small
 * HTTP/1.1 client on sockets. One request per socket ("Connection: close"); connect() opens
 * the first. The proxy defaults to the http.proxyHost/http.proxyPort system properties; http
 * requests are sent to it, https goes through a tunnel it opens (CONNECT). A proxy's 407 asks
 * the prompter set through DefaultAuthHandler and the request (or CONNECT) is sent again with
 * Basic credentials, which later requests then carry.
 */
package HTTPClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One socket per request with Connection: close, unlike HTTPClient's HTTPConnection, which keeps
 * connections alive and reuses them across requests.
 */
public class HTTPConnection
{
  private static boolean s_allowUserInteraction = true;
  private static int s_timeout = 0;
  private static int s_connectionTimeout = 0;

  private final String m_protocol;
  private final String m_host;
  private final int m_port;
  private String m_proxyHost = null;
  private int m_proxyPort = 80;
  private String m_proxyAuthorization = null;
  private int m_timeout = s_timeout;
  private int m_connectionTimeout = s_connectionTimeout;
  private SSLSocketFactory m_sslFactory = null;
  private SSLSession m_sslSession = null;
  private Socket m_socket = null;

  public HTTPConnection(URL url) throws ProtocolNotSuppException
  {
    m_protocol = url.getProtocol().toLowerCase();
    if (!m_protocol.equals("http") && !m_protocol.equals("https"))
    {
      throw new ProtocolNotSuppException("Unsupported protocol '" + m_protocol + "'");
    }
    m_host = url.getHost();
    m_port = (url.getPort() != -1) ? url.getPort() : (m_protocol.equals("https") ? 443 : 80);
    String proxyHost = System.getProperty("http.proxyHost");
    if (proxyHost != null && proxyHost.trim().length() > 0)
    {
      setCurrentProxy(proxyHost.trim(), Integer.getInteger("http.proxyPort", 80).intValue());
    }
  }

  public static void setDefaultAllowUserInteraction(boolean allow)
  {
    s_allowUserInteraction = allow;
  }

  /**
   * @param timeout read timeout in milliseconds for connections made later (0: none)
   */
  public static void setDefaultTimeout(int timeout)
  {
    s_timeout = timeout;
  }

  public static void setDefaultConnectionTimeout(int timeout)
  {
    s_connectionTimeout = timeout;
  }

  public void setTimeout(int timeout)
  {
    m_timeout = timeout;
  }

  public void setConnectionTimeout(int timeout)
  {
    m_connectionTimeout = timeout;
  }

  public String getProtocol()
  {
    return m_protocol;
  }

  public String getProxyHost()
  {
    return m_proxyHost;
  }

  public int getProxyPort()
  {
    return m_proxyPort;
  }

  public void setCurrentProxy(String host, int port)
  {
    m_proxyHost = host;
    m_proxyPort = port;
  }

  public void setSSLSocketFactory(SSLSocketFactory factory)
  {
    m_sslFactory = factory;
  }

  /**
   * The session of the last https socket opened; its getPeerCertificateChain answers from the
   * peer's certificates (see PeerCertificate).
   */
  public SSLSession getSSLSession()
  {
    return (m_sslSession == null) ? null : PeerCertificate.session(m_sslSession);
  }

  /**
   * Opens the socket (and for https does the handshake) that the next request uses.
   */
  public void connect() throws IOException
  {
    if (m_socket == null)
    {
      m_socket = open();
    }
  }

  private Socket open() throws IOException
  {
    boolean viaProxy = (m_proxyHost != null);
    if (m_protocol.equals("http"))
    {
      return plain(viaProxy ? m_proxyHost : m_host, viaProxy ? m_proxyPort : m_port);
    }
    return secure(viaProxy ? tunnel() : plain(m_host, m_port));
  }

  private Socket plain(String host, int port) throws IOException
  {
    Socket socket = new Socket();
    socket.connect(new InetSocketAddress(host, port), m_connectionTimeout);
    socket.setSoTimeout(m_timeout);
    return socket;
  }

  /**
   * A socket to the proxy with the tunnel to the server open; a 407 asks the prompter as send()
   * does and CONNECT is sent once more on a new socket.
   */
  private Socket tunnel() throws IOException
  {
    String target = m_host + ":" + m_port;
    HTTPResponse response = new HTTPResponse();
    for (boolean again = true; ; again = false)
    {
      Socket socket = plain(m_proxyHost, m_proxyPort);
      String head = "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n"
          + (m_proxyAuthorization == null ? "" : "Proxy-Authorization: " + m_proxyAuthorization + "\r\n") + "\r\n";
      socket.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
      response.read(null, socket.getInputStream(), true);
      if (response.status() == 200)
      {
        return socket;
      }
      socket.close();
      if (!again || !askProxyCredentials(response))
      {
        throw new IOException("The proxy " + m_proxyHost + ":" + m_proxyPort + " refused the tunnel to " + target
            + ": " + response.status());
      }
    }
  }

  private Socket secure(Socket socket) throws IOException
  {
    SSLSocketFactory factory = (m_sslFactory != null) ? m_sslFactory : (SSLSocketFactory) SSLSocketFactory.getDefault();
    SSLSocket ssl = (SSLSocket) factory.createSocket(socket, m_host, m_port, true);
    ssl.startHandshake();
    m_sslSession = ssl.getSession();
    return ssl;
  }

  public HTTPResponse Get(String file) throws IOException, ModuleException
  {
    return request("GET", file, null, null);
  }

  /**
   * Posts the pairs as a form (application/x-www-form-urlencoded).
   */
  public HTTPResponse Post(String file, NVPair[] formData) throws IOException, ModuleException
  {
    StringBuffer form = new StringBuffer();
    for (int i = 0; i < formData.length; i++)
    {
      form.append(i > 0 ? "&" : "").append(URLEncoder.encode(formData[i].getName(), "UTF-8")).append('=');
      if (formData[i].getValue() != null)
      {
        form.append(URLEncoder.encode(formData[i].getValue(), "UTF-8"));
      }
    }
    return request("POST", file, new NVPair[] { new NVPair("Content-Type", "application/x-www-form-urlencoded") },
        form.toString().getBytes(StandardCharsets.US_ASCII));
  }

  public HTTPResponse Post(String file, byte[] data, NVPair[] headers) throws IOException, ModuleException
  {
    return request("POST", file, headers, data);
  }

  /**
   * The request goes out when the stream is closed; the response is ready after that.
   */
  public HTTPResponse Post(String file, HttpOutputStream stream, NVPair[] headers) throws IOException, ModuleException
  {
    HTTPResponse response = new HTTPResponse();
    stream.attach(this, file, headers, response);
    return response;
  }

  private HTTPResponse request(String method, String file, NVPair[] headers, byte[] body) throws IOException
  {
    HTTPResponse response = new HTTPResponse();
    send(method, file, headers, body, response);
    return response;
  }

  /**
   * Only a proxy's Basic 407 is answered, and only once; HTTPClient's modules also handle Digest,
   * a server's 401, redirects and cookies, which here reach the caller as plain responses.
   */
  void send(String method, String file, NVPair[] headers, byte[] body, HTTPResponse response) throws IOException
  {
    exchange(method, file, headers, body, response);
    if (askProxyCredentials(response))
    {
      exchange(method, file, headers, body, response);
    }
  }

  /**
   * On a proxy's Basic 407 asks the prompter and keeps its credentials; answers whether there
   * are new ones to send.
   */
  private boolean askProxyCredentials(HTTPResponse response)
  {
    AuthorizationPrompter prompter = DefaultAuthHandler.getAuthorizationPrompter();
    String challenge = response.header("proxy-authenticate");
    if (response.status() != 407 || m_proxyHost == null || !s_allowUserInteraction || prompter == null
        || challenge == null || !challenge.toLowerCase().startsWith("basic"))
    {
      return false;
    }
    int at = challenge.indexOf("realm=");
    String realm = (at < 0) ? "" : challenge.substring(at + 6).replace("\"", "").trim();
    NVPair credentials = prompter.getUsernamePassword(new AuthorizationInfo(m_proxyHost, m_proxyPort, "Basic", realm), true);
    if (credentials == null)
    {
      return false;
    }
    String pair = credentials.getName() + ":" + (credentials.getValue() == null ? "" : credentials.getValue());
    m_proxyAuthorization = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    return true;
  }

  private void exchange(String method, String file, NVPair[] headers, byte[] body, HTTPResponse response)
      throws IOException
  {
    Socket socket = (m_socket != null) ? m_socket : open();
    m_socket = null;
    try
    {
      String origin = m_protocol + "://" + m_host + ":" + m_port;
      // only http requests go to the proxy itself; https ones go through its tunnel
      boolean viaProxy = (m_proxyHost != null && m_protocol.equals("http"));
      StringBuffer head = new StringBuffer(method).append(' ').append(viaProxy ? origin + file : file)
          .append(" HTTP/1.1\r\nHost: ").append(m_host).append(':').append(m_port)
          .append("\r\nConnection: close\r\n");
      if (viaProxy && m_proxyAuthorization != null)
      {
        head.append("Proxy-Authorization: ").append(m_proxyAuthorization).append("\r\n");
      }
      for (int i = 0; headers != null && i < headers.length; i++)
      {
        if (headers[i].getValue() != null)
        {
          head.append(headers[i].getName()).append(": ").append(headers[i].getValue()).append("\r\n");
        }
      }
      if (body != null)
      {
        head.append("Content-Length: ").append(body.length).append("\r\n");
      }
      head.append("\r\n");
      OutputStream out = socket.getOutputStream();
      out.write(head.toString().getBytes(StandardCharsets.UTF_8));
      if (body != null)
      {
        out.write(body);
      }
      out.flush();
      try
      {
        response.read(new URI(origin + file), new BufferedInputStream(socket.getInputStream()), false);
      }
      catch (ParseException e)
      {
        throw new IOException("Bad request path " + file);
      }
    }
    finally
    {
      socket.close();
    }
  }
}
