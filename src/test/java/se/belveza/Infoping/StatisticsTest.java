/*
 * Robolectric tests of the statistics screen for questions sent to the group Hikers, built by a
 * fresh World on the shared server. World signs in an owner, creates the organisation and group
 * with its receivers, and sends and answers questions for them; signInAs can hand the install to a
 * receiver. The tests open statistics by tapping a message's quick statistics in the feed, then
 * read each expandable section as text through rows and text. Child 0 of a section is its summary,
 * so rows starts at child 1. clickRow and clickGroup tap by flat list position, as a user would.
 */
package se.belveza.Infoping;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.belveza.Infoping.Helpers.PacPie.Pacpie;
import se.belveza.Infoping.Helpers.PacPie.PacpieSlice;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.StatisticsView.StatisticsActivity;
import se.belveza.Infoping.Views.StatisticsView.UsersListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatisticsTest extends AppTest {

    /**
     * The same body both sends the question and finds its row in the feed.
     */
    static final String HIKE = "Join the hike on Saturday?";

    @Test
    public void sentMessageShowsItsStatisticsAndReloadKeepsTheOpenSection() {
        // Four receivers, of whom Eva has no app: "Has the app" gives 3 of 4 (75%) and SMS gives 1
        // of 1 delivered.
        World w = new World("Bo Berg", "Cia Ek", "Dan Dahl", "Eva Ny*");
        int key = w.send(HIKE, 3);
        w.answer(0, key, "Yes", "0", "Bringing snacks");
        w.answer(1, key, "No", "1", null);

        StatisticsActivity statistics = openStatistics(startMain(), HIKE);
        ExpandableListView list = statistics.findViewById(R.id.statistics_activity_listview);
        ExpandableListAdapter stats = list.getExpandableListAdapter();
        List<String> headers = new ArrayList<>();
        for (int g = 0; g < stats.getGroupCount(); g++) headers.add((String) stats.getGroup(g));
        assertEquals(Arrays.asList("YES / NO / MAYBE", "Has the app", "Delivered", "SMS", "Answers"), headers);
        // Answer shares count only those who answered, 1 of 2 each (50%), while not-answered
        // counts all receivers, 2 of 4 (50%).
        assertEquals(Arrays.asList("Yes 1 (50%)", "No 1 (50%)", "Maybe 0 (0%)", "Not answered 2 (50%)"), rows(list, 0));
        assertEquals(Arrays.asList("Yes 3 (75%)", "No 1 (25%)"), rows(list, 1));
        assertEquals(Arrays.asList("Yes 2 (50%)", "No 2 (50%)"), rows(list, 2));
        assertEquals(Arrays.asList("Delivered 1 (100%)", "Not delivered 0 (0%)"), rows(list, 3));
        assertEquals("Bringing snacks", text(stats.getChildView(4, 0, false, null, list)));
        assertTrue(list.isGroupExpanded(0));
        // The answers' pie: a slice per answer given, not-answered left out, every slice visible.
        List<PacpieSlice> slices = ReflectionHelpers.getField(
                ((ViewGroup) stats.getChildView(0, 0, false, null, list)).getChildAt(0), "slices");
        assertEquals(2, slices.size());
        for (PacpieSlice slice : slices) {
            // Two answers given, one each, so each slice holds 50 with a fully opaque colour.
            assertEquals(50f, slice.count, 0);
            assertEquals(0xFF, Color.alpha(slice.color));
        }

        // Expanding section 1 collapses section 0, as the asserts below check; the reload has to
        // keep that state.
        clickGroup(list, 1);
        w.answer(2, key, "Maybe", "2", null);
        statistics.findViewById(R.id.statistics_activity_update_button).performClick();
        // After Dan answers Maybe, 3 have answered, so each answer is 1 of 3 (33%), and
        // not-answered is 1 of 4 (25%).
        waitFor("the reloaded statistics", () -> rows(list, 0).contains("Maybe 1 (33%)"));
        assertEquals("Not answered 1 (25%)", rows(list, 0).get(3));
        assertTrue(list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(0));
    }

    @Test
    public void eachKindOfAnswerGetsItsOwnSummary() {
        World w = new World("Bo Berg", "Cia Ek", "Dan Dahl");
        int numbers = w.send("How many km can you walk?", 5);
        w.answer(0, numbers, "", "3", null);
        w.answer(1, numbers, "", "8", null);
        int mood = w.send("How was the camp?", 7);
        w.answer(0, mood, "", "3", null);
        w.answer(1, mood, "", "4", null);
        int stars = w.send("Rate the food", 6);
        w.answer(0, stars, "", "5", null);
        w.answer(1, stars, "", "4", null);
        int dates = w.send("Which evening suits you?", 8);
        w.answer(0, dates, w.dates(dates, "0", "1", "-1"));
        w.answer(1, dates, w.dates(dates, "0", "-1", "-1"));

        MainActivity main = startMain();
        ExpandableListView list = openStatistics(main, "How many km can you walk?").findViewById(R.id.statistics_activity_listview);
        // The numbers 3 and 8 give an average and a median of 5.5 and a sum of 11.0.
        assertEquals("5.5 Average 5.5 Median 11.0 Sum", text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list)));
        // Only the numbers given get rows, each 1 of 2 answered, and Dan is 1 of 3 not answered.
        assertEquals(Arrays.asList("3 1 (50%)", "8 1 (50%)", "Not answered 1 (33%)"), rows(list, 0));

        StatisticsActivity moodStatistics = openStatistics(main, "How was the camp?");
        list = moodStatistics.findViewById(R.id.statistics_activity_listview);
        View smiley = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // The summary picks its smiley from the answers 3 and 4.
        assertEquals(R.drawable.smiley4_big, shadowOf(this.<ImageView>find(smiley, R.id.list_item_statistic_smiley_image).getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("Not happy 0 (0%)", "So-so 0 (0%)", "Happy 1 (50%)", "Very happy 1 (50%)", "Not answered 1 (33%)"), rows(list, 0));
        // The mood's not-answered row lists who has not answered.
        clickRow(list, 0, 5);
        assertEquals(Arrays.asList("Dan Dahl"), UsersListTest.names(next(moodStatistics, UsersListActivity.class), 1));

        list = openStatistics(main, "Rate the food").findViewById(R.id.statistics_activity_listview);
        assertEquals("4.5", text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list)));
        // The five star levels run in order of value, so the answers 4 and 5 fill the fourth and
        // fifth rows.
        assertEquals(Arrays.asList("0 (0%)", "0 (0%)", "0 (0%)", "1 (50%)", "1 (50%)", "Not answered 1 (33%)"), rows(list, 0));

        StatisticsActivity statistics = openStatistics(main, "Which evening suits you?");
        ExpandableListView dateList = statistics.findViewById(R.id.statistics_activity_listview);
        assertEquals("Yes Maybe No", text(dateList.getExpandableListAdapter().getChildView(0, 0, false, null, dateList)));
        // Bo marks the first date yes and the second maybe; Cia marks only the first yes. The
        // counts per day, in yes, maybe and no order, are therefore 2 0 0, 0 1 0 and 0 0 0.
        List<String> days = rows(dateList, 0);
        assertEquals(3, days.size());
        assertTrue(days.get(0), days.get(0).endsWith(" 2 0 0"));
        assertTrue(days.get(1), days.get(1).endsWith(" 0 1 0"));
        assertTrue(days.get(2), days.get(2).endsWith(" 0 0 0"));
        // A date nobody answered opens no list; a date with answers lists who answered, coloured by the answer.
        clickRow(dateList, 0, 3);
        assertNull(shadowOf(statistics).peekNextStartedActivity());
        // Child 2 is the second date, where only Bo answered, with maybe.
        clickRow(dateList, 0, 2);
        UsersListActivity users = next(statistics, UsersListActivity.class);
        ListView people = users.findViewById(R.id.statistics_user_list_activity_listview);
        waitFor("the people", () -> people.getAdapter() != null);
        assertEquals(1, people.getAdapter().getCount());
        View bo = people.getAdapter().getView(0, null, people);
        assertEquals("Bo Berg", this.<TextView>find(bo, R.id.list_item_user_statistic_checkbox_name_text).getText().toString());
        assertEquals(users.getResources().getColor(R.color.IPPrio1),
                ((ColorDrawable) find(bo, R.id.list_item_user_statistic_checkbox_background).getBackground()).getColor());
    }

    @Test
    public void quickStatisticsOpenTheScreenOnlyWhenDetailsAreAllowed() {
        // Bo has no app, so Cia, index 1, is the one who answers and signs in.
        World w = new World("Bo Berg*", "Cia Ek");
        // Details 1 allow only the sender to see the statistics, and details 2 allow everyone.
        int hidden = w.send("Who brings the tent?", 2, 1);
        int shared = w.send("Who brings the stove?", 2, 2);
        w.answer(1, hidden, "Yes", "0", null);
        w.answer(1, shared, "No", "1", null);
        // From here on the install is Cia's, a receiver and not the sender.
        w.signInAs(1);

        MainActivity main = startMain();
        View quick = quickStatistics(main, "Who brings the tent?");
        quick.performClick();
        // For Cia the tap on the sender-only question starts no activity.
        assertNull(shadowOf(main).peekNextStartedActivity());
        StatisticsActivity statistics = openStatistics(main, "Who brings the stove?");
        assertEquals(Arrays.asList("Yes 0 (0%)", "No 1 (100%)", "Not answered 1 (50%)"),
                rows(statistics.findViewById(R.id.statistics_activity_listview), 0));
    }

    // ---- helpers

    /** Taps the quick statistics of the message in the feed of the group Hikers and returns the screen it opens. */
    static StatisticsActivity openStatistics(MainActivity main, String body) {
        // Taps the quick statistics and waits for the screen, which loads its data before the
        // adapter is set.
        quickStatistics(main, body).performClick();
        StatisticsActivity statistics = next(main, StatisticsActivity.class);
        ExpandableListView list = statistics.findViewById(R.id.statistics_activity_listview);
        waitFor("the statistics", () -> list.getExpandableListAdapter() != null);
        return statistics;
    }

    static View quickStatistics(MainActivity main, String body) {
        RecyclerView feed = main.findViewById(R.id.message_feed_recyclerview);
        // The feed exists only after a group has been opened; a later call on the same
        // MainActivity finds it and skips the tap.
        if (feed == null) {
            row(main.findViewById(R.id.list), R.id.group_name, "Hikers").performClick();
            waitFor("the message feed", () -> main.findViewById(R.id.message_feed_recyclerview) != null);
            feed = main.findViewById(R.id.message_feed_recyclerview);
        }
        View message = row(feed, R.id.header_message, body);
        return message.findViewById(R.id.statistics_wrapper);
    }

    /** The row of a list whose view id shows the text, scrolling down until it is laid out. */
    static View row(RecyclerView list, int id, String text) {
        // A one-slot array lets the lambda pass the found row out; if several rows match, the last
        // one wins.
        View[] found = new View[1];
        waitFor("the row " + text, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null && t.getText().toString().equals(text)) found[0] = list.getChildAt(i);
            }
            // While no row matches, scrolls down 200 pixels per poll, then jumps back to the top
            // at the end, so the search keeps cycling until the row appears.
            if (found[0] == null && list.canScrollVertically(1)) list.scrollBy(0, 200);
            else if (found[0] == null) list.scrollToPosition(0);
            return found[0] != null;
        });
        return found[0];
    }

    /** The rows of a statistics section as shown: the visible texts of each, after its header. */
    static List<String> rows(ExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int c = 1; c < adapter.getChildrenCount(group); c++) rows.add(text(adapter.getChildView(group, c, false, null, list)));
        return rows;
    }

    static void clickRow(ExpandableListView list, int group, int child) {
        // performItemClick takes a flat list position, so the group and child are first packed and
        // then mapped to one.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
    }

    static void clickGroup(ExpandableListView list, int group) {
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
    }

    static String text(View v) {
        // Hidden views count as no text. Views that are neither text views nor groups, such as
        // images, also give an empty string.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        List<String> parts = new ArrayList<>();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            String s = text(((ViewGroup) v).getChildAt(i));
            // Empty parts and a lone filled-circle character are dropped, so a row reads as the
            // words it shows, separated by single spaces.
            if (!s.isEmpty() && !s.equals("\u25CF")) parts.add(s);
        }
        return String.join(" ", parts);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T find(View v, int id) {
        // Unchecked cast: the caller picks the view type, as in this.<ImageView>find(...), and a
        // wrong type fails only where the result is used.
        return (T) v.findViewById(id);
    }

    static JsonObject call(String fn, Object... kv) {
        JsonObject a = server.call(fn, q(kv));
        // Fails with the function name and the server's whole reply unless the status is 1.
        assertEquals(fn + ": " + a, 1, a.get("status").getAsInt());
        return a;
    }

    /**
     * The signed-in Olle Owner, admin of the organisation Scouts and its group Hikers, whose receivers are the
     * given people (a name ending in * has no app). Numbers are new for each world, as the server lives on
     * between the tests of a class.
     */
    static class World {
        /**
         * Counts the worlds made so far, which gives each world its own phone number range.
         */
        static int worlds;
        final String owner;
        final int org;
        final String node;
        final List<String> phones = new ArrayList<>(), tokens = new ArrayList<>();

        World(String... people) {
            worlds++;
            // The owner takes index 0 and the receivers take 1 onwards.
            owner = signIn(phone(0), "Olle Owner");
            org = call("top_group_new_v3", "token", owner, "group_name", "Scouts").getAsJsonObject("group").get("org_key").getAsInt();
            node = call("group_new_v3", "token", owner, "org_key", org, "group_name", "Hikers").getAsJsonObject("group").get("node_id").getAsString();
            JsonArray members = new JsonArray();
            for (String name : people) {
                String phone = phone(phones.size() + 1), plain = name.replace("*", "");
                phones.add(phone);
                // tokens stays in step with the order of people; a person without the app has a
                // null token and cannot answer.
                tokens.add(name.endsWith("*") ? null : server.register(phone, plain));
                members.add(q("phone_number", phone, "user_name", plain, "permissions", q("is_receiver", 1)));
            }
            call("group_add_users_v3", "token", owner, "org_key", org, "node_id", node, "users_v3", members);
        }

        String phone(int i) {
            // The world number fills two digits and the index five; world 3, index 2 gives
            // "+46730300002". Past 99 worlds the number simply grows longer.
            return String.format("+4673%02d%05d", worlds, i);
        }

        int send(String body, int responseType) {
            // Details 0 means the statistics are for the senders only.
            return send(body, responseType, 0);
        }

        /** Sends a question of a built-in response type to Hikers; details: 0 senders, 1 sender only, 2 everyone. */
        int send(String body, int responseType, int details) {
            JsonArray nodes = new JsonArray(), questions = new JsonArray();
            nodes.add(node);
            // Comments are allowed, so that an answer can carry the text that the Answers section
            // shows.
            questions.add(q("body", body, "response_id", responseType, "allow_comment", 1));
            return call("msg_create_v4", "token", owner, "org_key", org, "node_ids", nodes, "questions", questions,
                    "msg_setting", q("permission_detail", details)).getAsJsonObject("message").get("message_key").getAsInt();
        }

        void answer(int who, int key, String text, String value, String comment) {
            JsonArray chosen = new JsonArray();
            chosen.add(q("text", text, "value", value));
            JsonArray answers = new JsonArray();
            // Answers question 1 with one chosen answer and the given comment.
            answers.add(q("id", 1, "selected_answers", chosen, "comment", comment));
            call("msg_upd_v4", "token", tokens.get(who), "message_key", key, "answers", answers);
        }

        void answer(int who, int key, JsonArray chosen) {
            JsonArray answers = new JsonArray();
            // Sends every chosen answer, such as one entry per date.
            answers.add(q("id", 1, "selected_answers", chosen));
            call("msg_upd_v4", "token", tokens.get(who), "message_key", key, "answers", answers);
        }

        /** The dates of a date question, each with the given yes (0), maybe (1), no (2) or none (-1). */
        JsonArray dates(int key, String... values) {
            JsonArray offered = call("msg_feed_v4", "token", owner, "message_key", key).getAsJsonObject("message")
                    .getAsJsonArray("questions").get(0).getAsJsonObject().getAsJsonObject("response").getAsJsonArray("selectable_answers");
            JsonArray out = new JsonArray();
            // The i-th value goes with the i-th offered date; more values than dates fails on the
            // lookup.
            for (int i = 0; i < values.length; i++) out.add(q("text", offered.get(i).getAsJsonObject().get("text").getAsString(), "value", values[i]));
            return out;
        }

        /** This install holds the session of a receiver instead of the owner's. */
        void signInAs(int who) {
            // Only the token and phone number change; the other saved settings stay as they were.
            RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("token", tokens.get(who))
                    .putString("phoneNumber", phones.get(who)).commit();
        }
    }
}
