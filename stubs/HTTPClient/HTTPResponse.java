/*
 * Stand-in for the HTTPClient library's response: status, headers and the whole body, read
 * from the socket before the caller gets it (Content-Length, chunked, or up to the close; none
 * after a proxy's 200 to CONNECT).
 */
package HTTPClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class HTTPResponse
{
  private URI m_uri = null;
  private int m_status = 0;
  private String m_reason = null;
  private HashMap m_headers = new HashMap();
  private byte[] m_data = null;

  HTTPResponse()
  {
  }

  void read(URI uri, InputStream in, boolean connect) throws IOException
  {
    m_reason = null;
    m_headers = new HashMap();
    String status = readLine(in);
    if (status == null || !status.startsWith("HTTP/"))
    {
      throw new IOException("No HTTP response from " + uri + ": " + status);
    }
    String[] parts = status.split(" ", 3);
    m_status = Integer.parseInt(parts[1].trim());
    String line;
    while ((line = readLine(in)) != null && line.length() > 0)
    {
      int colon = line.indexOf(':');
      if (colon > 0)
      {
        m_headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
      }
    }
    String length = (String) m_headers.get("content-length");
    if (connect && m_status == 200)
    {
      m_data = new byte[0];
    }
    else if ("chunked".equalsIgnoreCase((String) m_headers.get("transfer-encoding")))
    {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      int size;
      // A zero-size chunk ends the loop, and any trailer headers after it are left unread. They
      // never reach the header map, whereas the library keeps trailers and offers them through its
      // own trailer methods on the response.
      while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0)
      {
        data.write(readFully(in, size));
        readLine(in);
      }
      m_data = data.toByteArray();
    }
    else if (length != null)
    {
      m_data = readFully(in, Integer.parseInt(length));
    }
    else
    {
      m_data = in.readAllBytes();
    }
    m_uri = uri;
    m_reason = parts.length > 2 ? parts[2] : "";
  }

  private static byte[] readFully(InputStream in, int size) throws IOException
  {
    byte[] data = in.readNBytes(size);
    if (data.length < size)
    {
      throw new IOException("Response body ended after " + data.length + " of " + size + " bytes");
    }
    return data;
  }

  private static String readLine(InputStream in) throws IOException
  {
    StringBuffer line = new StringBuffer();
    int c;
    while ((c = in.read()) != '\n')
    {
      if (c == -1)
      {
        return line.length() > 0 ? line.toString() : null;
      }
      if (c != '\r')
      {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  int status()
  {
    return m_status;
  }

  String header(String name)
  {
    return (String) m_headers.get(name);
  }

  private void check() throws IOException
  {
    if (m_reason == null)
    {
      throw new IOException("No response: the request's output stream was not closed");
    }
  }

  public int getStatusCode() throws IOException, ModuleException
  {
    check();
    return m_status;
  }

  public String getReasonLine() throws IOException, ModuleException
  {
    check();
    return m_reason;
  }

  /**
   * @return the header's value (name in any case), or null
   */
  public String getHeader(String name) throws IOException, ModuleException
  {
    check();
    return (String) m_headers.get(name.toLowerCase());
  }

  public byte[] getData() throws IOException, ModuleException
  {
    check();
    return m_data;
  }

  /**
   * The body as text, in the charset of its Content-Type (ISO-8859-1 when none is named).
   */
  public String getText() throws IOException, ModuleException, ParseException
  {
    check();
    String type = (String) m_headers.get("content-type");
    int at = (type == null) ? -1 : type.toLowerCase().indexOf("charset=");
    String charset = (at < 0) ? "ISO-8859-1" : type.substring(at + 8).split(";")[0].replace("\"", "").trim();
    try
    {
      return new String(m_data, charset);
    }
    catch (UnsupportedEncodingException e)
    {
      throw new ParseException("Unknown charset " + charset);
    }
  }

  public InputStream getInputStream() throws IOException
  {
    check();
    return new ByteArrayInputStream(m_data);
  }

  /**
   * @return the URI the request was sent to (redirections are not followed)
   */
  public URI getEffectiveURI() throws IOException, ModuleException
  {
    check();
    return m_uri;
  }
}
