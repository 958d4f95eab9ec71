package se.belveza.Infoping;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.belveza.Infoping.StatisticsTest.World;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.OtherProfileView.ProfileActivity;
import se.belveza.Infoping.Views.StatisticsView.StatisticsActivity;
import se.belveza.Infoping.Views.StatisticsView.UsersListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static se.belveza.Infoping.StatisticsTest.HIKE;
import static se.belveza.Infoping.StatisticsTest.call;
import static se.belveza.Infoping.StatisticsTest.clickRow;
import static se.belveza.Infoping.StatisticsTest.openStatistics;
import static se.belveza.Infoping.StatisticsTest.row;

public class UsersListTest extends AppTest {

    @Test
    public void answerRowsListWhoGaveThemAndTheLateOnesCanBeReminded() {
        // Only Bo (index 0) and Cia (index 1) answer below, so Dan and Eva stay among those who
        // have not answered; the trailing star is not part of the shown name, as the later check
        // on "Eva Ny" proves.
        World w = new World("Bo Berg", "Cia Ek", "Dan Dahl", "Eva Ny*");
        int key = w.send(HIKE, 3);
        w.answer(0, key, "Yes", "0", null);
        w.answer(1, key, "No", "1", null);
        StatisticsActivity statistics = openStatistics(startMain(), HIKE);
        ExpandableListView list = statistics.findViewById(R.id.statistics_activity_listview);

        // Group 0, child 1 opens the people who answered Yes: only Bo, and that list hides the
        // right toolbar button.
        clickRow(list, 0, 1);
        UsersListActivity yes = next(statistics, UsersListActivity.class);
        assertEquals(Arrays.asList("Bo Berg"), names(yes, 1));
        assertEquals("Yes", ((TextView) yes.findViewById(R.id.statistics_user_list_activity_title)).getText().toString());
        assertEquals(View.GONE, yes.findViewById(R.id.toolbar_btn_right).getVisibility());
        yes.finish();

        // Child 4 of the same group lists those who have not answered, here Dan and Eva, and
        // offers Remind.
        clickRow(list, 0, 4);
        UsersListActivity late = next(statistics, UsersListActivity.class);
        assertEquals(Arrays.asList("Dan Dahl", "Eva Ny"), names(late, 2));
        TextView remind = late.findViewById(R.id.toolbar_btn_right);
        assertEquals("Remind", remind.getText().toString());
        remind.performClick();
        // The reminder goes out only after the dialog's green button confirms it; the check reads
        // the SMS that reached Eva's phone (index 3).
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_green_button).performClick();
        waitFor("the reminder", () -> server.lastSms(w.phones.get(3)).startsWith("Reminder: " + HIKE));
        waitFor("the confirmation", () -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_content_text))
                .getText().toString().equals("The reminder has been sent."));
    }

    @Test
    public void aCommentShowsItsWriterWhoCanBeCalledOnceCallsAreAllowed() {
        World w = new World("Bo Berg", "Cia Ek");
        int key = w.send(HIKE, 3);
        // Cia's comment creates the row that clickGroup(list, 4) expands and row 0 of group 4
        // opens.
        w.answer(1, key, "No", "1", "My knee hurts");
        StatisticsActivity statistics = openStatistics(startMain(), HIKE);
        ExpandableListView list = statistics.findViewById(R.id.statistics_activity_listview);
        StatisticsTest.clickGroup(list, 4);
        // A refused look-up that gives no reason lists no one.
        server.alter("user_get", a -> {
            // Status 0 with no error text is a failure that carries no reason to show.
            a.addProperty("status", 0);
            a.remove("error");
            return a;
        });
        try {
            clickRow(list, 4, 0);
            UsersListActivity refused = next(statistics, UsersListActivity.class);
            // With no one listed nothing on screen changes, so there is no condition to poll; the
            // test waits one second of wall time and then checks that the adapter is still unset.
            long landed = System.currentTimeMillis() + 1000;
            waitFor("the reply", () -> System.currentTimeMillis() > landed);
            assertNull(((ListView) refused.findViewById(R.id.statistics_user_list_activity_listview)).getAdapter());
        } finally {
            // Restoring the identity lets the next look-up succeed; without it the row opened next
            // would list no one as well.
            server.alter("user_get", a -> a);
        }
        clickRow(list, 4, 0);
        UsersListActivity writer = next(statistics, UsersListActivity.class);
        assertEquals(Arrays.asList("Cia Ek"), names(writer, 1));

        // Without the phone permission the app asks for it and places no call.
        person(writer, 0).findViewById(R.id.list_item_user_statistic_phone_icon).performClick();
        // Robolectric records the permission request and starts it as an activity; once that
        // intent is taken none is left, so no call was placed.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(writer).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(writer).getNextStartedActivity().getAction());
        assertNull(shadowOf(writer).peekNextStartedActivity());

        // Granting on the application makes the next click pass the permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        person(writer, 0).findViewById(R.id.list_item_user_statistic_phone_icon).performClick();
        // getNextStartedActivity removes the intent it returns, so the check after the menu click
        // sees only the menu's own call.
        Intent call = shadowOf(writer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + w.phones.get(1), call.getDataString());
        person(writer, 0).findViewById(R.id.list_item_user_statistic_checkbox_dots).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Call", "User details", "Cancel"), itemsOf(menu));
        // Item 0 is Call, by the order checked just above, and it dials the same number as the
        // icon.
        shadowOf(menu).clickOnItem(0);
        assertEquals("tel:" + w.phones.get(1), shadowOf(writer).getNextStartedActivity().getDataString());
    }

    @Test
    public void longListsLoadTheirNextPageAtTheEnd() {
        // 23 people fill the first page of 20 plus three more; %02d keeps names in order, and i =
        // 22 gives "Scout 23*", shown as "Scout 23".
        String[] people = new String[23];
        for (int i = 0; i < people.length; i++) people[i] = String.format("Scout %02d*", i + 1);
        World w = new World(people);
        w.send(HIKE, 3);
        StatisticsActivity statistics = openStatistics(startMain(), HIKE);
        clickRow(statistics.findViewById(R.id.statistics_activity_listview), 0, 4);
        UsersListActivity late = next(statistics, UsersListActivity.class);
        // Exactly 20 rows at first shows that the first page stops at 20.
        assertEquals(20, names(late, 20).size());
        ListView list = late.findViewById(R.id.statistics_user_list_activity_listview);
        // Selecting row 19, the last one loaded, reaches the end of the list, which asks for the
        // rest.
        list.setSelection(19);
        waitFor("the second page", () -> list.getAdapter().getCount() == 23);
        assertEquals("Scout 23", names(late, 23).get(22));
    }

    @Test
    public void aMessageRemovedMeanwhileShowsTheServersReasonAndClosesItsStatistics() {
        World w = new World("Bo Berg", "Cia Ek");
        int key = w.send(HIKE, 3);
        StatisticsActivity statistics = openStatistics(startMain(), HIKE);
        // The message is deleted with the owner's token while the statistics screen stays open, so
        // its rows can still be clicked.
        call("msg_upd", "token", w.owner, "message_key", key, "delete", 1);

        clickRow(statistics.findViewById(R.id.statistics_activity_listview), 0, 4);
        next(statistics, UsersListActivity.class);
        // The failed late-list request shows the server's error text in a toast.
        waitFor("the server's reason", () -> "Message not found".equals(ShadowToast.getTextOfLatestToast()));
        statistics.findViewById(R.id.statistics_activity_update_button).performClick();
        waitFor("the statistics to close", statistics::isFinishing);
    }

    @Test
    public void groupInfoListsItsMembers() {
        // The members list holds a third person, Olle Owner, besides the two given here, in the
        // order asserted below.
        World w = new World("Bo Berg", "Cia Ek*");
        w.send(HIKE, 3);
        MainActivity main = startMain();
        row(main.findViewById(R.id.list), R.id.group_name, "Hikers").findViewById(R.id.info).performClick();
        UsersListActivity members = next(main, UsersListActivity.class);
        assertEquals("Members", ((TextView) members.findViewById(R.id.statistics_user_list_activity_title)).getText().toString());
        assertEquals(Arrays.asList("Bo Berg", "Cia Ek", "Olle Owner"), names(members, 3));
    }

    @Test
    public void aMembersProfileShowsWhatTheyWroteAboutThemselves() {
        World w = new World("Bo Berg", "Cia Ek");
        w.send(HIKE, 3);
        // Bo (token 0) sets his own about-text and a picture, given as base64 text.
        call("user_upd", "token", w.tokens.get(0), "free_text", "Scout leader since 2015", "image",
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        MainActivity main = startMain();
        row(main.findViewById(R.id.list), R.id.group_name, "Hikers").findViewById(R.id.info).performClick();
        UsersListActivity members = next(main, UsersListActivity.class);
        // Waits until the three members are loaded, because openProfile reads rows through the
        // adapter, which is null until then.
        names(members, 3);
        ProfileActivity profile = openProfile(members, 0);

        TextView about = profile.findViewById(R.id.profile_activity_description_input);
        waitFor("the profile", () -> about.getText().toString().equals("Scout leader since 2015"));
        assertEquals("Bo Berg", ((TextView) profile.findViewById(R.id.profile_activity_name_input)).getText().toString());
        assertEquals(w.phones.get(0), ((TextView) profile.findViewById(R.id.profile_activity_phonenumber_input)).getText().toString());
        ImageView avatar = profile.findViewById(R.id.profile_activity_avatar);
        waitFor("the avatar", () -> avatar.getDrawable() != null);

        // Cia wrote nothing and has no picture, both sent as JSON null.
        server.alter("user_get", a -> {
            // While this change is in place, every user_get answer carries both fields as JSON
            // null.
            a.getAsJsonObject("user").add("free_text", JsonNull.INSTANCE);
            a.getAsJsonObject("user").add("user_image_url", JsonNull.INSTANCE);
            return a;
        });
        try {
            ProfileActivity cia = openProfile(members, 1);
            TextView name = cia.findViewById(R.id.profile_activity_name_input);
            waitFor("Cia's profile", () -> name.getText().toString().equals("Cia Ek"));
            // A JSON null about-text must show as an empty field.
            assertEquals("", ((TextView) cia.findViewById(R.id.profile_activity_description_input)).getText().toString());
        } finally {
            server.alter("user_get", a -> a);
        }
    }

    @Test
    public void aRecycledRowTakesNoColourFromTheMemberItShowedBefore() {
        World w = new World("Bo Berg", "Cia Ek");
        w.send(HIKE, 3);
        StatisticsActivity statistics = openStatistics(startMain(), HIKE);
        // Only the first user in the feed gets a colour value; even 0 gives that row a background,
        // as the assertion below shows.
        server.alter("members_feed", a -> {
            a.getAsJsonObject("users").getAsJsonArray("user").get(0).getAsJsonObject().addProperty("color", 0);
            return a;
        });
        try {
            clickRow(statistics.findViewById(R.id.statistics_activity_listview), 0, 4);
            UsersListActivity late = next(statistics, UsersListActivity.class);
            names(late, 2);
            View first = person(late, 0);
            assertNotNull(first.findViewById(R.id.list_item_user_statistic_checkbox_background).getBackground());
            ListView list = late.findViewById(R.id.statistics_user_list_activity_listview);
            // Reusing the first row's view for the second person, who has no colour, must clear
            // the background the first person left.
            View recycled = list.getAdapter().getView(1, first, list);
            assertNull(recycled.findViewById(R.id.list_item_user_statistic_checkbox_background).getBackground());
        } finally {
            server.alter("members_feed", a -> a);
        }
    }

    /** The names a user list shows, once it shows at least the given number. */
    static List<String> names(UsersListActivity activity, int atLeast) {
        ListView list = activity.findViewById(R.id.statistics_user_list_activity_listview);
        // Waits until the adapter exists and holds at least atLeast rows, then reads every row,
        // which may be more than atLeast.
        waitFor("the people", () -> list.getAdapter() != null && list.getAdapter().getCount() >= atLeast);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) person(activity, i).findViewById(R.id.list_item_user_statistic_checkbox_name_text)).getText().toString());
        return names;
    }

    /** Opens a listed person's profile from the row's menu. */
    private static ProfileActivity openProfile(UsersListActivity members, int i) {
        // The row's dots open a menu ordered Call, User details, Cancel, so item 1 opens the
        // profile.
        person(members, i).findViewById(R.id.list_item_user_statistic_checkbox_dots).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return next(members, ProfileActivity.class);
    }

    /**
     * Builds row i afresh, with no view to reuse, so any row can be read whether or not it is on
     * screen; it fails if the adapter is not yet set.
     */
    static View person(UsersListActivity activity, int i) {
        ListView list = activity.findViewById(R.id.statistics_user_list_activity_listview);
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Collects the menu's item texts; the cast fails if the dialog is not an AlertDialog.
     */
    static List<String> itemsOf(Dialog menu) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf((AlertDialog) menu).getItems()) items.add(item.toString());
        return items;
    }
}
