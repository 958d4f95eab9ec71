/*
 * Drives push handling under Robolectric, first with the app in front and then in the background.
 * The choir helper signs in a fresh receiver of the Tenors subgroup, which already holds one
 * question. The send helper has the KARL organiser post a further question through the test's
 * server, and push passes the app's listener service a RemoteMessage shaped like the server's.
 * push also drains the main looper, so UI work posted by the service has run before the caller
 * asserts. bar, row and shows all search the view tree through find, a depth-first walk.
 */
package se.belveza.Infoping;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import se.belveza.Infoping.Entities.NotificationEntity;
import se.belveza.Infoping.GCMClasses.MyGcmListenerService;
import se.belveza.Infoping.GCMClasses.MyInstanceIDListenerService;
import se.belveza.Infoping.Views.MainView.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push messages in front and in the background, and the device token sent on refresh. */
public class PushTest extends AppTest {

    /**
     * One number serves both as the organiser's account and as the push sender, so the app treats
     * these pushes as coming from someone other than the signed-in user.
     */
    private static final String KARL = "+46703330001";
    /**
     * Static, so it keeps counting across test instances in the same JVM and every choir call
     * signs in a different number: the first call gets suffix 0001 from %04d, the second 0002.
     */
    private static int count;
    /**
     * me is set by choir or by the token test before any push uses it; karl holds the token
     * returned by server.register, which every organiser call passes as "token".
     */
    private String me, karl;
    /**
     * Key of the top group, read from the top_group_new_v3 answer and placed in every push so it
     * matches the group the app has loaded.
     */
    private int org;

    @Test
    public void pushInFrontOverTheGroupListSlidesTheBarInAndCountsIt() {
        choir("Rehearsal at seven?");
        MainActivity main = startMain();
        View list = main.findViewById(R.id.list);
        // The push goes out only after the list has bound its Tenors row, so the row's unread
        // badge can be read afterwards.
        waitFor("the Tenors row", () -> row(list, "Tenors") != null);
        int key = send("Bring the new scores?");

        push(key, KARL, "new_msg", "Karl: Bring the new scores?", "ping1.wav");

        View bar = bar(main);
        assertNotNull("the drop-down bar", bar);
        assertEquals("New message", text(bar, R.id.new_message_dropdown_text));
        // Two unread: the question from choir plus the one just pushed.
        assertEquals("2 unread messages", text(main.findViewById(R.id.non_answered_wrapper), R.id.non_answered_text));
        assertEquals("2", text(row(list, "Tenors"), R.id.unread_amount));
        assertEquals(2, InfoPingApplication.getCurrentTopGroup().getNotAnsweredCount());
        // The delivery report reaches the server asynchronously after the push is handled, so the
        // count is polled rather than asserted at once.
        waitFor("push_upd to mark it delivered", () -> delivered(key) == 1);
    }

    @Test
    public void pushForTheOpenGroupFeedPutsTheMessageInTheFeedWithoutTheBar() {
        choir("Rehearsal at seven?");
        MainActivity main = startMain();
        View list = main.findViewById(R.id.list);
        waitFor("the Tenors row", () -> row(list, "Tenors") != null);
        // Opening the group's feed changes the path: a push for the open group is expected to go
        // into the feed instead of the drop-down bar.
        row(list, "Tenors").performClick();
        waitFor("the Tenors feed", () -> shows(main.findViewById(R.id.message_feed_recyclerview), "Rehearsal at seven?"));
        int key = send("Concert dress: black?");

        push(key, KARL, "new_msg", "Karl: Concert dress: black?", "");

        waitFor("the new message in the feed", () -> shows(main.findViewById(R.id.message_feed_recyclerview), "Concert dress: black?"));
        assertNull(bar(main));
    }

    @Test
    public void ownPushesAreIgnoredAndOtherTypesShowTheirAlertText() {
        choir("Rehearsal at seven?");
        MainActivity main = startMain();
        waitFor("the Tenors row", () -> row(main.findViewById(R.id.list), "Tenors") != null);
        // Baseline total taken after the list has loaded, so the later checks measure only what
        // each push adds.
        int total = InfoPingApplication.getTotalNotAnswered();

        // A push whose sender is the signed-in number must change neither the bar nor the unread
        // total.
        push(-1, me, "new_msg", "", "");
        assertNull(bar(main));
        assertEquals(total, InfoPingApplication.getTotalNotAnswered());

        // A type other than new_msg shows its alert text verbatim and still raises the total by
        // exactly one.
        push(-1, KARL, "reminder", "Karl reminds you to answer", "");
        assertEquals("Karl reminds you to answer", text(bar(main), R.id.new_message_dropdown_text));
        assertEquals(total + 1, InfoPingApplication.getTotalNotAnswered());
    }

    @Test
    public void pushInTheBackgroundPostsANotificationWhoseTapShowsTheMessage() {
        choir("Rehearsal at seven?");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        MainActivity main = controller.get();
        // The list is null-checked because the view may not be inflated yet when the first poll
        // runs.
        waitFor("the Tenors row", () -> main.findViewById(R.id.list) != null && row(main.findViewById(R.id.list), "Tenors") != null);
        row(main.findViewById(R.id.list), "Tenors").performClick();
        waitFor("the Tenors feed", () -> shows(main.findViewById(R.id.message_feed_recyclerview), "Rehearsal at seven?"));
        // Pausing and stopping the activity puts the app in the background, so the service has to
        // post a system notification instead of showing the bar.
        controller.pause().stop();
        int key = send("Bus leaves at nine?");

        push(key, KARL, "new_msg", "Karl: Bus leaves at nine?", "sonar.wav");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Karl: Bus leaves at nine?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("notification_channel_messages", n.getChannelId());
        assertNotNull(manager.getNotificationChannel("notification_channel_messages"));
        assertEquals(R.drawable.infoping_white_transparent, n.getSmallIcon().getResId());
        // The stopped activity must not have shown the in-app bar as well.
        assertNull(bar(main));
        int second = send("Lunch on the bus?");
        push(second, KARL, "new_msg", "Karl: Lunch on the bus?", "");
        // A second message adds a second notification instead of replacing the first, which is why
        // the loop below can match each one to its own message key.
        assertEquals(2, shadowOf(manager).size());
        for (Notification each : shadowOf(manager).getAllNotifications()) // each tap opens its own message
            assertEquals(each == n ? key : second, ((NotificationEntity) shadowOf(each.contentIntent).getSavedIntent().getSerializableExtra("NotificationEntity")).messageKey);

        // The tap intent is read back from the PendingIntent and must target MainActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Restarts the stopped activity and delivers the tap through newIntent before resume, and
        // the feed must then show the tapped message.
        controller.restart().newIntent(tap).resume();
        waitFor("the message in the open feed", () -> shows(main.findViewById(R.id.message_feed_recyclerview), "Bus leaves at nine?"));
    }

    @Test
    public void tokenRefreshSendsTheNewDeviceTokenToTheServer() {
        signIn(me = "+46704449999", "Maja Sjö");
        startMain();
        // No device token is on the server before the refresh, so the later match can only come
        // from the refresh.
        assertNull(server.deviceToken(me));
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();
        // The expected value is whatever FirebaseInstanceId reports as current, the same source
        // the refresh handler is expected to upload.
        String device = FirebaseInstanceId.getInstance().getToken();
        // The upload is asynchronous, so the server's stored token is polled until it equals the
        // device's.
        waitFor("device_upd", () -> device.equals(server.deviceToken(me)));
    }

    /** Signs in as a new user, a receiver in the Tenors group of Karl's choir, which already has one message. */
    private void choir(String first) {
        // The 4-digit zero-padded counter makes a new phone number on each call, so earlier tests'
        // state on the server does not leak into this one.
        signIn(me = "+4670444" + String.format("%04d", ++count), "Maja Sjö");
        karl = server.register(KARL, "Karl Dirigent");
        org = server.call("top_group_new_v3", q("token", karl, "group_name", "Choir", "email", "karl@example.org"))
                .getAsJsonObject("group").get("org_key").getAsInt();
        // The Tenors subgroup is created under the org key, and later calls address it by the path
        // Choir/Tenors.
        server.call("group_new_v3", q("token", karl, "org_key", org, "group_name", "Tenors"));
        JsonArray users = new JsonArray();
        // is_receiver 1 is the permission this test gives the signed-in user so that the questions
        // it sends reach them.
        users.add(q("phone_number", me, "user_name", "Maja Sjö", "permissions", q("is_receiver", 1)));
        server.call("group_add_users_v3", q("token", karl, "org_key", org, "node_id", "Choir/Tenors", "users_v3", users));
        // Leaves one unanswered message in place, so each test's counts start at one.
        send(first);
    }

    /** Karl sends a yes/no question to the Tenors; returns its message key. */
    private int send(String body) {
        JsonArray nodes = new JsonArray();
        nodes.add("Choir/Tenors");
        JsonArray questions = new JsonArray();
        questions.add(q("body", body, "response_id", 2));
        JsonObject a = server.call("msg_create_v4", q("token", karl, "org_key", org, "node_ids", nodes, "questions", questions));
        // The key comes from message.message_key in the msg_create_v4 answer; tests pass it to
        // push and delivered.
        return a.getAsJsonObject("message").get("message_key").getAsInt();
    }

    /** The push the server sends for a message (message key -1: a count only). */
    private void push(int key, String sender, String type, String alert, String sound) {
        Map<String, String> data = new HashMap<>();
        // push_key and message_key carry the same value; with -1 both point at no message, which
        // the doc comment calls a count-only push.
        data.put("push_key", String.valueOf(key));
        data.put("org_key", String.valueOf(org));
        data.put("node_id", "Choir/Tenors");
        data.put("message_key", String.valueOf(key));
        data.put("sender", sender);
        data.put("type", type);
        data.put("alert", alert);
        data.put("sound", sound);
        // setupService builds and creates a new service instance for each push.
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage("push-sender", data));
        // Runs everything the service posted to the main looper, so the bar, the counts and any
        // notification exist before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Reads statistik.delivered_or_not.count_delivered from msg_stat; the key is sent as a string.
     */
    private int delivered(int key) {
        return server.call("msg_stat", q("token", karl, "message_key", String.valueOf(key)))
                .getAsJsonObject("statistik").getAsJsonObject("delivered_or_not").get("count_delivered").getAsInt();
    }

    private static View bar(MainActivity main) {
        // Searches the whole content view, so the bar is found wherever it is attached; returns
        // null when it is absent, which assertNull relies on.
        return find(main.findViewById(android.R.id.content), v -> v.getId() == R.id.new_message_dropdown_text);
    }

    private static View row(View list, String group) {
        // Only direct children of the list count, so the row itself is returned rather than the
        // text view inside it, and clicks and badge lookups then act on the whole row.
        return find(list, v -> v.getParent() == list && shows(v, group));
    }

    private static boolean shows(View root, String text) {
        // A null root gives false instead of throwing, so polls can start before the view exists;
        // the match is on the exact full text.
        return root != null && find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)) != null;
    }

    /**
     * Pre-order depth-first search: the root is tested first, then each child subtree in index
     * order, and the first match is returned, or null.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), p);
                if (found != null) return found;
            }
        return null;
    }

    private static String text(View root, int id) {
        // Throws if the id is missing under root, which fails the test at that point.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
