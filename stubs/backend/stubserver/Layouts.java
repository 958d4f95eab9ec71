package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static stubserver.State.*;

/** Layout (response) types: the built-in ones and those users create. */
class Layouts {
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
  private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("EEE d MMM HH:mm", Locale.ENGLISH);
  private final State st;

  Layouts(State st, Map<String, Fn> fns) {
    this.st = st;
    builtin("information", "Information", "Read and confirm", 1, texts("OK"));
    builtin("buttons_horizontal", "Yes / No", "Two buttons side by side", 1, texts("Yes", "No"));
    builtin("buttons_vertical", "Yes / No / Maybe", "Buttons under each other", 1, texts("Yes", "No", "Maybe"));
    builtin("buttons_yes_first", "First to say yes", "Shows who answered yes first", 1, texts("Yes", "No"));
    builtin("numbers", "Number", "Pick a number from 1 to 10", 1, one(o("text", "", "min_value", 1, "max_value", 10)));
    builtin("stars", "Stars", "Rate with 1 to 5 stars", 1, one(o("text", "", "min_value", 1, "max_value", 5)));
    builtin("mood", "Mood", "Pick one of four faces", 1, one(o("text", "", "min_value", 1, "max_value", 4)));
    JsonArray dates = new JsonArray();
    for (int i = 1; i <= 3; i++) dates.add(date(LocalDate.now().plusDays(i).atTime(18, 0).format(DATE), i - 1));
    builtin("dates", "Dates", "Answer yes, maybe or no for each date", 1, dates);
    builtin("checkboxes", "Several choices", "Tick one or more", 1, texts("Morning", "Afternoon", "Evening"));
    Layout nps = builtin("nps", "Recommend", "How likely, from 0 to 10", 1, one(o("text", "", "min_value", 0, "max_value", 10)));
    nps.layout.addProperty("color_start", "E74C3C");
    nps.layout.addProperty("color_end", "5BC890");
    nps.layout.addProperty("text_start", "Not likely");
    nps.layout.addProperty("text_end", "Very likely");
    fns.put("layout_types_get_v3", this::list);
    fns.put("response_new", this::create);
    fns.put("response_del", q -> {
      User u = st.me(q);
      Layout l = st.layouts.get(num(q, "id", -1));
      if (l == null || l.owner != u) throw new Fail("You can only remove your own answer types");
      st.layouts.remove(l.id);
      return o();
    });
  }

  private static JsonArray texts(String... texts) {
    JsonArray a = new JsonArray();
    for (int i = 0; i < texts.length; i++) a.add(o("text", texts[i], "value", String.valueOf(i)));
    return a;
  }

  private static JsonArray one(JsonObject answer) {
    JsonArray a = new JsonArray();
    a.add(answer);
    return a;
  }

  private static JsonObject date(String text, int i) {
    String shown = text;
    try {
      shown = LocalDateTime.parse(text, DATE).format(SHOWN);
    } catch (RuntimeException ignored) {
    }
    return o("text", text, "text_formatted", shown, "value", String.valueOf(i));
  }

  private Layout builtin(String type, String name, String description, int min, JsonArray answers) {
    return add(null, type, name, description, min, type.equals("checkboxes") || type.equals("dates") ? answers.size() : 1, answers);
  }

  private Layout add(User owner, String type, String name, String description, int min, int max, JsonArray answers) {
    Layout l = new Layout();
    l.id = st.nextLayout++;
    l.owner = owner;
    l.answers = answers;
    l.layout = o("id", l.id, "name", name, "min_answers", min, "max_answers", max, "type", type, "description", description,
        "answers_to_show", answers.size());
    st.layouts.put(l.id, l);
    return l;
  }

  Layout get(int id, User u) {
    Layout l = st.layouts.get(id);
    if (l == null || (l.owner != null && l.owner != u)) throw new Fail("Unknown answer type");
    return l;
  }

  void used(User u, int id) {
    List<Integer> l = st.lastUsed.computeIfAbsent(u, k -> new ArrayList<>());
    l.remove((Integer) id);
    l.add(0, id);
  }

  static JsonObject question(Layout l, User u) {
    JsonObject layout = l.layout.deepCopy();
    layout.addProperty("is_creator", l.owner != null && l.owner == u ? 1 : 0);
    return o("id", l.id, "body", str(l.layout, "name"), "layout", layout,
        "response", o("selectable_answers", l.answers.deepCopy(), "allow_comment", 0));
  }

  private JsonObject list(JsonObject q) {
    User u = st.me(q);
    Set<Layout> all = new LinkedHashSet<>();
    if ("last_used".equals(str(q, "filter")))
      for (int id : st.lastUsed.getOrDefault(u, List.of())) if (st.layouts.containsKey(id)) all.add(st.layouts.get(id));
    List<Layout> mine = new ArrayList<>();
    for (Layout l : st.layouts.values()) if (l.owner == u) mine.add(0, l);
    all.addAll(mine);
    for (Layout l : st.layouts.values()) if (l.owner == null) all.add(l);
    List<JsonElement> out = new ArrayList<>();
    for (Layout l : page(new ArrayList<>(all), q)) out.add(question(l, u));
    return o("layout_types", arr(out), "messages_count", all.size());
  }

  private JsonObject create(JsonObject q) {
    User u = st.me(q);
    String name = str(q, "name"), type = String.valueOf(str(q, "type"));
    if (name == null || name.trim().isEmpty()) throw new Fail("A name is required");
    int max = num(q, "max_answers", 1);
    JsonArray answers = new JsonArray();
    String layoutType;
    if (type.equals("number")) {
      int a = num(q, "min", 1), b = num(q, "max", 10);
      answers.add(o("text", "", "min_value", Math.min(a, b), "max_value", Math.max(a, b)));
      layoutType = "numbers";
      max = 1;
    } else if (type.equals("date")) {
      JsonArray items = State.list(obj(q, "dates"), "item");
      for (int i = 0; i < items.size(); i++) answers.add(date(items.get(i).getAsString(), i));
      layoutType = "dates";
      max = answers.size();
    } else if (type.equals("string")) {
      JsonArray items = State.list(obj(q, "strings"), "item");
      for (int i = 0; i < items.size(); i++) answers.add(o("text", items.get(i).getAsString(), "value", String.valueOf(i)));
      boolean shortPair = items.size() == 2 && items.get(0).getAsString().length() <= 10 && items.get(1).getAsString().length() <= 10;
      layoutType = max > 1 && items.size() > 1 ? "checkboxes" : shortPair ? "buttons_horizontal" : "buttons_vertical";
      if (!layoutType.equals("checkboxes")) max = 1;
    } else {
      throw new Fail("Unknown answer type " + type);
    }
    if (answers.size() == 0) throw new Fail("At least one answer is required");
    Layout l = add(u, layoutType, name.trim(), "", 1, max, answers);
    used(u, l.id);
    return o("id", l.id);
  }
}
