/*
 * Stand-in for the HTTPClient library's refusal of a protocol other than http and https.
 */
package HTTPClient;

import java.io.IOException;

public class ProtocolNotSuppException extends IOException
{
  public ProtocolNotSuppException(String msg)
  {
    super(msg);
  }
}
