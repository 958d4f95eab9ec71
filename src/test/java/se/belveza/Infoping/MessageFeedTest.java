/*
 * Runs MainActivity under Robolectric against the `server` object from AppTest to check the
 * message feeds: a group's feed with paging, search, pull-to-refresh and pushed messages, and the
 * saved and sent feeds reached from the side menu. Each test first calls orgWithGroup, which signs
 * a fresh phone in on this install and has a second fresh phone build an organisation with one
 * group that receives for the first. The test then creates messages through server.call and starts
 * the app, so the first load already sees them. The static helpers poll the main looper through
 * waitFor, read rows from the RecyclerView and its adapter, and act as a user or the push service
 * would. ME, BOSS, orgKey and people are static state that the helpers share and that each test
 * rewrites.
 */
package se.belveza.Infoping;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.belveza.Infoping.GCMClasses.MyGcmListenerService;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.MessageFeedView.MessageFeedFragment;
import se.belveza.Infoping.Views.MessageFeedView.MessageFeedRecyclerViewAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group, saved and sent message feeds. */
public class MessageFeedTest extends AppTest {

    /** The server lives as long as the test class, so each test has people of its own. */
    static String ME, BOSS;
    /**
     * orgKey holds the organisation of the latest orgWithGroup and is read by sendTo and push.
     * people only grows, so newPhone never hands out the same number twice while the class runs.
     */
    static int orgKey, people;

    @Test
    public void groupFeedListsPagesSearchesRefreshesAndShowsNewMessages() {
        String boss = orgWithGroup();
        // Only i divisible by 5 gets "Lunch", which gives Lunch 5, 10, 15 and 20. The search for
        // "lunch" further down must therefore find exactly 4, with "Lunch 20" as the newest.
        for (int i = 1; i <= 22; i++) send(boss, (i % 5 == 0 ? "Lunch " : "Note ") + i, "buttons_horizontal");
        RecyclerView list = openGroupFeed();
        MainActivity main = (MainActivity) list.getContext();
        // A page holds 20 messages, so only 20 of the 22 are loaded at first.
        waitFor("page 1", () -> adapter(list).getMessageCount() == 20);
        // The feed is newest first, and 22 is not a multiple of 5, so the top row is "Note 22".
        assertEquals("Note 22", bodies(list).get(0));
        ((View) main.findViewById(R.id.main_activity_view_header_text).getParent()).performClick();
        assertEquals("Acme/Sales", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_header_text)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Reaching the last item asks for the next page, which holds only the 2 oldest messages,
        // making 22.
        list.scrollToPosition(adapter(list).getItemCount() - 1);
        waitFor("page 2", () -> adapter(list).getMessageCount() == 22);
        // The list is scrolled once more after page 2 arrives so that the two oldest rows are laid
        // out; bodies reads only laid-out children.
        list.scrollToPosition(adapter(list).getItemCount() - 1);
        idle();
        List<String> end = bodies(list);
        assertEquals(List.of("Note 2", "Note 1"), end.subList(end.size() - 2, end.size()));

        search(list, "lunch");
        waitFor("the search result", () -> adapter(list).getMessageCount() == 4);
        assertEquals("Lunch 20", adapter(list).getMessages().get(0).getBody());
        // Clearing the search reloads from page 1, so the count is 20 again rather than the 22
        // loaded before.
        search(list, "");
        waitFor("the whole feed", () -> adapter(list).getMessageCount() == 20);

        // A message created after the feed loaded shows up only after the pull-down refresh, at
        // the top.
        send(boss, "Fresh news", "buttons_horizontal");
        swipeDown(feed(main).getView().findViewById(R.id.message_feed_swipe_refresh_layout));
        waitFor("the refreshed feed", () -> "Fresh news".equals(adapter(list).getMessages().get(0).getBody()));

        // The list is scrolled away from the top first. A push for the open feed then shows the
        // new-message bubble, and tapping the bubble returns to the top and hides it.
        list.scrollToPosition(15);
        idle();
        push(send(boss, "Breaking", "buttons_horizontal"), "Acme/Sales");
        View bubble = feed(main).getView().findViewById(R.id.message_feed_bubble_container);
        waitFor("the new-message bubble", () -> bubble.getVisibility() == View.VISIBLE);
        bubble.performClick();
        waitFor("the top of the feed", () -> bubble.getVisibility() == View.GONE);
        assertEquals("Breaking", bodies(list).get(0));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void sideMenuOpensTheSavedAndTheSentFeeds() {
        String boss = orgWithGroup();
        // The first and third keys are kept so they can be pinned; pin "1" through msg_upd_v4 is
        // what places them in the saved feed.
        int first = send(boss, "Keep this", "buttons_vertical");
        send(boss, "Not kept", "buttons_vertical");
        int third = send(boss, "Keep that too", "stars");
        String me = myToken();
        for (int key : new int[] {first, third}) server.call("msg_upd_v4", q("token", me, "message_key", key, "pin", "1"));
        // Two private messages from this install to BOSS, with org_key 0 and no node ids, fill the
        // sent feed.
        for (String body : new String[] {"Lunch at noon?", "Meeting moved"}) {
            JsonArray questions = new JsonArray(), to = new JsonArray();
            questions.add(q("body", body, "response_id", layoutId(me, "buttons_horizontal")));
            to.add(q("phone_number", BOSS, "user_name", "Bo Ek"));
            server.call("msg_create_v4", q("token", me, "org_key", 0, "node_ids", new JsonArray(), "receivers", to, "questions", questions));
        }
        MainActivity main = startMain();

        main.findViewById(R.id.main_activity_menu_button).performClick();
        main.findViewById(R.id.sidemenu_saved_messages_text).performClick();
        RecyclerView saved = feed(main).getView().findViewById(R.id.message_feed_recyclerview);
        // The saved feed holds only the two pinned messages, newest first, so "Not kept" must be
        // absent.
        waitForRows(saved, "Keep that too", "Keep this");

        main.findViewById(R.id.main_activity_menu_button).performClick();
        main.findViewById(R.id.sidemenu_outgoing_text).performClick();
        // The side menu puts a new feed in place of the saved one, so the wait is for a
        // RecyclerView other than `saved`.
        waitFor("the sent feed", () -> feed(main).getView().findViewById(R.id.message_feed_recyclerview) != saved);
        RecyclerView sent = feed(main).getView().findViewById(R.id.message_feed_recyclerview);
        waitForRows(sent, "Meeting moved", "Lunch at noon?");
        // I am not a receiver of what I sent, so its buttons are disabled.
        assertFalse(button(sent.getChildAt(1), 0).isEnabled());
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aRowReusedForAnotherMessageShowsAllItsButtonsAndNoOldTopGroup() {
        String boss = orgWithGroup();
        String me = myToken();
        // The one message is pinned so that the saved feed shows it in its first row.
        server.call("msg_upd_v4", q("token", me, "message_key", send(boss, "Who closes?", "buttons_yes_first"), "pin", "1"));
        MainActivity main = startMain();
        main.findViewById(R.id.main_activity_menu_button).performClick();
        main.findViewById(R.id.sidemenu_saved_messages_text).performClick();
        RecyclerView saved = feed(main).getView().findViewById(R.id.message_feed_recyclerview);
        waitForRows(saved, "Who closes?");

        // A private message from Bo, saved too, takes the row "Who closes?" had after a refresh.
        JsonArray questions = new JsonArray(), to = new JsonArray();
        questions.add(q("body", "Who opens?", "response_id", layoutId(boss, "buttons_yes_first")));
        // A private message from BOSS to ME (org_key 0, no nodes) is also pinned. Being newer, it
        // takes the top row after the refresh, reusing the view that held "Who closes?".
        to.add(q("phone_number", ME, "user_name", "Anna Berg"));
        int key = server.call("msg_create_v4", q("token", boss, "org_key", 0, "node_ids", new JsonArray(), "receivers", to, "questions", questions))
                .getAsJsonObject("message").get("message_key").getAsInt();
        server.call("msg_upd_v4", q("token", me, "message_key", key, "pin", "1"));
        // While this alter is set, every msg_feed_v4 answer gives "Who opens?" a first-question
        // layout with answers_to_show 1. Messages without a "messages" array go through unchanged.
        server.alter("msg_feed_v4", a -> { // for a while "Who opens?" shows only its first button
            for (JsonElement e : a.has("messages") ? a.getAsJsonArray("messages") : new JsonArray())
                if (e.getAsJsonObject().get("body").getAsString().equals("Who opens?"))
                    e.getAsJsonObject().getAsJsonArray("questions").get(0).getAsJsonObject().getAsJsonObject("layout").addProperty("answers_to_show", 1);
            return a;
        });
        // The finally block puts the identity alter back even when the wait fails. Without it the
        // later refresh and every later test would still see the cut layout.
        try {
            swipeDown(feed(main).getView().findViewById(R.id.message_feed_swipe_refresh_layout));
            waitForRows(saved, "Who opens?", "Who closes?");
        } finally {
            server.alter("msg_feed_v4", a -> a);
        }
        View opens = AnswerMessageTest.row(saved, "Who opens?");
        assertEquals("Bo Ek", ((TextView) opens.findViewById(R.id.header_group_name)).getText().toString());
        // A private message has no top group, so the reused row must show an empty top-group name
        // and not the one left from "Who closes?"; the header shows the sender instead.
        assertEquals("", ((TextView) opens.findViewById(R.id.header_top_group_name)).getText().toString());
        // With answers_to_show 1 the second button stays hidden.
        assertFalse(button(opens, 1).isShown());
        swipeDown(feed(main).getView().findViewById(R.id.message_feed_swipe_refresh_layout));
        // After the alter is undone, a second refresh must show the second button again in the
        // same reused row.
        waitFor("both buttons", () -> button(AnswerMessageTest.row(saved, "Who opens?"), 1).isShown());
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aTappedRowReusedForAMessageAnsweredElsewhereMarksOnlyThatAnswer() {
        String boss = orgWithGroup();
        send(boss, "Who closes?", "buttons_yes_first");
        RecyclerView list = openGroupFeed();
        MainActivity main = (MainActivity) list.getContext();
        // While this alter is set, msg_upd_v4 answers status 2, so the tap below is made in the
        // row but never accepted by the server.
        server.alter("msg_upd_v4", a -> q("status", 2)); // the tap's answer does not get through
        try {
            button(AnswerMessageTest.row(list, "Who closes?"), 1).performClick();
            // settle lets the failed answer finish on the looper before the alter is undone.
            MessageScenario.settle();
        } finally {
            server.alter("msg_upd_v4", a -> a);
        }
        // The new message is answered yes straight through the server, so the app learns of that
        // answer only from the feed.
        StartTest.answerYes(myToken(), send(boss, "Who opens?", "buttons_yes_first"));
        swipeDown(feed(main).getView().findViewById(R.id.message_feed_swipe_refresh_layout));
        // After the refresh "Who opens?" is on top, in the row view that held the tapped "Who
        // closes?".
        waitForRows(list, "Who opens?", "Who closes?");
        View no = button(AnswerMessageTest.row(list, "Who opens?"), 1);
        // The second button of "Who opens?" must carry the ip_white_gray_border background, so
        // nothing from the earlier tap is carried into the reused row.
        assertEquals(R.drawable.ip_white_gray_border, shadowOf(no.getBackground()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void newMessagesForTheOpenFeedJoinAtTheTopWhileOthersOnlyCount() {
        String boss = orgWithGroup();
        // A second group, Support, is added with ME as a receiver. Pushes for it must raise the
        // unread count without adding rows to the open Sales feed.
        server.call("group_new_v3", q("token", boss, "org_key", orgKey, "node_id", "Acme", "group_name", "Support"));
        JsonArray users = new JsonArray();
        users.add(q("phone_number", ME, "permissions", q("is_receiver", 1)));
        server.call("group_add_users_v3", q("token", boss, "org_key", orgKey, "node_id", "Acme/Support", "users_v3", users));
        send(boss, "Old one", "buttons_horizontal");
        send(boss, "Old two", "buttons_horizontal");
        RecyclerView list = openGroupFeed();
        MainActivity main = (MainActivity) list.getContext();
        TextView unread = feed(main).getView().findViewById(R.id.non_answered_text);
        waitForRows(list, "Old two", "Old one");
        // The unread label begins with the count, so "2 " is matched as a prefix.
        waitFor("2 unread", () -> unread.getText().toString().startsWith("2 "));

        // A push for the open group joins the top at once, and because the list is already at the
        // top no bubble appears.
        push(sendTo(boss, "Acme/Sales", "Breaking", "buttons_horizontal"), "Acme/Sales");
        waitForRows(list, "Breaking", "Old two", "Old one");
        assertEquals(View.GONE, feed(main).getView().findViewById(R.id.message_feed_bubble_container).getVisibility());
        assertEquals("3 unread messages", unread.getText().toString());
        // A push for the other group only moves the count from 3 to 4; the rows stay as they were.
        push(sendTo(boss, "Acme/Support", "Elsewhere", "buttons_horizontal"), "Acme/Support");
        waitFor("4 unread", () -> unread.getText().toString().startsWith("4 "));
        assertEquals(List.of("Breaking", "Old two", "Old one"), bodies(list));

        // A search that finds nothing keeps its field, so it can be changed.
        search(list, "picnic");
        waitFor("no match", () -> adapter(list).getMessageCount() == 0);
        idle();
        // When nothing matches, the only child left is the search row, and the empty text is shown
        // below it.
        assertEquals(1, list.getChildCount());
        assertEquals("There are no messages here yet.", ((TextView) feed(main).getView().findViewById(R.id.empty_text)).getText().toString());
        // A push matching the active search appears as the single row.
        push(sendTo(boss, "Acme/Sales", "Picnic on Sunday", "buttons_horizontal"), "Acme/Sales");
        waitForRows(list, "Picnic on Sunday");
        search(list, "old");
        waitForRows(list, "Old two", "Old one");
    }

    @Test
    public void pagingGoesOnAfterASwipeRefresh() {
        String boss = orgWithGroup();
        // The oldest message's key is kept so that it can be pushed again at the end.
        int first = send(boss, "Note 1", "buttons_horizontal");
        for (int i = 2; i <= 45; i++) send(boss, "Note " + i, "buttons_horizontal");
        RecyclerView list = openGroupFeed();
        MainActivity main = (MainActivity) list.getContext();
        waitFor("page 1", () -> adapter(list).getMessageCount() == 20);
        // 45 messages make pages of 20, 20 and 5. Position 20 lies past the first page (the search
        // row is position 0), so it asks for page 2 and the count becomes 40.
        list.scrollToPosition(20);
        waitFor("page 2", () -> adapter(list).getMessageCount() == 40);

        // The list goes back to the top before the pull, because a pull-down refresh only starts
        // when the list cannot scroll further up.
        list.scrollToPosition(0);
        idle();
        swipeDown(feed(main).getView().findViewById(R.id.message_feed_swipe_refresh_layout));
        // The refresh drops the loaded pages and starts again from page 1, so the count falls from
        // 40 to 20.
        waitFor("the refreshed page 1", () -> adapter(list).getMessageCount() == 20);
        list.scrollToPosition(20);
        waitFor("page 2 again", () -> adapter(list).getMessageCount() == 40);
        // With 40 loaded newest first, index 0 is Note 45 and index 39 is Note 45 − 39 = Note 6,
        // which shows that paging continued from the right place after the refresh.
        assertEquals("Note 6", adapter(list).getMessages().get(39).getBody());

        // A push for a message older than every loaded one puts it at the end.
        push(first, "Acme/Sales");
        waitFor("the pushed message", () -> adapter(list).getMessageCount() == 41);
        assertEquals("Note 1", adapter(list).getMessages().get(40).getBody());
    }

    // ---- helpers

    /** I (signed in on this install) am a receiver of the group Acme/Sales, which BOSS administers; returns BOSS's token. */
    static String orgWithGroup() {
        // Fresh numbers are used on every call because the server outlives a single test and keeps
        // the people and groups made earlier.
        ME = newPhone();
        BOSS = newPhone();
        signIn(ME, "Anna Berg");
        String boss = server.register(BOSS, "Bo Ek");
        // The org_key that the server returns for the top group is kept for every later call that
        // names the organisation.
        orgKey = server.call("top_group_new_v3", q("token", boss, "group_name", "Acme", "email", "bo@acme.example"))
                .getAsJsonObject("group").get("org_key").getAsInt();
        server.call("group_new_v3", q("token", boss, "org_key", orgKey, "node_id", "Acme", "group_name", "Sales"));
        JsonArray users = new JsonArray();
        users.add(q("phone_number", ME, "user_name", "Anna Berg", "permissions", q("is_receiver", 1)));
        server.call("group_add_users_v3", q("token", boss, "org_key", orgKey, "node_id", "Acme/Sales", "users_v3", users));
        return boss;
    }

    static String newPhone() {
        // The counter is incremented before it is used, so the first number ends in 00001; %05d
        // zero-pads it to five digits.
        return String.format("+467010%05d", ++people);
    }

    static String myToken() {
        // Reads the token stored at sign-in from the "prefs" file, or an empty string if none is
        // stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getString("token", "");
    }

    /**
     * Searches the layout types visible to this token for the given type name and returns its id.
     * An unknown type fails at once with the name as the message, instead of sending a message
     * with a bad response_id.
     */
    static int layoutId(String token, String type) {
        for (JsonElement e : server.call("layout_types_get_v3", q("token", token)).getAsJsonArray("layout_types")) {
            JsonObject layout = e.getAsJsonObject().getAsJsonObject("layout");
            if (layout.get("type").getAsString().equals(type)) return layout.get("id").getAsInt();
        }
        throw new AssertionError(type);
    }

    /** BOSS sends a message of the built-in type to Acme/Sales, with the extra question keys given; returns its key. */
    static int send(String boss, String body, String type, Object... extra) {
        return sendTo(boss, "Acme/Sales", body, type, extra);
    }

    static int sendTo(String boss, String node, String body, String type, Object... extra) {
        int id = layoutId(boss, type);
        JsonArray questions = new JsonArray(), nodes = new JsonArray();
        // The question starts from the extra key/value pairs, and body and response_id are added
        // after them, so these two always win over the same keys in extra.
        JsonObject question = q(extra);
        question.addProperty("body", body);
        question.addProperty("response_id", id);
        questions.add(question);
        nodes.add(node);
        // The receivers array is empty, so only members of the given node get the message.
        JsonObject a = server.call("msg_create_v4", q("token", boss, "org_key", orgKey, "node_ids", nodes, "receivers", new JsonArray(), "questions", questions));
        // Any status other than 1 fails the test, with the server's whole answer as the message.
        assertEquals(a.toString(), 1, a.get("status").getAsInt());
        return a.getAsJsonObject("message").get("message_key").getAsInt();
    }

    /** The push the backend sends when BOSS's message reaches this phone (the stand-in has no push service). */
    static void push(int key, String node) {
        // RemoteMessage data is a map of strings, so the numeric keys are sent as text, in the
        // fields the listener service reads.
        Map<String, String> push = new HashMap<>();
        push.put("org_key", String.valueOf(orgKey));
        push.put("node_id", node);
        push.put("message_key", String.valueOf(key));
        push.put("sender", BOSS);
        // setupService builds and creates the service, and onMessageReceived is called on it
        // directly on the test thread.
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage("push", push));
    }

    /** MainActivity from the launcher, and the feed of the first group on its home screen. */
    static RecyclerView openGroupFeed() {
        MainActivity main = startMain();
        RecyclerView groups = main.findViewById(R.id.list);
        waitFor("the group row", () -> groups.getChildCount() > 0);
        // The first row is clicked. With more than one group, that is whichever group the home
        // list places first.
        groups.getChildAt(0).performClick();
        return feed(main).getView().findViewById(R.id.message_feed_recyclerview);
    }

    static MessageFeedFragment feed(MainActivity main) {
        // The wait covers both the fragment existing and it being resumed, so getView below is not
        // null.
        waitFor("the message feed", () -> main.getSupportFragmentManager().findFragmentByTag("MessageFeedFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("MessageFeedFragment").isResumed());
        return (MessageFeedFragment) main.getSupportFragmentManager().findFragmentByTag("MessageFeedFragment");
    }

    static MessageFeedRecyclerViewAdapter adapter(RecyclerView list) {
        return (MessageFeedRecyclerViewAdapter) list.getAdapter();
    }

    static void idle() {
        // Advances the main looper's clock by 50 ms, so work posted there runs, such as layout
        // after a scroll or an adapter change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Types into the search field at the top of the feed and lets the 400 ms pause pass. */
    static void search(RecyclerView list, String text) {
        // The list is scrolled back to position 0 on every try, because the search field lives in
        // row 0 and is not a child while the list is scrolled away.
        waitFor("the search field", () -> {
            list.scrollToPosition(0);
            return list.getChildAt(0) != null && list.getChildAt(0).findViewById(R.id.search_input) != null;
        });
        ((EditText) list.getChildAt(0).findViewById(R.id.search_input)).setText(text);
        // Moving the clock 400 ms lets the search that waits for the pause in typing start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Pulls the list down as a finger would; the spinner's animation then ends as it would in a drawn frame. */
    static void swipeDown(ViewGroup layout) {
        // All events share the down time t, and their event times grow with the distance: a move
        // every 60 px from y = 10 down to y = 600.
        long t = SystemClock.uptimeMillis();
        int x = layout.getWidth() / 2;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 600; y += 60) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The private field mCircleView is reached by reflection, so this helper depends on that
        // field name in the support library's layout.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(layout, "mCircleView"), "onAnimationEnd");
    }

    /** The i-th answer button of a row of buttons. */
    static View button(View row, int i) {
        // response_container holds one wrapper per answer, and the button is the wrapper's first
        // child. So i counts answers from 0, and an index past the last answer gives null.
        return ((ViewGroup) ((ViewGroup) row.findViewById(R.id.response_container)).getChildAt(i)).getChildAt(0);
    }

    static void waitForRows(RecyclerView list, String... bodies) {
        try {
            // The comparison is on the exact ordered list of laid-out bodies, so extra, missing or
            // reordered rows all keep the wait going.
            waitFor("rows", () -> bodies(list).equals(List.of(bodies)));
        } catch (AssertionError e) {
            // On timeout the error is rethrown with the rows actually shown and the adapter's
            // count, keeping the original as its cause.
            throw new AssertionError("rows shown: " + bodies(list) + ", of " + adapter(list).getMessageCount(), e);
        }
    }

    static List<String> bodies(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Only laid-out children are read. The search row has no header_message and is skipped, so
        // the list holds message bodies only.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = list.getChildAt(i).findViewById(R.id.header_message);
            if (body != null) out.add(body.getText().toString());
        }
        return out;
    }
}
