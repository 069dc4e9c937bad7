// Stand-in for the operator's servers (sign-in with the SIP settings, mailbox, log upload, CDAP
// branding, connectivity check, UDP echo), which can't be had here. Plain JDK, loopback only.
// Run: javac -d target/operator stubs/server/src/operator/*.java && java -cp target/operator operator.OperatorServer PORT DATA_FOLDER
// Tests start it in-process: OperatorServer.start(0, dataFolder) picks a free port.
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OperatorServer
{
  private final HttpServer mHttp;
  private final File mData;
  private final File mUploads;
  private DatagramSocket mUdpEcho;

  private OperatorServer(HttpServer http, File data) throws IOException
  {
    mHttp = http;
    mData = data;
    mUploads = Files.createTempDirectory("operator-server-uploads").toFile();
  }

  /** Starts the server on 127.0.0.1 (port 0: a free one) with the given data folder. */
  public static OperatorServer start(int port, File data) throws IOException
  {
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    OperatorServer server = new OperatorServer(http, data);
    // Routes: each part of the operator's service is a class of this package that registers its own here.
    Cdap.register(server);
    server.mUdpEcho = UdpEcho.start(server.port());
    Accounts.register(server);
    CaptivePortal.register(server);
    http.start();
    return server;
  }

  public int port()
  {
    return mHttp.getAddress().getPort();
  }

  public String baseUrl()
  {
    return "http://127.0.0.1:" + port();
  }

  /** Port of the UDP echo (the HTTP port number when that was free for UDP too). */
  public int udpEchoPort()
  {
    return mUdpEcho.getLocalPort();
  }

  public File data()
  {
    return mData;
  }

  /** The uploaded logs of this run: a new folder under the system's temporary folder. */
  public File uploads()
  {
    return mUploads;
  }

  public void stop()
  {
    mHttp.stop(0);
    mUdpEcho.close();
    for (File upload : mUploads.listFiles())
    {
      upload.delete();
    }
    mUploads.delete();
  }

  void route(String path, HttpHandler handler)
  {
    mHttp.createContext(path, exchange -> {
      try
      {
        handler.handle(exchange);
      }
      catch (RuntimeException | IOException e)
      {
        send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      }
    });
  }

  static Map<String, String> query(HttpExchange exchange) throws IOException
  {
    String raw = exchange.getRequestURI().getRawQuery();
    if ("POST".equals(exchange.getRequestMethod()))
    {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      raw = raw == null || raw.isEmpty() ? body : raw + "&" + body;
    }
    Map<String, String> params = new LinkedHashMap<>();
    if (raw != null)
    {
      for (String pair : raw.split("&"))
      {
        if (pair.isEmpty())
        {
          continue;
        }
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException
  {
    OperatorServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("Operator server stand-in on " + server.baseUrl() + " (UDP echo on port " + server.udpEchoPort() + ") with data " + server.data() + ", uploads in " + server.uploads());
  }
}
