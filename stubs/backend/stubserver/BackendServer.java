// Stand-in for the app's backend, written from the client's code: every function the app calls,
// over HTTP on 127.0.0.1 ({"Q": {...}} in, {"A": {...}} out), with its state in memory. SMS texts
// are printed ("SMS to <phone>: <text>") and kept for lastSms.
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import static stubserver.State.*;

/** Starts the stand-in, runs its functions for HTTP calls and for tests, and serves uploaded files. */
public class BackendServer {
  public static final String DEFAULT_BASEDATA = "src/main/assets/basedata.json";

  private final Map<String, Fn> fns = new HashMap<>();
  private final Map<String, UnaryOperator<JsonObject>> alters = new HashMap<>();
  private final Sync sync;
  private final State st;
  private final HttpServer http;

  private BackendServer(String basedata) throws IOException {
    sync = new Sync(basedata);
    st = new State(sync);
    fns.put("start_upd", sync::startUpd);
    new Users(st, fns);
    new Messages(st, new Layouts(st, fns), fns);
    new Groups(st, fns);
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.setExecutor(Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "backend-stand-in");
      t.setDaemon(true);
      return t;
    }));
    http.createContext("/REST2/ask/Q/json/", x -> {
      String fn = null;
      for (String p : String.valueOf(x.getRequestURI().getRawQuery()).split("&"))
        if (p.startsWith("function=")) fn = URLDecoder.decode(p.substring(9), StandardCharsets.UTF_8);
      answer(x, fn);
    });
    http.createContext("/REST/", x -> answer(x, x.getRequestURI().getPath().substring("/REST/".length())));
    http.createContext("/files/", this::download);
  }

  public static BackendServer start() { return start(DEFAULT_BASEDATA); }

  /** Starts a server seeded from a file of the start_upd answer's shape (missing file: no sync data). */
  public static BackendServer start(String basedata) {
    try {
      BackendServer s = new BackendServer(basedata);
      s.http.start();
      s.st.base = "http://127.0.0.1:" + s.http.getAddress().getPort();
      return s;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static void main(String[] args) throws InterruptedException {
    BackendServer s = start(args.length > 0 ? args[0] : DEFAULT_BASEDATA);
    System.out.println("Backend stand-in at " + s.baseUrl() + "  api: " + s.apiUrl() + "  old api: " + s.oldApiUrl());
    Thread.currentThread().join();
  }

  public String baseUrl() { return st.base; }

  public String apiUrl() { return st.base + "/REST2/ask/Q/json/?function="; }

  public String oldApiUrl() { return st.base + "/REST/"; }

  public void stop() { http.stop(0); }

  /** Runs a function as an HTTP call would and returns its "A" object. */
  public synchronized JsonObject call(String function, JsonObject q) {
    Fn fn = fns.get(function);
    JsonObject a;
    try {
      if (fn == null) throw new Fail("Unknown function " + function);
      a = fn.run(q == null ? new JsonObject() : q.deepCopy());
      a.addProperty("status", 1);
    } catch (RuntimeException e) {
      if (!(e instanceof Fail)) e.printStackTrace();
      a = o("status", 0, "error", e instanceof Fail ? e.getMessage() : "Server error: " + e);
    }
    return alters.getOrDefault(function, UnaryOperator.identity()).apply(a);
  }

  /** For tests: passes each later answer of a function through a change (a field sent as JSON null, an error status). */
  public synchronized void alter(String function, UnaryOperator<JsonObject> change) { alters.put(function, change); }

  /** The last SMS text sent to a number (for code_new: the code), or null. */
  public synchronized String lastSms(String phone) { return st.outbox.get(phone); }

  /** Registers a user through code_new and code_reg and returns the session token. */
  public String register(String phone, String name) {
    call("code_new", o("phone_number", phone));
    return str(call("code_reg", o("phone_number", phone, "code", lastSms(phone), "user_name", name)), "token");
  }

  /** The device token the server holds for a user (code_reg, device_upd), or null. */
  public synchronized String deviceToken(String phone) {
    User u = st.users.get(phone);
    return u != null ? u.deviceToken : null;
  }

  /** Makes a web login wait for the user's confirmation (login_confirm). */
  public synchronized void requestWebLogin(String phone) {
    User u = st.users.get(phone);
    if (u != null) st.webLogins.add(u);
  }

  public synchronized void putLanguageString(String controller, String what, String iso, String text) {
    sync.putString(controller, what, iso, text);
  }

  public synchronized void putLanguage(String iso, String english, String nativeName) {
    sync.change(sync.languages, iso, o("iso", iso, "english", english, "native", nativeName));
  }

  public synchronized void putCountryCode(String prefix, String iso, String en) {
    sync.change(sync.countries, iso, o("prefix", prefix, "iso", iso, "en", en));
  }

  public synchronized void putDeliveryType(int key, String controller, String what) {
    sync.change(sync.deliveryTypes, String.valueOf(key), o("message_delivery_key", key, "controller", controller, "what", what));
  }

  public synchronized void setMinVersion(double version) { sync.setMinVersion(version); }

  /** Makes an organisation premium, as buying it on the premium web page would. */
  public synchronized void setPremium(int orgKey) { st.orgs.get(orgKey).premium = 1; }

  /** Lets the given minutes pass for the snoozes: each one ends that much sooner. */
  public synchronized void passTime(int minutes) {
    for (Msg m : st.msgs) for (Rcpt r : m.rc.values()) r.snooze -= minutes * 60_000L;
  }

  private void answer(HttpExchange x, String fn) throws IOException {
    JsonObject q = null;
    try {
      JsonElement body = JsonParser.parseString(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      q = obj(body.getAsJsonObject(), "Q");
    } catch (RuntimeException ignored) {
    }
    JsonObject a = q == null ? o("status", 0, "error", "The body must be {\"Q\": {...}}") : call(fn, q);
    GsonBuilder gson = new GsonBuilder().disableHtmlEscaping();
    synchronized (this) {
      if (alters.containsKey(fn)) gson.serializeNulls(); // an altered answer may hold a JSON null on purpose
    }
    send(x, "application/json; charset=utf-8", gson.create().toJson(o("A", a)).getBytes(StandardCharsets.UTF_8));
  }

  private void download(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath().substring("/files/".length());
    byte[] bytes;
    synchronized (this) {
      bytes = st.files.get(path);
    }
    if (bytes == null) {
      x.sendResponseHeaders(404, -1);
      x.close();
      return;
    }
    String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    send(x, Map.of("jpeg", "image/jpeg", "jpg", "image/jpeg", "png", "image/png", "pdf", "application/pdf")
        .getOrDefault(ext, "application/octet-stream"), bytes);
  }

  private static void send(HttpExchange x, String type, byte[] bytes) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(bytes);
    }
  }
}
