/*
 * Base for message tests. club() signs a fresh phone in on this install and has a second fresh
 * phone build an organisation with one group, Club/Team, with the first phone as a receiver. send
 * then has the second phone post to that group. q parses JSON text that may use single quotes and
 * bare keys, and as adds a token and fails on any status other than 1. The static helpers find the
 * home screen, open a feed, and find rows and holders, always counting messages from adapter
 * position 1 because position 0 is the search field.
 */
package se.belveza.Infoping;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.StackView.StackActivity;
import se.belveza.Infoping.Views.MessageFeedView.responseviewholders.MessageResponseViewHolder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Anna (this install) receives in Bo's group "Club/Team"; Bo sends her messages with msg_create_v4. */
@Config(qualifiers = "h1600dp") // a screen tall enough for a feed of three messages
public abstract class MessageScenario extends AppTest {
    /**
     * Layout ids given to send as its layout argument, which becomes the question's response_id.
     */
    static final int INFORMATION = 1, YES_NO = 2;
    /**
     * Two numbers are taken per club() call, and the counter is static, so it keeps counting
     * across all tests and subclasses in a run.
     */
    private static int people = 100000;

    String anna, bo, boToken;
    int org;

    /** Signs Anna in on this install and has Bo set up his group with her as a receiver (fresh numbers per test). */
    void club() {
        // The counter is incremented after use, so `anna` ends in n and `bo` in n + 1.
        anna = "+46701" + (people++);
        bo = "+46702" + (people++);
        signIn(anna, "Anna");
        boToken = server.register(bo, "Bo");
        org = as(boToken, "top_group_new_v3", "{group_name:'Club'}").getAsJsonObject("group").get("org_key").getAsInt();
        as(boToken, "group_new_v3", "{group_name:'Team', org_key:" + org + "}");
        as(boToken, "group_add_users_v3", "{org_key:" + org + ", node_id:'Club/Team', users_v3:[{phone_number:'" + anna
                + "', user_name:'Anna', permissions:{is_receiver:1}}]}");
    }

    /** Bo sends a message to the group; returns its key. */
    int send(String body, int layout, JsonArray attachments) {
        // The body is spliced into JSON text as it is, so a body must not contain a single quote
        // or a backslash.
        JsonObject question = q("{body:'" + body + "', response_id:" + layout + "}");
        // Null attachments become an empty array, so attachments_v3 is always present.
        question.add("attachments_v3", attachments == null ? new JsonArray() : attachments);
        JsonObject q = q("{org_key:" + org + ", node_ids:['Club/Team'], receivers:[]}");
        JsonArray questions = new JsonArray();
        questions.add(question);
        q.add("questions", questions);
        q.addProperty("token", boToken);
        JsonObject a = server.call("msg_create_v4", q);
        // Unlike as, the status is not checked here; a failed create shows up as a missing
        // "message" object.
        return a.getAsJsonObject("message").get("message_key").getAsInt();
    }

    static JsonObject q(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    static JsonObject as(String token, String function, String json) {
        JsonObject q = q(json);
        q.addProperty("token", token);
        JsonObject a = server.call(function, q);
        // Every call through as must succeed, and a failure shows the function name and the whole
        // answer.
        if (a.get("status").getAsInt() != 1) throw new AssertionError(function + ": " + a);
        return a;
    }

    /** Message keys of a msg_feed_v4 list as Anna's token reads it. */
    static String keys(String json) {
        return keys(token(), json);
    }

    static String keys(String token, String json) {
        StringBuilder s = new StringBuilder();
        // Keys are joined with commas in the server's feed order, so an empty feed gives "".
        for (JsonElement m : as(token, "msg_feed_v4", json).getAsJsonArray("messages"))
            s.append(s.length() == 0 ? "" : ",").append(m.getAsJsonObject().get("message_key").getAsInt());
        return s.toString();
    }

    static String token() {
        return InfoPingApplication.getToken_2(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper for a second, for answers that change nothing to wait for. */
    static void settle() {
        // The end is wall-clock time, so waitFor keeps running the looper for about one real
        // second.
        long end = System.currentTimeMillis() + 1000;
        waitFor("a second", () -> System.currentTimeMillis() > end);
    }

    /** Waits while the clock runs, for what the app does after a delay. */
    static void later(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Each poll moves the looper clock 100 ms before checking, so work posted with a delay
            // gets its turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** MainActivity on the group list, with the queue its token check opens left unopened. */
    static MainActivity home() {
        MainActivity main = startMain();
        // getNextStartedActivity removes the recorded StackActivity intent, so later checks for
        // started activities begin empty.
        waitFor("the queue", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(StackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        return main;
    }

    /** Taps the group row on the home screen and returns the message list of the feed it opens, once it shows n messages. */
    static RecyclerView openFeed(MainActivity main, String group, int n) {
        View home = main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment").getView();
        waitFor("the row of " + group, () -> row(home, group) != null);
        row(home, group).performClick();
        return feed(main, n);
    }

    /** The row of a list under root that shows this text, or null. */
    static View row(View root, String text) {
        View row = find(root, text);
        while (row != null && !(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** The message list of the feed on screen, once it shows n messages. */
    static RecyclerView feed(MainActivity main, int n) {
        RecyclerView[] list = new RecyclerView[1];
        waitFor("a feed of " + n + " messages", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("MessageFeedFragment");
            list[0] = f == null || !f.isResumed() ? null : f.getView().findViewById(R.id.message_feed_recyclerview);
            // For n > 0 the adapter must hold n + 1 items (the search row and n messages) and the
            // last message's holder must already be bound. For n = 0 it must hold no items at all.
            return list[0] != null && list[0].getAdapter().getItemCount() == (n == 0 ? 0 : n + 1)
                    && (n == 0 || holder(list[0], n - 1) != null);
        });
        return list[0];
    }

    /** The holder of the index-th message of a feed (row 0 is the search field). */
    static MessageResponseViewHolder holder(RecyclerView list, int index) {
        // Adapter positions are one past message indexes, because row 0 is the search field; the
        // result is null if that row is not laid out.
        return (MessageResponseViewHolder) list.findViewHolderForAdapterPosition(index + 1);
    }

    /** The first view under root that shows exactly this text. */
    static View find(View root, String text) {
        // Only shown views match, and the search goes depth first in child order, so the first
        // shown match wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
