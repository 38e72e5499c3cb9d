/*
 * Stand-in for the receiving server, which cannot be had here: a plain HTTP (or HTTPS) server
 * on a loopback port, on the JDK's com.sun.net.httpserver, over one folder:
 *   POST .../upload        stores the body as upload-*.xml (a line "FILE?QUERY" in received.txt),
 *                          answers EM_UPLOAD_NOTIF_RESPONSE: SUCCESS
 *   POST .../registerUser  appends the form to registrations.txt and answers it back
 *   POST .../getUpdates    answers updates.xml (404 when absent)
 *   other POST             a diagnostic post: stored as diagnostic-*, answered "RECEIVED n bytes"
 *   GET /path              answers the file at that path under the folder (404 when absent)
 * Started with -proxy it is also a forward proxy on a plain socket of its own port (the JDK's
 * server drops CONNECT): without a Proxy-Authorization of those credentials it answers 407
 * (Basic), else it opens the tunnel that a CONNECT asks for, or sends an absolute-URL request
 * on to its server, and relays the bytes both ways.
 *
 *   java -cp 'target/ccr.jar:target/lib/*' receiver.ReceivingServer FOLDER PORT
 *        [-https=KEYSTORE:STOREPASS] [-proxy=PROXYPORT:USER:PASSWORD]
 */
package receiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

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

  private ReceivingServer(File folder)
  {
    m_folder = folder;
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
    HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), keystore);
    System.out.println("Receiving server on " + (keystore == null ? "http" : "https") + "://localhost:"
        + server.getAddress().getPort() + "/ with folder " + args[0]);
    if (proxy != null)
    {
      int colon = proxy.indexOf(':');
      String credentials = proxy.substring(colon + 1);
      System.out.println("Proxy on localhost:" + proxy(Integer.parseInt(proxy.substring(0, colon)), credentials).getLocalPort()
          + " for USER:PASSWORD " + credentials);
    }
  }

  /**
   * @param keystore null for http, else "FILE:STOREPASS" of the server's key (PKCS12 or JKS)
   */
  public static HttpServer start(File folder, int port, String keystore) throws Exception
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
    server.createContext("/", new ReceivingServer(folder));
    server.setExecutor(Executors.newCachedThreadPool(ReceivingServer::daemon));
    server.start();
    return server;
  }

  private static Thread daemon(Runnable r)
  {
    Thread t = new Thread(r);
    t.setDaemon(true);
    return t;
  }

  /**
   * Starts the forward proxy on a loopback port (0: any free one).
   * @param credentials "USER:PASSWORD" that the proxy asks for
   */
  public static ServerSocket proxy(int port, String credentials) throws IOException
  {
    String authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    Pattern header = Pattern.compile("(?m)^(?i:Proxy-Authorization): *" + Pattern.quote(authorization) + " *$");
    ServerSocket proxy = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
    daemon(() -> {
      while (true)
      {
        try
        {
          Socket client = proxy.accept();
          daemon(() -> relay(client, header)).start();
        }
        catch (IOException e)
        {
          return;
        }
      }
    }).start();
    return proxy;
  }

  /**
   * One proxy request: the head is read byte by byte, so that nothing after it is taken.
   */
  private static void relay(Socket client, Pattern authorization)
  {
    try (Socket c = client)
    {
      InputStream in = client.getInputStream();
      StringBuffer head = new StringBuffer();
      for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1;)
        head.append((char) b);
      String[] request = head.toString().split(" ", 3);
      boolean connect = request[0].equals("CONNECT");
      boolean allowed = authorization.matcher(head).find();
      System.out.println(request[0] + " " + request[1].split("\\?")[0] + " " + (allowed ? (connect ? "200" : "sent on") : "407"));
      OutputStream out = client.getOutputStream();
      if (!allowed)
      {
        out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
            + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        return;
      }
      URL url = new URL(connect ? "http://" + request[1] : request[1]);
      try (Socket server = new Socket(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort()))
      {
        if (connect)
          out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        else
          server.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        daemon(() -> {
          try
          {
            in.transferTo(server.getOutputStream());
            server.shutdownOutput();
          }
          catch (IOException e)
          {
            // the other direction ended and closed both sockets
          }
        }).start();
        server.getInputStream().transferTo(out);
      }
    }
    catch (IOException | RuntimeException e)
    {
      System.out.println("Proxy: " + e);
    }
  }

  public void handle(HttpExchange ex) throws IOException
  {
    try
    {
      byte[] body = ex.getRequestBody().readAllBytes();
      String path = ex.getRequestURI().getPath();
      if (ex.getRequestMethod().equals("GET"))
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
}
