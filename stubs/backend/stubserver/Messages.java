/*
 * Registers the message handlers by name in the shared fns map, so each request object q is
 * answered by one of these handlers, and all of them keep their data in the shared State. The
 * request's token identifies the caller through st.me, and find looks up a message by message_key
 * only among the messages that caller may see. create builds a Msg with one Question per input,
 * copying the layout and answers from Layouts, and adds a Rcpt for each receiver. Depending on
 * message_delivery_type_key, it also records an SMS in State for some receivers. answer stores a
 * receiver's answers only once, because canAnswer requires that no answer exists yet. The
 * statistics handlers quick, stat and members count only the answers to the first question, and
 * every reply is built with o, which writes booleans as 1 or 0 and leaves out null values.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static stubserver.State.*;

/** Messages, answers, statistics and message settings. */
class Messages {
  private final State st;
  private final Layouts layouts;

  private static class Item {
    String text, value;
    int count;
    int[] rates = new int[3];
    Item(String text, String value) { this.text = text; this.value = value; }
  }

  Messages(State st, Layouts layouts, Map<String, Fn> fns) {
    this.st = st;
    this.layouts = layouts;
    fns.put("msg_feed_v4", this::feed);
    fns.put("msg_create_v4", this::create);
    fns.put("msg_upd_v4", this::update);
    fns.put("msg_upd", q -> {
      User v = st.me(q);
      if (num(q, "delete", 0) == 1) find(q, v).deleted.add(v);
      return o();
    });
    fns.put("msg_stat", this::stat);
    fns.put("members_feed", this::members);
    fns.put("msg_smsreceiver", this::smsReceivers);
    fns.put("msgsetting_get", q -> o("msg_setting", st.me(q).setting.deepCopy()));
    fns.put("msgsetting_upd", q -> {
      User v = st.me(q);
      v.setting = setting(obj(q, "msg_setting"), v.setting);
      return o();
    });
  }

  private Msg find(JsonObject q, User v) {
    int key = num(q, "message_key", -1);
    for (Msg m : st.msgs) if (m.key == key && seen(m, v)) return m;
    throw new Fail("Message not found");
  }

  private static String type(Question x) { return str(x.layout, "type"); }

  private static String footer(User sender) { return "\n/" + sender.name; }

  // ---- reading

  private JsonObject feed(JsonObject q) {
    User v = st.me(q);
    if (q.has("message_key")) return o("message", json(find(q, v), v));
    List<Msg> l = new ArrayList<>();
    boolean asc = false;
    if (num(q, "not_answered", 0) == 1) {
      for (Msg m : st.msgs) if (open(m, v)) l.add(m);
      asc = "ASC".equalsIgnoreCase(str(q, "sort_order"));
    } else if (num(q, "pin", 0) == 1) {
      for (Msg m : st.msgs) if (m.pinned.contains(v) && seen(m, v)) l.add(m);
    } else if (num(q, "sent", 0) == 1) {
      for (Msg m : st.msgs) if (m.owner == v && !m.deleted.contains(v)) l.add(m);
    } else if (q.has("org_key")) {
      l = st.feed(st.resolve(q, v), v);
    } else {
      for (Msg m : st.msgs) if (seen(m, v)) l.add(m);
    }
    l.removeIf(m -> m.qs.stream().noneMatch(x -> matches(q, x.body)));
    if (!asc) Collections.reverse(l);
    List<JsonElement> out = new ArrayList<>();
    for (Msg m : page(l, q)) out.add(json(m, v));
    return o("messages", arr(out), "messages_count", l.size());
  }

  private int detail(Msg m, User v) {
    int pd = num(m.set, "permission_detail", 0);
    if (m.owner == v || pd == 2) return 1;
    if (pd == 0) for (Node n : m.nodes) if (n.owner == null && canSend(n, v)) return 1;
    return 0;
  }

  private JsonObject json(Msg m, User v) {
    Rcpt r = m.rc.get(v);
    if (r != null) r.delivered = true;
    boolean multi = m.qs.size() > 1, answerable = canAnswer(m, v);
    JsonArray qs = new JsonArray(), atts = new JsonArray();
    for (int i = 0; i < m.qs.size(); i++) {
      Question x = m.qs.get(i);
      JsonObject layout = x.layout.deepCopy();
      layout.addProperty("is_creator", 0);
      boolean yesFirst = "buttons_yes_first".equals(type(x));
      if (yesFirst) {
        layout.addProperty("yes_first_max_count", num(m.set, "first_count", 1));
        layout.addProperty("yes_first_current_count", m.first.size());
      }
      JsonObject j = o("id", x.id, "body", x.body, "header_text", multi ? (i + 1) + "/" + m.qs.size() : null, "layout", layout,
          "response", o("selectable_answers", x.answers.deepCopy(), "allow_comment", x.allowComment),
          "attachments", multi ? x.atts.deepCopy() : new JsonArray());
      if (!multi) atts.addAll(x.atts.deepCopy());
      Answer a = r != null ? r.ans.get(x.id) : null;
      if (a != null) {
        JsonObject mine = o("selected_answers", a.sel.deepCopy());
        if (a.comment != null && !a.comment.isEmpty() || a.atts.size() > 0) mine.add("comment", comment(a, v));
        j.add("my_answer", mine);
      }
      if (yesFirst && num(m.set, "first_hidden", 0) == 0 && !m.first.isEmpty()) j.add("answered_first", arr(m.first));
      qs.add(j);
    }
    Node group = m.org == 0 && v.priv != null ? v.priv : m.group;
    return o("message_key", m.key, "org_key", m.org, "group", st.group(group, v), "body", m.qs.get(0).body,
        "pin", m.pinned.contains(v), "sticky", 0, "front_color", "FFFFFF", "back_color", "", "type", multi ? "multiple" : "single",
        "statistics", r != null && answerable ? null : quick(m), "is_receiver", r != null,
        "expired", System.currentTimeMillis() >= m.expires, "detail_permission", detail(m, v), "answer_enabled", answerable,
        "questions", qs, "attachments", atts, "date_time", m.created, "header_name", m.org == 0 ? m.owner.name : null, "to_name", m.toName, "from_name", m.owner.name,
        "owner", st.member(m.owner, null), "send_button_text", multi ? "Send" : null, "send_button_header", multi ? "Send your answers" : null);
  }

  private static JsonObject comment(Answer a, User u) {
    return o("date_time", a.time, "phone_number", u.phone, "body", a.comment, "attachments", a.atts.deepCopy());
  }

  // ---- statistics

  private static List<Answer> given(Msg m, Question x) {
    List<Answer> l = new ArrayList<>();
    for (Rcpt r : m.rc.values()) if (r.ans.containsKey(x.id)) l.add(r.ans.get(x.id));
    return l;
  }

  private static List<String> values(Answer a) {
    List<String> l = new ArrayList<>();
    for (JsonElement e : a.sel) l.add(str(e.getAsJsonObject(), "value"));
    return l;
  }

  /** Answer counts of the first question: one item per choice, date, number given or icon. */
  private static List<Item> items(Msg m) {
    Question x = m.qs.get(0);
    String type = type(x);
    List<Answer> given = given(m, x);
    List<Item> items = new ArrayList<>();
    if (type.equals("numbers") || type.equals("nps")) {
      Map<Integer, Item> byValue = new TreeMap<>();
      for (Answer a : given) for (String s : values(a)) {
        int n = Integer.parseInt(s);
        if (n != -1) byValue.computeIfAbsent(n, k -> new Item(s, s)).count++;
      }
      items.addAll(byValue.values());
    } else if (type.equals("stars") || type.equals("mood")) {
      int min = num(x.answers.get(0).getAsJsonObject(), "min_value", 1);
      for (int i = min; i < min + (type.equals("stars") ? 5 : 4); i++) items.add(new Item(String.valueOf(i), String.valueOf(i)));
    } else {
      for (JsonElement e : x.answers) {
        JsonObject s = e.getAsJsonObject();
        items.add(new Item(type.equals("dates") ? str(s, "text_formatted") : str(s, "text"), type.equals("dates") ? str(s, "text") : str(s, "value")));
      }
    }
    for (Item it : items) for (Answer a : given) {
      if (type.equals("dates")) {
        for (JsonElement e : a.sel) {
          int k = num(e.getAsJsonObject(), "value", -1);
          if (it.value.equals(str(e.getAsJsonObject(), "text")) && k >= 0 && k <= 2) it.rates[k]++;
        }
      } else if (!type.equals("numbers") && !type.equals("nps") && values(a).contains(it.value)) {
        it.count++;
      }
    }
    return items;
  }

  private static int comments(Msg m) {
    int n = 0;
    for (Answer a : given(m, m.qs.get(0))) if (a.comment != null && !a.comment.isEmpty() || a.atts.size() > 0) n++;
    return n;
  }

  private static JsonObject quick(Msg m) {
    boolean dates = "dates".equals(type(m.qs.get(0)));
    int answered = given(m, m.qs.get(0)).size();
    JsonArray rows = new JsonArray();
    for (Item it : items(m))
      rows.add(dates ? o("text", it.text, "result", it.rates[0] + " / " + it.rates[1] + " / " + it.rates[2], "color", "ECF9F3", "value", it.value)
          : o("text", it.text, "count", it.count, "unit", "", "pr", pct(it.count, answered), "value", it.value));
    return o("answers", rows, "comment", o("text", "", "count", comments(m)),
        "bottom_line", o("text_left", "Answered", "text_right", answered + "/" + m.rc.size()));
  }

  private JsonObject stat(JsonObject q) {
    User v = st.me(q);
    Msg m = find(q, v);
    if (detail(m, v) != 1) throw new Fail("You may not see the statistics of this message");
    Question x = m.qs.get(0);
    String type = type(x);
    String statType = Map.of("dates", "date", "mood", "happy", "stars", "star", "numbers", "number", "nps", "number").getOrDefault(type, "string");
    List<Answer> given = given(m, x);
    int total = m.rc.size(), answered = given.size(), app = 0, delivered = 0, sms = 0;
    for (Map.Entry<User, Rcpt> e : m.rc.entrySet()) {
      if (e.getKey().registered) app++;
      if (e.getValue().delivered) delivered++;
      if (e.getValue().sms) sms++;
    }
    JsonArray items = new JsonArray();
    for (Item it : items(m)) {
      JsonArray rates = new JsonArray();
      for (int c : it.rates) rates.add(o("cnt", c));
      items.add(statType.equals("date") ? o("text", it.text, "rates", rates, "color", "ECF9F3", "value", it.value)
          : o("text", it.text, "count", it.count, "pr", pct(it.count, answered), "value", it.value));
    }
    JsonObject s = o("all_answers", o("item", items),
        "answered_or_not", o("count_answered", answered, "pr_answered", pct(answered, total), "count_not_answered", total - answered,
            "pr_not_answered", pct(total - answered, total), "color_not_answered", "D8D8D8"),
        "app_or_not", o("count_app", app, "pr_app", pct(app, total), "count_no_app", total - app, "pr_no_app", pct(total - app, total),
            "color_app", "5BC890", "color_no_app", "D8D8D8"),
        "delivered_or_not", o("count_delivered", delivered, "pr_delivered", pct(delivered, total), "count_not_delivered", total - delivered,
            "pr_not_delivered", pct(total - delivered, total), "color_delivered", "5BC890", "color_not_delivered", "D8D8D8"),
        "bottom", o("stat", o("c", "_stats", "w", "yes_no_not")),
        "comment", o("count", comments(m)));
    if ("buttons_yes_first".equals(type) && num(m.set, "first_hidden", 0) == 0) {
      JsonArray names = new JsonArray();
      for (JsonObject f : m.first) names.add(o("name", str(f, "text")));
      s.add("first", o("user", names));
    }
    if (statType.equals("number") || statType.equals("happy") || statType.equals("star")) {
      List<Integer> nums = new ArrayList<>();
      for (Answer a : given) for (String val : values(a)) if (!"-1".equals(val)) nums.add(Integer.parseInt(val));
      Collections.sort(nums);
      int n = nums.size(), sum = nums.stream().mapToInt(Integer::intValue).sum();
      if (n > 0) s.add("math", o("average", (double) sum / n, "median", n % 2 == 1 ? nums.get(n / 2) : (nums.get(n / 2 - 1) + nums.get(n / 2)) / 2.0, "sum", sum));
    }
    if (sms > 0) s.add("sms", o("count_tot_sms_receivers", sms, "count_success_sms", sms, "pr_success_sms", 100, "color_success_sms", "5BC890",
        "count_failed_sms", 0, "pr_failed_sms", 0, "color_failed_sms", "D8D8D8"));
    JsonArray list = new JsonArray();
    for (Map.Entry<User, Rcpt> e : m.rc.entrySet()) {
      Answer a = e.getValue().ans.get(x.id);
      if (a != null && (a.comment != null && !a.comment.isEmpty() || a.atts.size() > 0)) list.add(comment(a, e.getKey()));
    }
    return o("type", statType, "statistik", s, "comments", o("comment", list));
  }

  private JsonObject members(JsonObject q) {
    User v = st.me(q);
    JsonObject s = obj(q, "msg_stat");
    Msg m = find(s, v);
    if (detail(m, v) != 1) throw new Fail("You may not see the statistics of this message");
    Question x = m.qs.get(0);
    String value = str(s, "answer_value"), list = String.valueOf(str(s, "user_list"));
    List<JsonObject> out = new ArrayList<>();
    for (Map.Entry<User, Rcpt> e : m.rc.entrySet()) {
      User u = e.getKey();
      Rcpt r = e.getValue();
      Answer a = r.ans.get(x.id);
      int color = -1;
      boolean take;
      if (value != null) {
        take = false;
        if (a != null && "dates".equals(type(x))) {
          for (JsonElement el : a.sel) {
            int k = num(el.getAsJsonObject(), "value", -1);
            if (value.equals(str(el.getAsJsonObject(), "text")) && k >= 0 && k <= 2) {
              take = true;
              color = k;
            }
          }
        } else {
          take = a != null && values(a).contains(value);
        }
      } else {
        take = Map.of("delivered_to_app", r.delivered, "not_delivered_to_app", !r.delivered, "app_installed", u.registered,
            "app_not_installed", !u.registered, "success_sms", r.sms, "app_receivers_answered", !r.ans.isEmpty(),
            "app_receivers_not_answered", r.ans.isEmpty()).getOrDefault(list, false);
      }
      if (!take) continue;
      JsonObject j = st.member(u, null);
      if (color >= 0) j.addProperty("color", color);
      out.add(j);
    }
    return o("users", o("user", arr(page(out, q))));
  }

  // ---- creating and answering

  /** Receivers of the picked groups and the picked people; numbers nobody has are null unless create. */
  private Map<String, User> recipients(User v, JsonArray people, List<Node> picked, boolean create) {
    Map<String, User> to = new LinkedHashMap<>();
    for (Node n : picked) for (User u : receivers(n)) if (u != v) to.put(u.phone, u);
    for (JsonElement e : people) {
      JsonObject p = e.getAsJsonObject();
      String phone = st.phone(str(p, "phone_number"), v);
      if (!phone.isEmpty()) to.put(phone, create ? st.user(phone, str(p, "user_name")) : st.users.get(phone));
    }
    return to;
  }

  private List<Node> picked(User v, int org, JsonArray ids) {
    List<Node> l = new ArrayList<>();
    if (org == 0) return l;
    for (JsonElement e : ids) {
      Node n = st.resolve(o("org_key", org, "node_id", e.getAsString()), v);
      if (!canSend(n, v)) throw new Fail("You may not send to " + name(n));
      l.add(n);
    }
    if (st.orgs.get(org) == null || !visible(st.orgs.get(org), v)) throw new Fail("Group not found");
    return l;
  }

  private JsonObject smsReceivers(JsonObject q) {
    User v = st.me(q);
    JsonObject set = setting(obj(q, "msg_setting"), v.setting), to = obj(q, "to");
    int org = num(q, "org_key", 0), n = 0;
    int type = num(set, "message_delivery_type_key", 3);
    for (User u : recipients(v, State.list(obj(to, "users"), "user"), picked(v, org, State.list(obj(to, "nodes"), "node_id")), false).values())
      if (type != 1 && (type == 6 || u == null || !u.registered)) n++;
    return o("sms_receiver", n, "sms_footer", footer(v));
  }

  private JsonObject create(JsonObject q) {
    User v = st.me(q);
    int org = num(q, "org_key", 0);
    JsonObject set = setting(obj(q, "msg_setting"), v.setting);
    JsonArray qs = State.list(q, "questions"), people = State.list(q, "receivers");
    if (qs.size() == 0) throw new Fail("A question is required");
    List<Node> picked = picked(v, org, State.list(q, "node_ids"));
    Map<String, User> to = recipients(v, people, picked, true);
    if (to.isEmpty()) throw new Fail("Choose at least one receiver");
    Msg m = new Msg();
    m.org = org;
    m.nodes = picked.isEmpty() ? List.of(org == 0 ? v.priv : st.orgs.get(org)) : picked;
    m.group = m.nodes.get(0);
    m.owner = v;
    m.created = now();
    m.set = set;
    for (int i = 0; i < qs.size(); i++) {
      JsonObject in = qs.get(i).getAsJsonObject();
      Layout l = layouts.get(num(in, "response_id", -1), v);
      Question x = new Question();
      x.id = i + 1;
      x.body = String.valueOf(str(in, "body"));
      x.layout = l.layout.deepCopy();
      x.answers = l.answers.deepCopy();
      x.allowComment = num(in, "allow_comment", num(set, "allow_comment", 0));
      x.atts = st.attachments(State.list(in, "attachments_v3"));
      for (String k : new String[] {"first_hidden", "first_count"}) set.addProperty(k, num(in, k, num(set, k, 0)));
      layouts.used(v, l.id);
      m.qs.add(x);
    }
    LocalTime time;
    try {
      time = LocalTime.parse(str(set, "time"));
    } catch (RuntimeException e) {
      time = LocalTime.of(17, 0);
    }
    m.expires = LocalDate.now().plusDays(num(set, "days", 365)).atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    List<String> names = new ArrayList<>();
    for (Node n : picked) names.add(name(n));
    for (JsonElement e : people) {
      User u = to.get(st.phone(str(e.getAsJsonObject(), "phone_number"), v));
      if (u != null) names.add(u.name);
    }
    m.toName = String.join(", ", names);
    int type = num(set, "message_delivery_type_key", 3);
    for (User u : to.values()) {
      Rcpt r = new Rcpt();
      m.rc.put(u, r);
      if (type != 1 && (type == 6 || !u.registered)) {
        st.sms(u.phone, m.qs.get(0).body + footer(v));
        r.sms = true;
      }
    }
    m.key = st.nextMsg++;
    st.msgs.add(m);
    return o("message", json(m, v));
  }

  private JsonObject update(JsonObject q) {
    User v = st.me(q);
    Msg m = find(q, v);
    if (q.has("answers")) answer(m, v, State.list(q, "answers"));
    if (q.has("pin")) {
      if (num(q, "pin", 0) == 1) m.pinned.add(v);
      else m.pinned.remove(v);
    }
    if (q.has("snooze")) {
      if (!m.rc.containsKey(v)) throw new Fail("You are not a receiver of this message");
      m.rc.get(v).snooze = System.currentTimeMillis() + num(q, "snooze", 0) * 60_000L;
    }
    if (q.has("remind")) {
      if (detail(m, v) != 1) throw new Fail("You may not send reminders for this message");
      m.rc.forEach((u, r) -> { if (r.ans.isEmpty() && r.sms) st.sms(u.phone, "Reminder: " + m.qs.get(0).body + footer(m.owner)); });
    }
    return o("message", json(m, v));
  }

  private void answer(Msg m, User v, JsonArray answers) {
    if (!canAnswer(m, v)) throw new Fail(m.rc.containsKey(v) ? "The message can no longer be answered" : "You are not a receiver of this message");
    Map<Integer, Answer> got = new LinkedHashMap<>();
    for (Question x : m.qs) {
      JsonObject in = findAnswer(answers, x.id);
      JsonArray sel = State.list(in, "selected_answers");
      int counted = 0;
      for (JsonElement e : sel) if (!"-1".equals(str(e.getAsJsonObject(), "value"))) counted++;
      if (in == null || counted < num(x.layout, "min_answers", 0)) throw new Fail("Answers missing");
      if (num(x.layout, "max_answers", 0) > 0 && counted > num(x.layout, "max_answers", 0)) throw new Fail("At most " + num(x.layout, "max_answers", 0) + " answers");
      Answer a = new Answer();
      a.sel = sel.deepCopy();
      a.time = now();
      a.comment = x.allowComment == 1 ? str(in, "comment") : null;
      got.put(x.id, a);
    }
    for (Question x : m.qs) if (x.allowComment == 1) got.get(x.id).atts = st.attachments(State.list(findAnswer(answers, x.id), "attachments_v3"));
    m.rc.get(v).ans.putAll(got);
    Question x = m.qs.get(0);
    String yes = str(x.answers.get(0).getAsJsonObject(), "value");
    if ("buttons_yes_first".equals(type(x)) && values(got.get(x.id)).contains(yes) && m.first.size() < num(m.set, "first_count", 1))
      m.first.add(o("text", v.name, "date_time", got.get(x.id).time, "alignment", "left"));
  }

  private static JsonObject findAnswer(JsonArray answers, int id) {
    for (JsonElement e : answers) if (num(e.getAsJsonObject(), "id", -1) == id) return e.getAsJsonObject();
    return null;
  }
}
