// Stand-in for the storefront's push API, https://dev.storefront.example/push-api.php, and for its
// sign-in: a small HTTPS server on 127.0.0.1:443 that keeps sessions, bindings and their inboxes in
// memory. The build points dev.storefront.example at this machine and makes the certificate that it
// serves, from the key store that the JVM's trust store setting names.
package example.storefront;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StorefrontServer {
  private static StorefrontServer running;

  /** Each signed-in session by its cookie: account and csrf. */
  private final Map<String, String[]> sessions = new HashMap<>();
  /** Bindings by id. */
  public final Map<String, Binding> bindings = new LinkedHashMap<>();
  /** The op of every call, in order. */
  public final List<String> ops = new CopyOnWriteArrayList<>();
  public volatile boolean fcmEnabled = true;
  /** While down, every call is answered 503. */
  public volatile boolean down;

  public static final class Binding {
    public final String account;
    final String credential;
    public String token;
    final List<JSONObject> items = new ArrayList<>();

    Binding(String account, String credential, String token) {
      this.account = account;
      this.credential = credential;
      this.token = token;
    }
  }

  /** Starts the server once per class loader and returns it emptied. */
  public static synchronized StorefrontServer start() throws Exception {
    if (running == null) {
      char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream file = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
        store.load(file, password);
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), null, null);
      HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(tls));
      running = new StorefrontServer();
      server.createContext("/push-api.php", running::answer);
      server.start();
    }
    synchronized (running) {
      running.sessions.clear();
      running.bindings.clear();
    }
    running.ops.clear();
    running.fcmEnabled = true;
    running.down = false;
    return running;
  }

  /** The storefront's sign-in: a new session for the account, as its cookie and csrf. */
  public synchronized String[] signIn(String account) {
    String[] session = {"session=" + UUID.randomUUID(), UUID.randomUUID().toString()};
    sessions.put(session[0], new String[] {account, session[1]});
    return session;
  }

  /** An order event: one item in the inbox of each binding of the account. */
  public synchronized void postOrder(String account, String title, String body, String url)
      throws JSONException {
    for (Binding binding : bindings.values()) {
      if (!binding.account.equals(account)) continue;
      binding.items.add(new JSONObject().put("id", binding.items.size() + 1)
          .put("title", title).put("body", body).put("url", url));
    }
  }

  private synchronized void answer(HttpExchange exchange) throws IOException {
    try (exchange) {
      Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
      Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(),
          StandardCharsets.UTF_8));
      String op = query.getOrDefault("op", "");
      ops.add(op);
      if (down) {
        exchange.sendResponseHeaders(503, -1);
        return;
      }
      JSONObject reply = reply(op, query, form, exchange);
      if (reply == null) {
        exchange.sendResponseHeaders(403, -1);
        return;
      }
      byte[] body = reply.put("ok", true).toString().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    } catch (JSONException failure) {
      throw new IOException(failure);
    }
  }

  /** The answer to one op, or null to refuse it. */
  private JSONObject reply(String op, Map<String, String> query, Map<String, String> form,
      HttpExchange exchange) throws JSONException {
    if (op.equals("config")) return new JSONObject().put("fcm_enabled", fcmEnabled);
    if (op.equals("bind")) {
      String[] session = null;
      String cookies = exchange.getRequestHeaders().getFirst("Cookie");
      for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
        if (sessions.containsKey(cookie)) session = sessions.get(cookie);
      }
      if (session == null || !session[1].equals(form.get("csrf"))) return null;
      String credential = form.get("installation") + "." + form.get("secret");
      bindings.values().removeIf(earlier -> earlier.credential.equals(credential));
      String id = UUID.randomUUID().toString();
      bindings.put(id, new Binding(session[0], credential, form.get("token")));
      return new JSONObject().put("binding", id);
    }
    String id = null;
    for (Map.Entry<String, Binding> binding : bindings.entrySet()) {
      if (("Bearer " + binding.getValue().credential).equals(
          exchange.getRequestHeaders().getFirst("Authorization"))) id = binding.getKey();
    }
    if (id == null) return null;
    Binding binding = bindings.get(id);
    switch (op) {
      case "unbind":
        bindings.remove(id);
        return new JSONObject();
      case "rotate":
        binding.token = form.get("token");
        return new JSONObject();
      case "inbox":
        long cursor = Long.parseLong(query.getOrDefault("after", "0"));
        JSONArray items = new JSONArray();
        boolean more = false;
        for (JSONObject item : binding.items) {
          if (item.getLong("id") <= cursor) continue;
          if (items.length() == 10) {
            more = true;
            break;
          }
          items.put(item);
        }
        if (items.length() > 0) cursor = items.getJSONObject(items.length() - 1).getLong("id");
        return new JSONObject().put("binding", id).put("items", items).put("cursor", cursor)
            .put("more", more);
      default:
        return null;
    }
  }

  private static Map<String, String> form(String text) {
    Map<String, String> values = new HashMap<>();
    if (text == null || text.isEmpty()) return values;
    for (String pair : text.split("&")) {
      String[] parts = pair.split("=", 2);
      values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
          parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
    }
    return values;
  }
}
