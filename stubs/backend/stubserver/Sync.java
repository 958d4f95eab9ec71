package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.State.*;

/** Sync data for start_upd: each record keeps the data version at which it last changed; the seed's own stamp stands for its version. */
class Sync {
  static class Rec {
    JsonObject j;
    long ver;
    Rec(JsonObject j, long ver) { this.j = j; this.ver = ver; }
  }

  final Map<String, Rec> languages = new LinkedHashMap<>(), strings = new LinkedHashMap<>(),
      countries = new LinkedHashMap<>(), deliveryTypes = new LinkedHashMap<>();
  long version = 1, seedVersion = 1;
  String seed;
  double minVersion;

  /** Seeds from a file of the start_upd answer's shape; a missing file leaves the data empty. */
  Sync(String path) {
    try {
      if (path == null || !Files.exists(Path.of(path))) return;
      JsonObject a = JsonParser.parseString(Files.readString(Path.of(path), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("A");
      seed = str(a, "start_last_update");
      try {
        version = seedVersion = Long.parseLong(seed.trim());
      } catch (RuntimeException e) {
        version = 1;
      }
      for (JsonElement e : list(obj(a, "languages"), "language")) put(languages, str(e.getAsJsonObject(), "iso"), e.getAsJsonObject());
      for (JsonElement e : list(obj(a, "lang_strings"), "lang_string")) {
        JsonObject s = e.getAsJsonObject();
        put(strings, str(s, "controller") + "/" + str(s, "what"), s);
      }
      for (JsonElement e : list(obj(a, "country_codes"), "country_code")) put(countries, str(e.getAsJsonObject(), "iso"), e.getAsJsonObject());
      for (JsonElement e : list(a, "delivery_types")) put(deliveryTypes, str(e.getAsJsonObject(), "message_delivery_key"), e.getAsJsonObject());
      minVersion = a.has("min_version") ? a.get("min_version").getAsDouble() : 0;
    } catch (Exception e) {
      throw new RuntimeException("Cannot read " + path, e);
    }
  }

  private void put(Map<String, Rec> table, String key, JsonObject j) { table.put(key, new Rec(j.deepCopy(), version)); }

  void change(Map<String, Rec> table, String key, JsonObject j) {
    version++;
    put(table, key, j);
  }

  void putString(String controller, String what, String iso, String text) {
    Rec r = strings.get(controller + "/" + what);
    JsonObject s;
    if (r != null) {
      s = r.j;
    } else {
      int key = 0;
      for (Rec x : strings.values()) key = Math.max(key, num(x.j, "lang_key", 0));
      s = o("lang_key", key + 1, "controller", controller, "what", what, "lang", new JsonArray());
    }
    JsonArray lang = new JsonArray();
    for (JsonElement e : s.getAsJsonArray("lang")) if (!iso.equals(str(e.getAsJsonObject(), "iso"))) lang.add(e);
    lang.add(o("iso", iso, "value", text));
    s.add("lang", lang);
    change(strings, controller + "/" + what, s);
  }

  void setMinVersion(double v) {
    minVersion = v;
    version++;
  }

  List<String> prefixes() {
    List<String> l = new ArrayList<>();
    for (Rec r : countries.values()) {
      String p = str(r.j, "prefix");
      if (p != null && !p.isEmpty()) l.add(p.startsWith("+") ? p : "+" + p);
    }
    return l;
  }

  private static JsonArray since(Map<String, Rec> table, long after, boolean whole) {
    boolean changed = table.values().stream().anyMatch(r -> r.ver > after);
    JsonArray a = new JsonArray();
    for (Rec r : table.values()) {
      if (whole ? !changed : r.ver <= after) continue;
      JsonObject j = r.j.deepCopy();
      if (j.has("lang_key")) j.addProperty("last_update", String.valueOf(r.ver));
      a.add(j);
    }
    return a;
  }

  /** start_upd: the tables the client replaces whole are sent whole when any record changed; strings one by one. */
  JsonObject startUpd(JsonObject q) {
    String last = str(q, "last_update");
    long after;
    try {
      after = last != null && last.equals(seed) ? seedVersion : Long.parseLong(last.trim());
    } catch (RuntimeException e) {
      after = -1;
    }
    if (after > version) after = -1;
    JsonObject a = o("start_last_update", String.valueOf(version), "min_version", minVersion);
    JsonArray l = since(languages, after, true), s = since(strings, after, false), c = since(countries, after, true);
    if (l.size() > 0) a.add("languages", o("language", l));
    if (s.size() > 0) a.add("lang_strings", o("lang_string", s));
    if (c.size() > 0) a.add("country_codes", o("country_code", c));
    JsonArray d = since(deliveryTypes, after, true);
    if (d.size() > 0) a.add("delivery_types", d);
    return a;
  }
}
