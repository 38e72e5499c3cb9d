/*
 * Streams a collection file lazily: the FileInputStream is opened on the first read, so a missing
 * file fails only then, and it is closed as soon as end of file is read. Single-byte reads go
 * through the bulk read.
 */
package oracle.sysman.ccr.netmgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a collection file, read for sending. The file is opened at the first read and
 * closed when its end is read.
 */
public class CollectionInputStream extends InputStream
{
  private File m_collectionFile = null;

  private InputStream m_in = null;

  public CollectionInputStream(File collectionFile)
  {
    m_collectionFile = collectionFile;
  }

  public File getCollectionFile()
  {
    return m_collectionFile;
  }

  public int read() throws IOException
  {
    byte[] b = new byte[1];
    // Masking with 0xff maps the byte to 0 to 255, so a byte of -1 is not mistaken for end of
    // stream.
    return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xff);
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (m_in == null)
    {
      m_in = new FileInputStream(m_collectionFile);
    }
    int n = m_in.read(b, off, len);
    if (n == -1)
    {
      close();
    }
    return n;
  }

  public void close() throws IOException
  {
    if (m_in != null)
    {
      m_in.close();
    }
  }
}
