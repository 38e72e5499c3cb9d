/*
 * Stand-in for the receiving server, which cannot be had here: a plain HTTP (or HTTPS) server
 * on a loopback port, on the JDK's com.sun.net.httpserver, over one folder:
 *   POST .../upload        stores the body as upload-*.xml (a line "FILE?QUERY" in received.txt),
 *                          answers EM_UPLOAD_NOTIF_RESPONSE: SUCCESS
 *   POST .../registerUser  appends the form to registrations.txt and answers it back
 *   POST .../getUpdates    answers updates.xml (404 when absent)
 *   other POST             a diagnostic post: stored as diagnostic-*, answered "RECEIVED n bytes"
 *   GET /path              answers the file at that path under the folder (404 when absent)
 * Started with proxy credentials it is also the forward proxy: a request for an absolute URL is
 * sent on after a Proxy-Authorization with those credentials, else answered 407 (Basic).
 *
 *   java -cp 'target/ccr.jar:target/lib/*' receiver.ReceivingServer FOLDER PORT
 *        [-https=KEYSTORE:STOREPASS] [-proxy=USER:PASSWORD]
 */
package receiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ReceivingServer implements HttpHandler
{
  private final File m_folder;
  private final String m_proxyAuthorization;

  private ReceivingServer(File folder, String proxyCredentials)
  {
    m_folder = folder;
    m_proxyAuthorization = (proxyCredentials == null) ? null
        : "Basic " + Base64.getEncoder().encodeToString(proxyCredentials.getBytes(StandardCharsets.UTF_8));
  }

  public static void main(String[] args) throws Exception
  {
    String keystore = null;
    String proxy = null;
    for (int i = 2; i < args.length; i++)
    {
      if (args[i].startsWith("-https="))
        keystore = args[i].substring(7);
      else if (args[i].startsWith("-proxy="))
        proxy = args[i].substring(7);
    }
    HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), keystore, proxy);
    System.out.println("Receiving server on " + (keystore == null ? "http" : "https") + "://localhost:"
        + server.getAddress().getPort() + "/ with folder " + args[0] + (proxy == null ? "" : ", proxy for USER:PASSWORD " + proxy));
  }

  /**
   * @param keystore null for http, else "FILE:STOREPASS" of the server's key (PKCS12 or JKS)
   * @param proxyCredentials null, or "USER:PASSWORD" that the proxy asks for
   */
  public static HttpServer start(File folder, int port, String keystore, String proxyCredentials) throws Exception
  {
    InetSocketAddress address = new InetSocketAddress("localhost", port);
    HttpServer server;
    if (keystore == null)
    {
      server = HttpServer.create(address, 0);
    }
    else
    {
      int colon = keystore.lastIndexOf(':');
      char[] pass = keystore.substring(colon + 1).toCharArray();
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(KeyStore.getInstance(new File(keystore.substring(0, colon)), pass), pass);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), null, null);
      server = HttpsServer.create(address, 0);
      ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(context));
    }
    folder.mkdirs();
    server.createContext("/", new ReceivingServer(folder, proxyCredentials));
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    }));
    server.start();
    return server;
  }

  public void handle(HttpExchange ex) throws IOException
  {
    try
    {
      byte[] body = ex.getRequestBody().readAllBytes();
      String path = ex.getRequestURI().getPath();
      if (m_proxyAuthorization != null && ex.getRequestURI().isAbsolute())
      {
        proxy(ex, body);
      }
      else if (ex.getRequestMethod().equals("GET"))
      {
        send(ex, 200, new File(m_folder, path));
      }
      else if (path.endsWith("/upload"))
      {
        String name = Files.write(Files.createTempFile(m_folder.toPath(), "upload-", ".xml"), body).getFileName().toString();
        append("received.txt", (name + "?" + ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("EM_UPLOAD_NOTIF_RESPONSE", "SUCCESS");
        send(ex, 200, "Upload received".getBytes(StandardCharsets.UTF_8));
      }
      else if (path.endsWith("/registerUser"))
      {
        append("registrations.txt", body);
        send(ex, 200, body);
      }
      else if (path.endsWith("/getUpdates"))
      {
        send(ex, 200, new File(m_folder, "updates.xml"));
      }
      else
      {
        Files.write(Files.createTempFile(m_folder.toPath(), "diagnostic-", ""), body);
        send(ex, 200, ("RECEIVED " + body.length + " bytes").getBytes(StandardCharsets.UTF_8));
      }
    }
    catch (IOException | RuntimeException e)
    {
      send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
    }
    finally
    {
      ex.close();
    }
  }

  private synchronized void append(String file, byte[] line) throws IOException
  {
    try (OutputStream out = new FileOutputStream(new File(m_folder, file), true))
    {
      out.write(line);
      out.write('\n');
    }
  }

  private void send(HttpExchange ex, int status, File file) throws IOException
  {
    if (file.isFile())
      send(ex, status, Files.readAllBytes(file.toPath()));
    else
      send(ex, 404, ("Not found: " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int status, byte[] data) throws IOException
  {
    if (ex.getResponseCode() != -1)
      return;
    // logged before the answer goes out, so a client that has its answer finds the line
    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().toString().split("\\?")[0] + " " + status);
    if (!ex.getResponseHeaders().containsKey("Content-Type"))
      ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
    ex.getResponseBody().write(data);
  }

  /**
   * Sends the request on to its absolute URL (never through another proxy) and answers with
   * what came back.
   */
  private void proxy(HttpExchange ex, byte[] body) throws IOException
  {
    if (!m_proxyAuthorization.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization")))
    {
      ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
      send(ex, 407, "Proxy authentication required".getBytes(StandardCharsets.UTF_8));
      return;
    }
    HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
    c.setRequestMethod(ex.getRequestMethod());
    for (Iterator it = ex.getRequestHeaders().entrySet().iterator(); it.hasNext();)
    {
      Map.Entry h = (Map.Entry) it.next();
      if (!((String) h.getKey()).toLowerCase().startsWith("proxy-"))
        c.setRequestProperty((String) h.getKey(), (String) ((List) h.getValue()).get(0));
    }
    if (body.length > 0)
    {
      c.setDoOutput(true);
      c.getOutputStream().write(body);
    }
    int status = c.getResponseCode();
    for (Iterator it = c.getHeaderFields().entrySet().iterator(); it.hasNext();)
    {
      Map.Entry h = (Map.Entry) it.next();
      String name = (String) h.getKey();
      if (name != null && !name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Transfer-Encoding")
          && !name.equalsIgnoreCase("Connection"))
        ex.getResponseHeaders().put(name, (List) h.getValue());
    }
    InputStream in = (status >= 400) ? c.getErrorStream() : c.getInputStream();
    send(ex, status, (in == null) ? new byte[0] : in.readAllBytes());
  }
}
