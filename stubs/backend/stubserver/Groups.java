package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubserver.State.*;

/** Groups, their members, and top groups (organisations and private accounts). */
class Groups {
  private final State st;

  Groups(State st, Map<String, Fn> fns) {
    this.st = st;
    fns.put("groups_get_v3", this::list);
    fns.put("group_get_v3", q -> { User v = st.me(q); return o("group", st.group(st.resolve(q, v), v)); });
    fns.put("group_new_v3", this::create);
    fns.put("group_upd_v3", this::update);
    fns.put("group_del_v3", this::delete);
    fns.put("group_get_users_v3", this::members);
    fns.put("group_add_users_v3", q -> changeMembers(q, 0));
    fns.put("group_upd_users_v3", q -> changeMembers(q, 1));
    fns.put("group_del_users_v3", q -> changeMembers(q, 2));
    fns.put("get_users_v3", this::users);
    fns.put("top_group_get_v3", this::getTop);
    fns.put("top_group_new_v3", this::createTop);
    fns.put("top_group_upd_v3", this::updateTop);
  }

  private JsonObject list(JsonObject q) {
    User v = st.me(q);
    String filter = String.valueOf(str(q, "filter"));
    boolean tops = filter.equals("top");
    List<Node> l = new ArrayList<>();
    if (tops) {
      for (Node t : st.orgs.values()) if (visible(t, v)) l.add(t);
    } else {
      Node n = st.resolve(q, v);
      String s = str(q, "searchStr");
      for (Node k : subtree(n)) {
        boolean take = filter.equals("del") ? true
            : filter.equals("sender") ? k.owner == null && canSend(k, v)
            : k != n && visible(k, v) && (s != null && !s.isEmpty() || k.parent == n);
        if (take && matches(q, name(k))) l.add(k);
      }
    }
    l.sort(Comparator.comparing(State::path));
    if (tops && v.priv != null) l.add(0, v.priv);
    List<JsonElement> out = new ArrayList<>();
    for (Node n : page(l, q)) out.add(tops ? st.topGroup(n, v) : st.group(n, v));
    return o("groups", arr(out), "groups_count", l.size());
  }

  private static String unique(Node parent, Node self, String name) {
    String base = name.trim().replace('/', '-'), n = base;
    for (int i = 2; ; i++) {
      boolean taken = false;
      for (Node k : parent.kids) if (k != self && k.name.equalsIgnoreCase(n)) taken = true;
      if (!taken) return n;
      n = base + " " + i;
    }
  }

  private static String required(JsonObject q, String key) {
    String s = str(q, key);
    if (s == null || s.trim().isEmpty()) throw new Fail("A name is required");
    return s.trim();
  }

  private JsonObject create(JsonObject q) {
    User v = st.me(q);
    Node parent = st.admin(q, v);
    if (parent.owner != null) throw new Fail("A private account has no groups");
    Node n = new Node();
    n.org = parent.org;
    n.parent = parent;
    n.creator = v;
    n.name = unique(parent, null, required(q, "group_name"));
    n.perms.put(v, new int[] {1, 1, 1});
    parent.kids.add(n);
    return o("group", st.group(n, v));
  }

  private void edit(Node n, JsonObject q) {
    String name = str(q, "name");
    if (n.owner == null && name != null && !name.trim().isEmpty())
      n.name = n.parent == null ? name.trim().replace('/', '-') : unique(n.parent, n, name);
    if (str(q, "logo") != null) n.logo = st.file("logo.jpeg", str(q, "logo"));
  }

  private JsonObject update(JsonObject q) {
    User v = st.me(q);
    Node n = st.admin(q, v);
    edit(n, q);
    return o("group", st.group(n, v));
  }

  private JsonObject delete(JsonObject q) {
    Node n = st.admin(q, st.me(q));
    if (n.owner != null) throw new Fail("The private account cannot be removed");
    if (n.parent == null) st.orgs.remove(n.org);
    else n.parent.kids.remove(n);
    return o("groups", new JsonArray());
  }

  private JsonObject people(JsonObject q, Set<User> set, Node n) {
    List<JsonElement> out = new ArrayList<>();
    List<User> l = new ArrayList<>();
    for (User u : sorted(set)) if (matches(q, u.name, u.phone)) l.add(u);
    for (User u : page(l, q)) out.add(st.member(u, n));
    return o("users", arr(out));
  }

  private JsonObject members(JsonObject q) {
    Node n = st.resolve(q, st.me(q));
    Set<User> set = new LinkedHashSet<>();
    boolean admins = num(q, "admin", 0) == 1;
    for (Node a = n; a != null; a = admins ? a.parent : null)
      a.perms.forEach((u, p) -> { if (admins ? p[2] == 1 : p[0] == 1 || p[1] == 1) set.add(u); });
    return people(q, set, n);
  }

  /** how: 0 add (rights merged), 1 update (rights replaced), 2 remove. */
  private JsonObject changeMembers(JsonObject q, int how) {
    User v = st.me(q);
    Node n = st.admin(q, v);
    if (n.owner != null) throw new Fail("A private account has no members");
    Set<User> done = new LinkedHashSet<>();
    for (JsonElement e : State.list(q, "users_v3")) {
      JsonObject m = e.getAsJsonObject();
      String phone = st.phone(str(m, "phone_number"), v), name = str(m, "user_name");
      if (phone.isEmpty() || how > 0 && !st.users.containsKey(phone)) continue;
      User u = st.user(phone, name);
      JsonObject p = obj(m, "permissions");
      int[] sent = {num(p, "is_sender", 0), num(p, "is_receiver", 0), num(p, "is_admin", 0)}, old = own(n, u);
      if (how == 0) for (int i = 0; i < 3; i++) sent[i] |= old[i];
      if (how == 1 && !u.registered && name != null && !name.trim().isEmpty()) u.name = name.trim();
      if (how == 2 || sent[0] + sent[1] + sent[2] == 0) n.perms.remove(u);
      else n.perms.put(u, sent);
      done.add(u);
    }
    return people(new JsonObject(), done, n);
  }

  private JsonObject users(JsonObject q) {
    User v = st.me(q);
    Node n = st.resolve(q, v);
    return people(q, "admin_of".equals(str(q, "filter")) ? adminOf(top(n), v) : senderTo(top(n), v), n);
  }

  private JsonObject getTop(JsonObject q) {
    User v = st.me(q);
    if (!"latest_message".equals(str(q, "filter"))) return o("group", st.topGroup(top(st.resolve(q, v)), v));
    for (int i = st.msgs.size() - 1; i >= 0; i--) {
      Msg m = st.msgs.get(i);
      Node t = m.org == 0 ? v.priv : st.orgs.get(m.org);
      if (seen(m, v) && t != null && visible(t, v)) return o("group", st.topGroup(t, v));
    }
    if (v.priv == null) throw new Fail("Group not found");
    return o("group", st.topGroup(v.priv, v));
  }

  private JsonObject createTop(JsonObject q) {
    User v = st.me(q);
    Node t = new Node();
    t.org = st.nextOrg++;
    t.name = required(q, "group_name").replace('/', '-');
    t.email = str(q, "email");
    t.creator = v;
    t.perms.put(v, new int[] {1, 1, 1});
    st.orgs.put(t.org, t);
    return o("group", st.topGroup(t, v));
  }

  private JsonObject updateTop(JsonObject q) {
    User v = st.me(q);
    Node t = st.admin(q, v);
    if (t.parent != null) throw new Fail("Not a top group");
    edit(t, q);
    if (q.has("email")) t.email = str(q, "email");
    if (q.has("company_name")) t.companyName = str(q, "company_name");
    if (q.has("vat_number")) t.vatNumber = str(q, "vat_number");
    if (q.has("address")) t.address = str(q, "address");
    if (q.has("postal_code")) t.postalCode = str(q, "postal_code");
    if (q.has("city")) t.city = str(q, "city");
    return o("group", st.topGroup(t, v));
  }
}
