/*
 * Stand-in for the HTTPClient library's request body stream: the body of a Post whose length is
 * told in advance. The stand-in keeps the bytes and sends the request when the stream is
 * closed (so it can be sent again for a proxy's 407); the response is ready after close().
 */
package HTTPClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HttpOutputStream extends OutputStream
{
  private final int m_length;
  private final ByteArrayOutputStream m_data = new ByteArrayOutputStream();
  private HTTPConnection m_connection = null;
  private String m_file = null;
  private NVPair[] m_headers = null;
  private HTTPResponse m_response = null;

  /**
   * @param length the number of bytes that will be written, sent as Content-Length
   */
  public HttpOutputStream(int length)
  {
    m_length = length;
  }

  void attach(HTTPConnection connection, String file, NVPair[] headers, HTTPResponse response)
  {
    m_connection = connection;
    m_file = file;
    m_headers = headers;
    m_response = response;
  }

  public void write(int b) throws IOException
  {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    if (m_data.size() + len > m_length)
    {
      throw new IOException("Tried to write too many bytes (" + (m_data.size() + len) + " > " + m_length + ")");
    }
    m_data.write(b, off, len);
  }

  public void close() throws IOException
  {
    if (m_connection == null)
    {
      return;
    }
    HTTPConnection connection = m_connection;
    m_connection = null;
    if (m_data.size() != m_length)
    {
      throw new IOException("Closed after " + m_data.size() + " of " + m_length + " bytes");
    }
    connection.send("POST", m_file, m_headers, m_data.toByteArray(), m_response);
  }
}
