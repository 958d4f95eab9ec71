/*
 * Robolectric tests of MainActivity's start for a signed-in user, while the shared server plays
 * the other users. Each test first seeds the server through ok-based helpers (org, group, member,
 * send, answerYes), which assert every call succeeds. It then starts MainActivity and polls the
 * screen with waitFor-based helpers (rows, row, names), because the app's calls answer
 * asynchronously. Two tests change server behaviour, one by pointing RandomHelper.newApiBaseURL
 * elsewhere and one through server.alter, and both restore it in the same test.
 */
package se.belveza.Infoping;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.DeliveryTypeSQLManager;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.RegistrationView.NewRegistrationActivity;
import se.belveza.Infoping.Views.StackView.StackActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting as a registered user: the token check, the organisation's groups, the unread badge and the stack. */
public class StartTest extends AppTest {

    @Test
    public void registeredUserSeesTheGroupsOfTheOrganisationAndTheStackOfUnansweredMessages() {
        // Anna is the install's user; Bo exists only on the server and sends the questions.
        signIn("+46701000001", "Anna");
        String bo = server.register("+46701000002", "Bo");
        int acme = org(bo, "Acme");
        group(bo, acme, "Sales");
        group(bo, acme, "Support");
        // Anna joins both groups as a plain receiver, so all three questions reach her unanswered.
        member(bo, acme, "Acme/Sales", "+46701000001", false);
        member(bo, acme, "Acme/Support", "+46701000001", false);
        send(bo, acme, "Acme/Sales", "Lunch at noon?");
        send(bo, acme, "Acme/Sales", "Meeting on Friday?");
        send(bo, acme, "Acme/Support", "New rota ok?");

        MainActivity main = startMain();

        assertEquals("Acme", header(main));
        RecyclerView list = rows(main, 2);
        assertEquals(List.of("Sales", "Support"), names(list));
        // Sales holds two of the three questions and Support one, so the rows show 2 and 1 and the
        // badge shows their sum, 3.
        assertEquals("2", ((TextView) row(list, 0).findViewById(R.id.unread_amount)).getText().toString());
        assertEquals("1", ((TextView) row(list, 1).findViewById(R.id.unread_amount)).getText().toString());
        TextView badge = main.findViewById(R.id.non_answered_text);
        waitFor("the unread badge", () -> badge.isShown());
        assertEquals("3 unread messages", badge.getText().toString());

        // The stack opens for a result, carrying all three unanswered messages as its count and
        // its list.
        waitFor("the stack", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent stack = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(StackActivity.class.getName(), stack.getComponent().getClassName());
        assertEquals(3, stack.getIntExtra("count", 0));
        assertEquals(3, ((List<?>) stack.getSerializableExtra("messages")).size());
    }

    @Test
    public void withNothingUnansweredNoStackOpensAndTheGroupListPagesAndSearches() {
        String anna = signIn("+46701000003", "Anna");
        String bo = server.register("+46701000004", "Bo");
        int acme = org(bo, "Acme");
        // Twenty-two groups are more than the first page of twenty, so the list must load more on
        // scrolling.
        for (int i = 1; i <= 22; i++) group(bo, acme, String.format("Team %02d", i));
        // A null node id leaves node_id out, so Anna joins at the organisation level, here as
        // admin.
        member(bo, acme, null, "+46701000003", true);
        // With the only question answered nothing is unanswered, so neither the badge nor the
        // stack may appear.
        answerYes(anna, send(bo, acme, "Acme", "Ready?"));

        MainActivity main = startMain();
        assertEquals("Acme", header(main));
        RecyclerView list = rows(main, 20);
        // Lets late answers arrive first, so that the absence checks below cannot pass merely
        // because nothing has loaded yet.
        settle();
        assertFalse(main.findViewById(R.id.non_answered_wrapper).isShown());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Scrolling to the last loaded row makes the list fetch the next page, which brings it
        // from 20 to 22 rows.
        list.scrollToPosition(19);
        rows(main, 22);
        list.scrollToPosition(21);
        assertEquals("Team 22", ((TextView) row(list, 21).findViewById(R.id.group_name)).getText().toString());

        EditText search = main.findViewById(R.id.search_input);
        // Typed one character at a time, as a user would; "team 2" matches Team 20 to 22, so the
        // filter ignores case.
        for (char c : "team 2".toCharArray()) search.append(String.valueOf(c));
        rows(main, 3);
        assertEquals(List.of("Team 20", "Team 21", "Team 22"), names(list));
        // The search icon clears the query, and the list goes back to its first page of 20.
        main.findViewById(R.id.search_icon).performClick();
        assertEquals("", search.getText().toString());
        rows(main, 20);
    }

    @Test
    public void theTokenCheckRetriesAfterAConnectionErrorAndARefusedTokenLeadsToRegistration() {
        signIn("+46701000005", "Anna");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
        // The install keeps a token the server will refuse, so the check must end in registration
        // once it reaches the server.
        prefs.edit().putString("token", "expired").commit();
        // Points the API at a local address where the call cannot connect, which should give a
        // connection error and not a refusal.
        RandomHelper.newApiBaseURL = "http://127.0.0.1:9/REST2/ask/Q/json/?function=";

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        waitFor("the connection error", () -> ShadowToast.getLatestToast() != null);
        // A connection error must not sign out: the activity stays and isRegistered stays true.
        assertFalse(main.isFinishing());
        assertTrue(prefs.getBoolean("isRegistered", false));

        RandomHelper.newApiBaseURL = server.apiUrl();
        // With the real URL back, a second of main-looper time lets the app run its check again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next(main, NewRegistrationActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(prefs.getBoolean("isRegistered", true));
        // After the refusal the group list is never shown.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment"));
    }

    @Test
    public void theFirstLaunchAfterRegistrationShowsTheGroupsThoughTheTokenCheckOfOnResumeIsSlow() {
        String token = server.register("+46701000006", "Anna");
        // Writes the state that a just-finished registration leaves, without going through the
        // registration screens.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("token", token)
                .putBoolean("isRegistered", true).putString("phoneNumber", "+46701000006").commit();
        CountDownLatch checked = new CountDownLatch(1);
        // Holds every verify_token_v3 answer until the latch opens, for at most twenty seconds, so
        // the token check stays pending during start-up.
        server.alter("verify_token_v3", a -> {
            try {
                checked.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return a;
        });
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
            // The delivery type stored under key "3" marks the first sync as done, while the token
            // check is still held.
            waitFor("the first sync", () -> new DeliveryTypeSQLManager(main).getDeliveryTypeWithKey("3") != null);
            settle();
            checked.countDown();
            waitFor("the group list", () -> main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment") != null);
        } finally {
            // Opening the latch and resetting the hook in finally keeps later tests on the shared
            // server from blocking when this one fails early.
            checked.countDown();
            server.alter("verify_token_v3", a -> a);
        }
    }

    /** Lets the calls in flight answer. */
    static void settle() {
        // Waits a fixed 1.5 seconds of wall time; waitFor does the waiting.
        long end = System.currentTimeMillis() + 1500;
        waitFor("the calls in flight", () -> System.currentTimeMillis() > end);
    }

    // ---- the server, acting as other users

    static JsonObject q(String token, Object... kv) {
        JsonObject q = new JsonObject();
        q.addProperty("token", token);
        // kv holds key and value pairs in turn: numbers stay numbers, JsonArrays are added as
        // arrays, and any other value is stored as its toString text.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Number) q.addProperty((String) kv[i], (Number) kv[i + 1]);
            else if (kv[i + 1] instanceof JsonArray) q.add((String) kv[i], (JsonArray) kv[i + 1]);
            else q.addProperty((String) kv[i], kv[i + 1].toString());
        }
        return q;
    }

    static JsonObject ok(String function, JsonObject q) {
        JsonObject a = server.call(function, q);
        // The message carries the function name and the whole reply, so a failure shows what the
        // server said.
        assertEquals(function + ": " + a, 1, a.get("status").getAsInt());
        return a;
    }

    /** A new organisation of the token's user; returns its org_key. */
    static int org(String token, String name) {
        return ok("top_group_new_v3", q(token, "group_name", name, "email", "info@example.com")).getAsJsonObject("group").get("org_key").getAsInt();
    }

    static void group(String token, int org, String name) {
        ok("group_new_v3", q(token, "org_key", org, "group_name", name));
    }

    static void member(String token, int org, String nodeId, String phone, boolean admin) {
        JsonObject user = new JsonObject();
        user.addProperty("phone_number", phone);
        JsonObject perms = new JsonObject();
        // Every member added here is a receiver; only the admin flag varies.
        perms.addProperty("is_receiver", 1);
        perms.addProperty("is_admin", admin ? 1 : 0);
        user.add("permissions", perms);
        JsonArray users = new JsonArray();
        users.add(user);
        // Without a node id the request has no node_id, which adds the user to the organisation
        // and not to a group.
        ok("group_add_users_v3", nodeId == null ? q(token, "org_key", org, "users_v3", users)
                : q(token, "org_key", org, "node_id", nodeId, "users_v3", users));
    }

    /** A yes/no question to a group; returns its message_key. */
    static int send(String token, int org, String nodeId, String body) {
        JsonObject question = new JsonObject();
        question.addProperty("body", body);
        question.addProperty("response_id", 2);
        JsonArray questions = new JsonArray();
        questions.add(question);
        JsonArray nodes = new JsonArray();
        // Node ids are given as the organisation and group names joined by a slash, for example
        // "Acme/Sales".
        nodes.add(nodeId);
        // The receivers array is empty, so the question goes only to the members of the given
        // node.
        return ok("msg_create_v4", q(token, "org_key", org, "node_ids", nodes, "questions", questions, "receivers", new JsonArray()))
                .getAsJsonObject("message").get("message_key").getAsInt();
    }

    /** Answers "Yes" to a message sent by send. */
    static void answerYes(String token, int messageKey) {
        JsonObject yes = new JsonObject();
        yes.addProperty("text", "Yes");
        yes.addProperty("value", "0");
        JsonArray selected = new JsonArray();
        selected.add(yes);
        JsonObject answer = new JsonObject();
        // Answers question 1, which is the only question that send creates.
        answer.addProperty("id", 1);
        answer.add("selected_answers", selected);
        JsonArray answers = new JsonArray();
        answers.add(answer);
        ok("msg_upd_v4", q(token, "message_key", messageKey, "answers", answers));
    }

    // ---- the screen

    static String header(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_activity_view_header_text)).getText().toString();
    }

    /** The group list once it holds count rows. */
    static RecyclerView rows(MainActivity main, int count) {
        // Looks up the group list inside the fragment tagged "GroupFeedFragment", which must
        // already exist.
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment").getView().findViewById(R.id.list);
        // Waits for exactly count items, so a list that grows past count never passes.
        waitFor(count + " group rows", () -> list.getAdapter().getItemCount() == count);
        return list;
    }

    static View row(RecyclerView list, int position) {
        // The row must be laid out and not just counted, so callers may need to scroll it into
        // view first.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads through row, so every item up to the adapter's count has to be laid out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.add(((TextView) row(list, i).findViewById(R.id.group_name)).getText().toString());
        return names;
    }
}
