package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Random;
import java.util.UUID;

import static stubserver.State.*;

/** Registration, session and profile functions. */
class Users {
  private final State st;
  private final Random random = new Random();

  Users(State st, Map<String, Fn> fns) {
    this.st = st;
    fns.put("code_new", this::codeNew);
    fns.put("code_reg", this::codeReg);
    fns.put("token/upd/json", this::codeReg);
    fns.put("user_name_get_v3", q -> {
      User u = st.users.get(st.phone(str(q, "phone_number"), null));
      return o("user_name", u != null ? u.name : "");
    });
    fns.put("verify_token_v3", q -> { st.me(q); return o(); });
    fns.put("user_upd", this::userUpd);
    fns.put("device_upd", q -> { device(st.me(q), q); return o(); });
    fns.put("push_upd", this::pushUpd);
    fns.put("user_get", this::userGet);
    fns.put("login_confirm", q -> {
      if (!st.webLogins.remove(st.me(q))) throw new Fail("No web login is waiting for confirmation");
      return o();
    });
    fns.put("lang_str", q -> {
      st.me(q);
      String c = str(q, "controller"), w = str(q, "what"), lang = str(q, "lang");
      if (c == null || w == null || lang == null) throw new Fail("controller, what and lang are required");
      if (!st.sync.strings.containsKey(c + "/" + w)) st.sync.putString(c, w, lang, w);
      return o();
    });
  }

  private JsonObject codeNew(JsonObject q) {
    String phone = st.phone(str(q, "phone_number"), null);
    if (!phone.matches("\\+?\\d{6,15}")) throw new Fail("Invalid phone number");
    String code = String.format("%04d", random.nextInt(10000));
    st.codes.put(phone, code);
    st.sms(phone, code);
    return o();
  }

  /** code_reg, and the old API's token/upd/json, which sends the code as "token". */
  private JsonObject codeReg(JsonObject q) {
    String phone = st.phone(str(q, "phone_number"), null);
    String code = q.has("code") ? str(q, "code") : str(q, "token");
    if (code == null || !code.equals(st.codes.get(phone))) throw new Fail("Wrong code");
    st.codes.remove(phone);
    User u = st.user(phone, null);
    String name = str(q, "user_name");
    if (name != null && !name.trim().isEmpty()) u.name = name.trim();
    u.registered = true;
    device(u, q);
    st.createPrivate(u);
    String token = UUID.randomUUID().toString();
    st.tokens.put(token, u);
    return o("token", token, "msg_setting", u.setting.deepCopy());
  }

  private void device(User u, JsonObject q) {
    if (str(q, "device_token") != null) u.deviceToken = str(q, "device_token");
    if (str(q, "app_version") != null) u.appVersion = str(q, "app_version");
    if (str(q, "lang") != null) u.lang = str(q, "lang");
    u.timeZone = num(q, "time_zone", u.timeZone);
  }

  private JsonObject userUpd(JsonObject q) {
    User u = st.me(q);
    String name = str(q, "user_name");
    if (name != null && !name.trim().isEmpty()) u.name = name.trim();
    if (q.has("free_text")) u.freeText = str(q, "free_text");
    if (str(q, "lang") != null) u.lang = str(q, "lang");
    if (str(q, "image") != null) u.image = st.file("avatar.jpeg", str(q, "image"));
    return o();
  }

  /** The push key the server would put in a push is the message key: it marks that message delivered. */
  private JsonObject pushUpd(JsonObject q) {
    User u = st.me(q);
    int key = num(q, "push_key", -1);
    for (Msg m : st.msgs) if (m.key == key && m.rc.containsKey(u)) m.rc.get(u).delivered = true;
    return o();
  }

  private JsonObject userGet(JsonObject q) {
    User v = st.me(q);
    User u = st.users.get(st.phone(str(q, "user_phone_number"), v));
    if (u == null) throw new Fail("Unknown user");
    JsonObject j = st.member(u, null);
    j.addProperty("user_phone_number", u.phone);
    if (u.freeText != null) j.addProperty("free_text", u.freeText);
    if (u.image != null) j.addProperty("user_image_url", u.image);
    return o("user", j);
  }
}
