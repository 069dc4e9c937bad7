// Stand-in for the operator's account servers: sign-in, the mailbox's message list and the
// diagnostics log upload. The accounts are data/accounts/NUMBER.properties (see the files there).
package operator;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

final class Accounts
{
  /** Where uploaded logs are kept: a run folder, not the tracked data folder. */

  private Accounts()
  {
  }

  static void register(OperatorServer s)
  {
    // number, password -> the mailbox's record (everything in its file but password and messages)
    s.route("/login", exchange -> {
      Map<String, String> q = OperatorServer.query(exchange);
      Properties account = signIn(s, q);
      if (account == null)
      {
        OperatorServer.send(exchange, 403, "text/plain", "Wrong number or password".getBytes(StandardCharsets.UTF_8));
        return;
      }
      StringBuilder json = new StringBuilder("{\"number\":").append(quote(q.get("number")));
      for (String key : new TreeSet<>(account.stringPropertyNames()))
      {
        if (key.equals("password") || key.startsWith("message.") || key.startsWith("bgline.") || key.startsWith("contact."))
        {
          continue;
        }
        String value = account.getProperty(key);
        boolean literal = value.equals("true") || value.equals("false") || key.equals("cos_max_num_contacts");
        json.append(",").append(quote(key)).append(":").append(literal ? value : quote(value));
      }
      json(exchange, json.append("}"));
    });

    // number, password -> {"messages":[{"id","from","time","duration","new"}...],
    //                      "bgLines":[...], "contacts":[...] (see Contacts)}
    s.route("/mailbox/messages", exchange -> {
      Properties account = signIn(s, OperatorServer.query(exchange));
      if (account == null)
      {
        OperatorServer.send(exchange, 403, "text/plain", "Wrong number or password".getBytes(StandardCharsets.UTF_8));
        return;
      }
      StringBuilder json = new StringBuilder("{\"messages\":[");
      for (int i = 1; account.getProperty("message." + i) != null; i++)
      {
        String[] f = account.getProperty("message." + i).split(";");
        json.append(i > 1 ? "," : "").append("{\"id\":").append(quote(f[0]))
            .append(",\"from\":").append(quote(f[1])).append(",\"time\":").append(Long.parseLong(f[2]))
            .append(",\"duration\":").append(Integer.parseInt(f[3]))
            .append(",\"new\":").append("new".equals(f[4])).append("}");
      }
      json.append("]");
      Contacts.append(account, json);
      json(exchange, json.append("}"));
    });

    // POST /upload/log?number=N, body: the log text; kept as uploads()/N-TIME.log
    s.route("/upload/log", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String raw = exchange.getRequestURI().getRawQuery();
      String number = raw != null && raw.startsWith("number=")
                      ? URLDecoder.decode(raw.substring(7), StandardCharsets.UTF_8) : "";
      if (!number.matches("[0-9+]+") || body.length == 0)
      {
        OperatorServer.send(exchange, 400, "text/plain", "number and log needed".getBytes(StandardCharsets.UTF_8));
        return;
      }
      File file = new File(s.uploads(), number + "-" + System.currentTimeMillis() + ".log");
      Files.write(file.toPath(), body);
      OperatorServer.send(exchange, 200, "text/plain", file.getName().getBytes(StandardCharsets.UTF_8));
    });
  }

  /** @return the account whose number and password the request gives, or null */
  private static Properties signIn(OperatorServer s, Map<String, String> q) throws IOException
  {
    String number = q.getOrDefault("number", "");
    File file = new File(s.data(), "accounts/" + number + ".properties");
    if (!number.matches("[0-9+]+") || !file.isFile())
    {
      return null;
    }
    Properties account = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      account.load(in);
    }
    return account.getProperty("password", "").equals(q.get("password")) ? account : null;
  }

  private static void json(HttpExchange exchange, StringBuilder json) throws IOException
  {
    OperatorServer.send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  static String quote(String value)
  {
    StringBuilder out = new StringBuilder("\"");
    for (char c : value.toCharArray())
    {
      if (c == '"' || c == '\\')
      {
        out.append('\\').append(c);
      }
      else if (c < 0x20)
      {
        out.append(String.format("\\u%04x", (int) c));
      }
      else
      {
        out.append(c);
      }
    }
    return out.append('"').toString();
  }
}
