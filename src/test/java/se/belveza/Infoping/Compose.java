/*
 * Helpers that drive the app's screens under Robolectric and check the results against a backend
 * server object for the message-composing tests. View lookups search depth-first by exact text,
 * and waits and looper idling let async loads settle before a tap. Activities started for a result
 * are finished and fed back with returnResult, because the results are not delivered on their own.
 * Club builds an organisation with one group and two other users through server calls.
 * composeInTeam, compose, send and tapPlus chain these steps into the path a user takes to write
 * and send a message.
 */
package se.belveza.Infoping;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.function.Predicate;

import se.belveza.Infoping.Entities.message.Question;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.MessageFeedView.MessageFeedFragment;
import se.belveza.Infoping.Views.NewMessageView.CreateMessageActivity;
import se.belveza.Infoping.Views.NewMessageView.NewMessageResponseTypeViewPagerFragment;
import se.belveza.Infoping.Views.NewMessageView.ResponseTypeViewPagerAdapter;
import stubserver.BackendServer;

import static se.belveza.Infoping.AppTest.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.belveza.Infoping.AppTest.next;
import static se.belveza.Infoping.AppTest.waitFor;

/** Helpers shared by the message-composing tests (issue 7). */
final class Compose {

    /** Calls a function of the stand-in and asserts it succeeded. */
    static JsonObject call(BackendServer server, String fn, JsonObject q) {
        // The response JSON is the assertion message, so a failing server call shows what the
        // server answered.
        JsonObject a = server.call(fn, q);
        assertEquals(a.toString(), 1, a.get("status").getAsInt());
        return a;
    }

    /** Lets animations and delayed posts of the main looper run for the given time. */
    static void idleFor(long millis) {
        // The main looper is paused under Robolectric, so posted and delayed work runs only when
        // the test advances the clock like this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The first view under root (itself included) that matches, or null. */
    static View first(View root, Predicate<View> matches) {
        // Pre-order depth-first search: root is tested before its children, so an outer match wins
        // over a nested one.
        if (matches.test(root)) return root;
        // The instanceof check sits in the loop condition, so a plain View with no children ends
        // the search at once without a cast.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = first(((ViewGroup) root).getChildAt(i), matches);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view under root whose text equals the given text, or null. */
    static View find(View root, String text) {
        // Only exact, whole-text matches count, and Button extends TextView, so buttons are found
        // by their label too.
        return first(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    static View find(Activity activity, String text) {
        // The decor view holds the whole window, including any bar above the content, so text
        // anywhere on screen is found.
        return find(activity.getWindow().getDecorView(), text);
    }

    static void click(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("no view shows " + text, view);
        // performClick returns true only when a click listener handled the click, so a view with
        // no listener fails the test here.
        assertTrue(view.performClick());
    }

    /** Waits for a row of the list that shows the text and taps it. */
    static void tapRow(RecyclerView list, String text) {
        // Rows appear only once the list's data has arrived and been bound, so the tap waits until
        // one matches.
        waitFor("a row " + text, () -> row(list, text) != null);
        // The row is looked up again rather than reused, and the whole row view is clicked rather
        // than the text inside it.
        row(list, text).performClick();
    }

    private static View row(RecyclerView list, String text) {
        // Only the children the RecyclerView currently has attached are searched, so a row
        // scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** Hands the result an activity finished with back to the activity that started it. */
    static void returnResult(Activity from, Activity child) {
        // A child that has not finished has no final result yet, so this check comes before the
        // result is read.
        assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
        // The child's own starting intent is passed back so the parent sees the request it made.
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Expands the group of a settings list and taps one of its rows. */
    static void tapChild(ExpandableListView list, int group, int child) {
        // A child of a collapsed group has no flat position in the visible list, so the group must
        // be expanded first.
        if (!list.isGroupExpanded(group)) list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // No row view is passed; the child index is given as the item id.
        list.performItemClick(null, flat, child);
    }

    /** Answers the date picker and then the time picker that a tap opened. */
    static void pickDateTime(LocalDate date, int hour, int minute) {
        // The tap that opened the picker posts its dialog, so the looper must run before the
        // latest dialog is the date picker.
        idleFor(10);
        DatePickerDialog day = (DatePickerDialog) latestDialog();
        // LocalDate months run 1 to 12 and DatePicker months run 0 to 11, so March (3) is passed
        // as 2.
        day.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date is what opens the time picker, so the clock advances again before
        // that dialog is fetched.
        idleFor(10);
        TimePickerDialog time = (TimePickerDialog) latestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        return dialog;
    }

    /**
     * Bo's organisation Club has the group Team, where Anna (this install, signed in) may send and Cid
     * receives; Bo greeted Team, so Club is where Anna lands. New numbers each time: one server serves
     * all tests of a class.
     */
    static final class Club {
        /**
         * Static and never reset, so every Club in one test class gets numbers no earlier Club
         * used on the shared server.
         */
        private static int count;
        final String anna, bo, cid, boToken;
        final int org;

        Club() {
            count++;
            // With count 2 this gives "+4670" + "2" + "000001", so the three numbers differ only
            // in their last digit.
            anna = "+4670" + count + "000001";
            bo = "+4670" + count + "000002";
            cid = "+4670" + count + "000003";
            AppTest.signIn(anna, "Anna");
            boToken = AppTest.server.register(bo, "Bo");
            AppTest.server.register(cid, "Cid");
            // The organisation must exist first: its org_key is needed by every later call.
            org = call("top_group_new_v3", q("token", boToken, "group_name", "Club")).getAsJsonObject("group").get("org_key").getAsInt();
            call("group_new_v3", q("token", boToken, "org_key", org, "group_name", "Team"));
            // anna gets sender 1 and cid gets 0, so only the signed-in install may send in Team.
            JsonArray people = people(anna, "Anna", 1);
            people.addAll(people(cid, "Cid", 0));
            setTeam(people);
            JsonArray nodes = new JsonArray();
            nodes.add("Club/Team");
            JsonArray questions = new JsonArray();
            questions.add(q("body", "Welcome to Team", "response_id", 1));
            // The greeting is posted after the members are added, so anna and cid are among its
            // receivers.
            call("msg_create_v4", q("token", boToken, "org_key", org, "node_ids", nodes, "receivers", new JsonArray(), "questions", questions));
        }

        /** Bo adds people to Team, or changes their rights there. */
        void setTeam(JsonArray people) {
            call("group_upd_users_v3", q("token", boToken, "org_key", org, "node_id", "Club/Team", "users_v3", people));
        }

        /** One receiver of a group, who may send there or not. */
        static JsonArray people(String phone, String name, int sender) {
            JsonArray people = new JsonArray();
            // is_receiver is always 1 and is_admin always 0; only the sender right varies.
            people.add(q("phone_number", phone, "user_name", name, "permissions", q("is_sender", sender, "is_receiver", 1, "is_admin", 0)));
            return people;
        }

        JsonArray feedOfTeam(String token) {
            // Only messages of node Club/Team in this organisation, as seen by the user whose
            // token is given.
            return call("msg_feed_v4", q("token", token, "org_key", org, "node_id", "Club/Team")).getAsJsonArray("messages");
        }

        JsonArray notAnswered(String token) {
            // Unanswered messages of the token's user across all groups, with no organisation or
            // node filter.
            return call("msg_feed_v4", q("token", token, "not_answered", 1)).getAsJsonArray("messages");
        }

        private static JsonObject call(String fn, JsonObject q) {
            return Compose.call(AppTest.server, fn, q);
        }
    }

    static JsonObject message(JsonArray messages, String body) {
        // Linear search by exact body; the first match wins, and null means no message has that
        // body.
        for (JsonElement m : messages) if (body.equals(m.getAsJsonObject().get("body").getAsString())) return m.getAsJsonObject();
        return null;
    }

    /** From the group list, opens the feed of Team and its new-message screen, once the response types are in. */
    static CreateMessageActivity composeInTeam(MainActivity main) {
        tapRow(main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment").getView().findViewById(R.id.list), "Team");
        // The new-message button is disabled until the feed has loaded, so the wait also covers
        // that.
        waitFor("the feed of Team", () -> feed(main) != null && feed(main).isResumed() && main.getNewMessageButton().isEnabled());
        return compose(main);
    }

    /** Taps the new-message button and waits for the response types. */
    static CreateMessageActivity compose(MainActivity main) {
        main.getNewMessageButton().performClick();
        // next hands over the activity the click started, typed as CreateMessageActivity.
        CreateMessageActivity compose = next(main, CreateMessageActivity.class);
        ViewPager pager = compose.findViewById(R.id.new_message_activity_response_type_viewpager);
        // The pager gets an adapter only once the response types have loaded; tapPlus and
        // shownType depend on it.
        waitFor("the last used response types", () -> pager.getAdapter() != null);
        return compose;
    }

    static MessageFeedFragment feed(MainActivity main) {
        return (MessageFeedFragment) main.getSupportFragmentManager().findFragmentByTag("MessageFeedFragment");
    }

    /** Sends the message, confirming the response type when asked, and hands the result to MainActivity. */
    static void send(MainActivity main, CreateMessageActivity compose, boolean confirm) {
        compose.findViewById(R.id.new_message_activity_send_button).performClick();
        // The confirmation dialog appears only for some sends, so the caller says whether to
        // expect it.
        if (confirm) latestDialog().findViewById(R.id.custom_dialog_green_button).performClick();
        // The activity finishes only after the send succeeds, so this wait covers the server round
        // trip.
        waitFor("the message to be sent", compose::isFinishing);
        returnResult(main, compose);
    }

    /** Taps the "+" of the response type the pager shows. */
    static void tapPlus(CreateMessageActivity compose) {
        // The ViewPager keeps neighbouring pages alive, so the shown page is found by matching its
        // layout id, not by taking any page fragment.
        int shown = shownType(compose).getLayout().getId();
        for (Fragment f : compose.getSupportFragmentManager().getFragments()) {
            if (f instanceof NewMessageResponseTypeViewPagerFragment
                    && ((NewMessageResponseTypeViewPagerFragment) f).messageResponseType.getLayout().getId() == shown) {
                // The plus control is found by the suffix of its resource entry name and must be
                // visible, which skips a hidden one that is still in the layout.
                assertTrue(first(f.getView(), v -> v.getId() != View.NO_ID && v.getVisibility() == View.VISIBLE
                        && v.getResources().getResourceEntryName(v.getId()).endsWith("plus_button")).performClick());
                return;
            }
        }
        // Reached only when no live page fragment holds the shown response type.
        throw new AssertionError("no page shows response type " + shown);
    }

    /** The response type the pager shows. */
    static Question shownType(CreateMessageActivity compose) {
        ViewPager pager = compose.findViewById(R.id.new_message_activity_response_type_viewpager);
        // The current pager position is mapped through the adapter to the response type on that
        // page.
        return ((ResponseTypeViewPagerAdapter) pager.getAdapter()).getMessageResponseTypeForPosition(pager.getCurrentItem());
    }
}
