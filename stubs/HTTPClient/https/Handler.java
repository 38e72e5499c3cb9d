/*
 * Stand-in for the HTTPClient library's URL handler of the https protocol: lets java.net.URL
 * parse https URLs; a connection opened through it is the JDK's own.
 */
package HTTPClient.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
  protected URLConnection openConnection(URL url) throws IOException
  {
    // The library's own handler opens an HTTPClient.HttpURLConnection here instead.
    return new URL(url.toExternalForm()).openConnection();
  }

  protected int getDefaultPort()
  {
    return 443;
  }
}
