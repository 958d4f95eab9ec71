/*
 * Holds all server state in memory: users by phone and by token, groups as Node trees keyed by
 * organisation, layouts, messages and uploaded files, with counters handing out the next keys. The
 * static helpers read request JSON leniently: str, num, obj and list give null, a default or an
 * empty array instead of throwing on a missing or mistyped field, and num truncates any numeric
 * string to an int. Permissions are int triples of sender, receiver and admin, stored per user on
 * each node, and admin also flows down from any ancestor. canSend, visible, receivers, feed and
 * seen all derive from these triples. An outgoing SMS is only stored in outbox under its phone
 * number, replacing any earlier text for that number, and printed.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The server's data in memory, and the helpers the function areas share. */
class State {
  interface Fn { JsonObject run(JsonObject q); }

  static class Fail extends RuntimeException {
    Fail(String message) { super(message); }
  }

  static class User {
    String phone, name = "", freeText, lang = "en", image, deviceToken, appVersion;
    int timeZone;
    boolean registered;
    JsonObject setting = defaultSetting();
    Node priv;
  }

  /** A group; a top group (parent null) is an organisation, or a user's private account (owner set, org 0). */
  static class Node {
    int org, premium;
    Node parent;
    User owner, creator;
    String name, logo, email, companyName, vatNumber, address, postalCode, city;
    final Map<User, int[]> perms = new LinkedHashMap<>();
    final List<Node> kids = new ArrayList<>();
  }

  static class Layout { int id; User owner; JsonObject layout; JsonArray answers; }

  static class Question { int id, allowComment; String body; JsonObject layout; JsonArray answers, atts = new JsonArray(); }

  static class Answer { JsonArray sel, atts = new JsonArray(); String comment, time; }

  static class Rcpt {
    final Map<Integer, Answer> ans = new HashMap<>();
    boolean delivered, sms;
    long snooze;
  }

  static class Msg {
    int key, org;
    Node group;
    List<Node> nodes;
    User owner;
    String created, toName;
    long expires;
    JsonObject set;
    final List<Question> qs = new ArrayList<>();
    final Map<User, Rcpt> rc = new LinkedHashMap<>();
    final List<JsonObject> first = new ArrayList<>();
    final Set<User> pinned = new HashSet<>(), deleted = new HashSet<>();
  }

  static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  final Sync sync;
  final Map<String, User> users = new LinkedHashMap<>();
  final Map<String, User> tokens = new HashMap<>();
  final Map<String, String> codes = new HashMap<>(), outbox = new HashMap<>();
  final Map<Integer, Node> orgs = new LinkedHashMap<>();
  final Map<Integer, Layout> layouts = new LinkedHashMap<>();
  final Map<User, List<Integer>> lastUsed = new HashMap<>();
  final List<Msg> msgs = new ArrayList<>();
  final Map<String, byte[]> files = new HashMap<>();
  final Set<User> webLogins = new HashSet<>();
  int nextOrg = 1, nextLayout = 1, nextMsg = 1, nextFile = 1;
  String base = "";

  State(Sync sync) { this.sync = sync; }

  // ---- JSON helpers

  static JsonObject o(Object... kv) {
    JsonObject j = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) {
      String k = (String) kv[i];
      Object v = kv[i + 1];
      if (v instanceof JsonElement) j.add(k, (JsonElement) v);
      else if (v instanceof Number) j.addProperty(k, (Number) v);
      else if (v instanceof Boolean) j.addProperty(k, (Boolean) v ? 1 : 0);
      else if (v != null) j.addProperty(k, v.toString());
    }
    return j;
  }

  static JsonArray arr(Iterable<? extends JsonElement> list) {
    JsonArray a = new JsonArray();
    for (JsonElement e : list) a.add(e);
    return a;
  }

  static String str(JsonObject q, String k) {
    JsonElement e = q == null ? null : q.get(k);
    return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
  }

  static int num(JsonObject q, String k, int def) {
    try {
      return (int) Double.parseDouble(str(q, k).trim());
    } catch (RuntimeException e) {
      return def;
    }
  }

  static JsonObject obj(JsonObject q, String k) {
    JsonElement e = q == null ? null : q.get(k);
    return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
  }

  /** An array, a single element standing for a one-element array, or an empty array. */
  static JsonArray list(JsonObject q, String k) {
    JsonElement e = q == null ? null : q.get(k);
    if (e != null && e.isJsonArray()) return e.getAsJsonArray();
    JsonArray a = new JsonArray();
    if (e != null && !e.isJsonNull()) a.add(e);
    return a;
  }

  static <T> List<T> page(List<T> all, JsonObject q) {
    int p = num(q, "pageNum", 0), n = num(q, "rowsPerPage", 20);
    if (p <= 0 || n <= 0) return all;
    int from = Math.min(all.size(), (p - 1) * n);
    return all.subList(from, Math.min(all.size(), from + n));
  }

  static boolean matches(JsonObject q, String... texts) {
    String s = str(q, "searchStr");
    if (s == null || s.isEmpty()) return true;
    for (String t : texts) if (t != null && t.toLowerCase().contains(s.toLowerCase())) return true;
    return false;
  }

  static String now() { return LocalDateTime.now().format(TIME); }

  static int pct(int part, int whole) { return whole == 0 ? 0 : Math.round(part * 100f / whole); }

  static JsonObject defaultSetting() {
    return o("days", 365, "time", "17:00:00", "reminder_after_sent", 0, "reminder_before_expire", 0,
        "message_delivery_type_key", 3, "push_response", 0, "first_hidden", 0, "first_count", 1,
        "allow_comment", 0, "permission_detail", 0);
  }

  /** Settings as the client sends them (values as strings) over the given defaults. */
  static JsonObject setting(JsonObject in, JsonObject defaults) {
    JsonObject s = new JsonObject();
    for (String k : defaults.keySet()) {
      if (k.equals("time")) s.addProperty(k, in != null && str(in, k) != null ? str(in, k) : str(defaults, k));
      else s.addProperty(k, num(in, k, num(defaults, k, 0)));
    }
    return s;
  }

  // ---- users, files, SMS

  User me(JsonObject q) {
    User u = tokens.get(str(q, "token"));
    if (u == null) throw new Fail("Invalid token");
    return u;
  }

  /** Strips formatting; a leading 00 becomes +, a leading 0 takes the country prefix of ctx's number. */
  String phone(String raw, User ctx) {
    if (raw == null) return "";
    String s = raw.replaceAll("[\\s\\-().]", "");
    if (s.startsWith("00")) return "+" + s.substring(2);
    if (s.startsWith("0") && ctx != null) {
      String best = null;
      for (String p : sync.prefixes()) if (ctx.phone.startsWith(p) && (best == null || p.length() > best.length())) best = p;
      if (best != null) return best + s.substring(1);
    }
    return s;
  }

  User user(String phone, String name) {
    User u = users.get(phone);
    if (u == null) {
      u = new User();
      u.phone = phone;
      users.put(phone, u);
    }
    if (u.name.isEmpty() && name != null) u.name = name;
    return u;
  }

  String file(String name, String base64) {
    byte[] bytes = Base64.getMimeDecoder().decode(base64);
    String path = (nextFile++) + "/" + name;
    files.put(path, bytes);
    return base + "/files/" + path;
  }

  JsonArray attachments(JsonArray in) {
    JsonArray out = new JsonArray();
    for (JsonElement e : in) {
      JsonObject a = e.getAsJsonObject();
      String name = str(a, "file_name");
      out.add(o("file_name", name, "url", file(name, str(a, "base64"))));
    }
    return out;
  }

  void sms(String phone, String text) {
    outbox.put(phone, text);
    System.out.println("SMS to " + phone + ": " + text);
  }

  JsonObject member(User u, Node n) {
    JsonObject j = o("user_name", u.name, "phone_number", u.phone, "sync", 0, "url", u.image);
    if (n != null) {
      int[] e = eff(n, u);
      j.add("permissions", perms(e));
      j.add("inherited", perms(new int[] {0, 0, inheritedAdmin(n, u) ? 1 : 0}));
    }
    return j;
  }

  static JsonObject perms(int[] p) { return o("is_sender", p[0], "is_receiver", p[1], "is_admin", p[2]); }

  // ---- groups

  void createPrivate(User u) {
    if (u.priv != null) return;
    Node n = new Node();
    n.owner = u;
    n.perms.put(u, new int[] {1, 1, 1});
    u.priv = n;
  }

  static String name(Node n) { return n.owner != null ? n.owner.name : n.name; }

  static String path(Node n) {
    if (n.owner != null) return n.owner.phone;
    return n.parent == null ? n.name : path(n.parent) + "/" + n.name;
  }

  static Node top(Node n) { return n.parent == null ? n : top(n.parent); }

  static List<Node> subtree(Node n) {
    List<Node> l = new ArrayList<>();
    l.add(n);
    for (Node k : n.kids) l.addAll(subtree(k));
    return l;
  }

  static int[] own(Node n, User u) {
    int[] p = n.perms.get(u);
    return p != null ? p : new int[3];
  }

  static boolean inheritedAdmin(Node n, User u) {
    for (Node a = n.parent; a != null; a = a.parent) if (own(a, u)[2] == 1) return true;
    return false;
  }

  static int[] eff(Node n, User u) {
    int[] p = own(n, u);
    return new int[] {p[0], p[1], p[2] == 1 || inheritedAdmin(n, u) ? 1 : 0};
  }

  static boolean canSend(Node n, User u) {
    int[] e = eff(n, u);
    return e[0] == 1 || e[2] == 1;
  }

  static boolean visible(Node n, User u) {
    if (eff(n, u)[2] == 1) return true;
    for (Node s : subtree(n)) if (s.perms.containsKey(u)) return true;
    return false;
  }

  static Set<User> receivers(Node n) {
    Set<User> r = new LinkedHashSet<>();
    for (Node s : subtree(n)) s.perms.forEach((u, p) -> { if (p[1] == 1) r.add(u); });
    return r;
  }

  static List<User> sorted(Set<User> set) {
    List<User> l = new ArrayList<>(set);
    l.sort(Comparator.comparing((User u) -> u.name.toLowerCase()).thenComparing(u -> u.phone));
    return l;
  }

  /** People v may send to in the organisation of t. */
  static Set<User> senderTo(Node t, User v) {
    Set<User> r = new LinkedHashSet<>();
    if (t.owner == null) for (Node n : subtree(t)) if (canSend(n, v)) r.addAll(receivers(n));
    r.remove(v);
    return r;
  }

  /** People in the groups of t's organisation that v administers. */
  static Set<User> adminOf(Node t, User v) {
    Set<User> r = new LinkedHashSet<>();
    if (t.owner == null) for (Node n : subtree(t)) if (eff(n, v)[2] == 1) r.addAll(n.perms.keySet());
    r.remove(v);
    return r;
  }

  /** The group named by org_key and node_id (the top group when node_id is absent), as seen by v. */
  Node resolve(JsonObject q, User v) {
    int org = num(q, "org_key", -1);
    String id = str(q, "node_id");
    Node n = org == 0 ? v.priv : orgs.get(org);
    if (n != null && n.owner == null && id != null && !id.isEmpty()) {
      Node found = null;
      for (Node s : subtree(n)) if (path(s).equals(id)) found = s;
      n = found;
    }
    if (n == null || !visible(n, v)) throw new Fail("Group not found");
    return n;
  }

  Node admin(JsonObject q, User v) {
    Node n = resolve(q, v);
    if (eff(n, v)[2] != 1) throw new Fail("Not allowed");
    return n;
  }

  JsonObject group(Node n, User v) {
    int[] e = eff(n, v);
    Node t = top(n);
    List<Msg> feed = feed(n, v);
    int open = 0, senders = 0, admins = 0, sendGroups = 0, adminGroups = 0;
    for (Msg m : feed) if (open(m, v)) open++;
    for (User u : users.values()) if (eff(n, u)[2] == 1) admins++;
    for (int[] p : n.perms.values()) if (p[0] == 1) senders++;
    if (t.owner == null) for (Node s : subtree(t)) {
      if (canSend(s, v)) sendGroups++;
      if (eff(s, v)[2] == 1) adminGroups++;
    }
    User creator = n.owner != null ? n.owner : n.creator;
    return o("org_key", n.org, "node_id", path(n), "name", name(n), "permissions", perms(e), "logo", n.logo,
        "receivers_count", receivers(n).size(), "messages_count", feed.size(), "senders_count", senders,
        "is_private", n.owner != null, "members_count", n.perms.size(), "admins_count", admins,
        "owner", creator != null ? member(creator, null) : null, "no_answer_count", open, "premium", t.premium,
        "groups_sender_count", sendGroups, "sender_to_count", senderTo(t, v).size(), "admin_of_count", adminGroups,
        "permission_edit", e[2], "permission_create_sub_group", e[2], "top_name", name(t));
  }

  JsonObject topGroup(Node n, User v) {
    JsonObject j = group(n, v);
    for (Map.Entry<String, JsonElement> e : o("email", n.email, "company_name", n.companyName, "vat_number", n.vatNumber,
        "address", n.address, "postal_code", n.postalCode, "city", n.city).entrySet()) j.add(e.getKey(), e.getValue());
    return j;
  }

  // ---- messages as seen by a user

  static boolean canAnswer(Msg m, User v) {
    Rcpt r = m.rc.get(v);
    return r != null && r.ans.isEmpty() && System.currentTimeMillis() < m.expires;
  }

  static boolean open(Msg m, User v) {
    return canAnswer(m, v) && !m.deleted.contains(v) && m.rc.get(v).snooze < System.currentTimeMillis();
  }

  /** Messages of group n (its subtree; for a private account all private messages) that v may see, oldest first. */
  List<Msg> feed(Node n, User v) {
    List<Msg> r = new ArrayList<>();
    Set<Node> sub = new HashSet<>(subtree(n));
    boolean admin = n.owner == null && eff(n, v)[2] == 1;
    for (Msg m : msgs) {
      if (m.deleted.contains(v)) continue;
      boolean in = n.owner != null ? m.org == 0 : m.nodes.stream().anyMatch(sub::contains);
      if (in && (m.rc.containsKey(v) || m.owner == v || admin)) r.add(m);
    }
    return r;
  }

  static boolean seen(Msg m, User v) {
    if (m.deleted.contains(v)) return false;
    if (m.rc.containsKey(v) || m.owner == v) return true;
    for (Node n : m.nodes) if (eff(n, v)[2] == 1) return true;
    return false;
  }
}
