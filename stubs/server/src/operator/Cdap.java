// Stand-in for the operator's CDAP branding server: the service provider list, the poll with the
// branding revision, and the branding zip built from the provider's folder.
// Data: data/cdap/providers.txt, one provider a line "id<TAB>name<TAB>revision"; data/cdap/ID/
// holds the files of that provider's branding zip (branding.txt, unavailable-default.txt, ...).
package operator;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Cdap
{
  private Cdap()
  {
  }

  static void register(OperatorServer s)
  {
    // GET /cdap/list: [{"id":"acme","name":"Acme Telecom"}, ...]
    s.route("/cdap/list", exchange -> {
      StringBuilder json = new StringBuilder("[");
      for (String[] provider : providers(s))
      {
        json.append(json.length() > 1 ? "," : "")
            .append("{\"id\":").append(Accounts.quote(provider[0]))
            .append(",\"name\":").append(Accounts.quote(provider[1])).append('}');
      }
      sendJson(exchange, json.append(']').toString());
    });

    // GET /cdap/poll?id=ID: {"rev":N}, or {"error":"id not found"} for an unknown id
    s.route("/cdap/poll", exchange -> {
      String[] provider = provider(s, OperatorServer.query(exchange).get("id"));
      sendJson(exchange, provider == null ? "{\"error\":\"id not found\"}"
                                          : "{\"rev\":" + Integer.parseInt(provider[2]) + "}");
    });

    // GET /cdap/branding?id=ID: zip of data/cdap/ID (404 for an unknown id)
    s.route("/cdap/branding", exchange -> {
      String[] provider = provider(s, OperatorServer.query(exchange).get("id"));
      if (provider == null)
      {
        OperatorServer.send(exchange, 404, "text/plain", new byte[0]);
        return;
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(bytes))
      {
        for (File file : new File(s.data(), "cdap/" + provider[0]).listFiles())
        {
          zip.putNextEntry(new ZipEntry(file.getName()));
          zip.write(Files.readAllBytes(file.toPath()));
          zip.closeEntry();
        }
      }
      OperatorServer.send(exchange, 200, "application/zip", bytes.toByteArray());
    });
  }

  private static String[][] providers(OperatorServer s) throws IOException
  {
    return Files.readAllLines(new File(s.data(), "cdap/providers.txt").toPath(), StandardCharsets.UTF_8)
                .stream()
                .filter(line -> !line.isBlank())
                .map(line -> line.split("\t"))
                .toArray(String[][]::new);
  }

  private static String[] provider(OperatorServer s, String id) throws IOException
  {
    for (String[] provider : providers(s))
    {
      if (provider[0].equals(id))
      {
        return provider;
      }
    }
    return null;
  }

  /** JSON, gzipped when the client asks for gzip. */
  private static void sendJson(HttpExchange exchange, String json) throws IOException
  {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
    if (accept != null && accept.contains("gzip"))
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (GZIPOutputStream gzip = new GZIPOutputStream(bytes))
      {
        gzip.write(body);
      }
      body = bytes.toByteArray();
      exchange.getResponseHeaders().set("Content-Encoding", "gzip");
    }
    OperatorServer.send(exchange, 200, "application/json", body);
  }
}
