/*
 * Tests the recipient picker opened from the compose screen: which pages it offers, picking
 * members, phone contacts and typed numbers in one go, and loading contacts without duplicates. A
 * stub contacts provider, registered before each test under the contacts authority, answers the
 * picker's queries. openPicker answers any permission request with a denial, so the Contacts page
 * appears only when the permission was granted beforehand. Results return to the compose screen,
 * and the message is then sent and checked on the server, including the SMS sent to recipients
 * without the app.
 */
package se.belveza.Infoping;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.NewMessageView.CreateMessageActivity;
import se.belveza.Infoping.Views.SelectUsers.SelectUsersActivity;
import se.belveza.Infoping.Views.SelectUsers.SelectUsersContactsFragment;
import se.belveza.Infoping.Views.SelectUsers.SelectUsersGroupsFragment;
import se.belveza.Infoping.Views.SelectUsers.SelectUsersManualFragment;
import se.belveza.Infoping.Views.SelectUsers.SelectUsersMembersFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static se.belveza.Infoping.Compose.*;

public class SelectRecipientsTest extends AppTest {

    /** The phone's contacts: Eva with a mobile number, Filip with a mobile and a home number. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows are contact id, phone type and number; type 2 is Phone.TYPE_MOBILE and 1 is
         * TYPE_HOME, so contact 2 has two numbers.
         */
        private static final String[][] PHONES = {{"1", "2", "+46 70-999 00 01"}, {"2", "2", "070-999 00 02"}, {"2", "1", "08-666 00 02"}};
        /**
         * Rows are contact id, given name and family name.
         */
        private static final String[][] NAMES = {{"1", "Eva", "Ek"}, {"2", "Filip", "Fors"}};

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Values are placed by position in whatever projection the caller asked for, so each
            // branch supplies exactly two columns in the order the app requests.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().equals("/contacts")) {
                for (String[] n : NAMES) cursor.addRow(new Object[] {n[0], "1"});
            } else if (uri.getPath().equals("/data/phones")) {
                // Phones are filtered on args[0] as the contact id; contact "2" yields two rows,
                // which is why the number dialog later lists two entries.
                for (String[] p : PHONES) if (p[0].equals(args[0])) cursor.addRow(new Object[] {Integer.parseInt(p[1]), p[2]});
            } else {
                // Any other path is taken as the name lookup, filtered on args[1] as the contact
                // id.
                for (String[] n : NAMES) if (n[0].equals(args[1])) cursor.addRow(new Object[] {n[1], n[2]});
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        /**
         * Read-only: every write is a no-op that changes nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void phoneContacts() {
        // Registered before each test so every picker reads this provider and not a real one.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Opens the picker from the recipient row; with contacts not granted, refuses them when asked. */
    private static SelectUsersActivity openPicker(CreateMessageActivity compose) {
        compose.findViewById(R.id.new_message_activity_recipient_container).performClick();
        SelectUsersActivity select = next(compose, SelectUsersActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(select).getLastRequestedPermission();
        // A request is answered only when one was made; with the permission already granted
        // nothing is asked and nothing is denied.
        if (asked != null) select.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        return select;
    }

    private static List<String> pages(SelectUsersActivity select) {
        ViewPager pager = select.findViewById(R.id.select_group_members_activity_viewpager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(SelectUsersActivity select, Class<T> type) {
        // Searches only the fragments currently attached to the picker's manager, so a page that
        // is not built yet fails the test with the class name.
        for (Fragment f : select.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static void addManual(SelectUsersManualFragment manual, String name, String number) {
        manual.getView().findViewById(R.id.select_recipients_manual_fragment_add_button).performClick();
        ViewGroup rows = manual.getView().findViewById(R.id.select_recipients_manual_fragment_item_container);
        // The add button appends a row, so the last child is the new row to fill in.
        View row = rows.getChildAt(rows.getChildCount() - 1);
        ((EditText) row.findViewById(R.id.manual_recipient_name_input)).setText(name);
        ((EditText) row.findViewById(R.id.manual_recipient_phonenumber_input)).setText(number);
    }

    /**
     * Lets the picker's page answers land while it is open, as a device's looper would at once. An answer
     * that Ion drops because its activity has finished closes the pooled keep-alive socket it came on,
     * which the next call (here the SMS count) may already be using, and that call never completes.
     */
    private static void select(CreateMessageActivity compose, SelectUsersActivity select) {
        waitFor("the picker's answers", () -> Ion.getDefault(select).getPendingRequestCount(select) == 0);
        // Runs only after the wait above has emptied the pending requests.
        select.findViewById(R.id.select_group_members_activity_select_button).performClick();
        returnResult(compose, select);
    }

    @Test
    public void membersContactsAndTypedNumbersPickedTogetherGetTheMessage() {
        Club club = new Club();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = startMain();
        CreateMessageActivity compose = compose(main);
        SelectUsersActivity select = openPicker(compose);
        // With the contacts permission granted and nothing chosen yet, all four pages are offered.
        assertEquals(Arrays.asList("Groups", "Members", "Contacts", "Manual"), pages(select));

        RecyclerView members = page(select, SelectUsersMembersFragment.class).getView().findViewById(R.id.list);
        tapRow(members, "Bo");
        tapRow(members, "Cid");
        select.findViewById(R.id.select_group_members_activity_next_page_button).performClick();
        // Two presses move the pager on to the Contacts page before its list is used.
        select.findViewById(R.id.select_group_members_activity_next_page_button).performClick();
        ListView contacts = page(select, SelectUsersContactsFragment.class).getView().findViewById(R.id.select_recipients_contacts_fragment_member_list);
        waitFor("the contacts", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2);
        shadowOf(contacts).clickFirstItemContainingText("Eva Ek");
        // The second contact has two numbers, so picking them opens a dialog listing both, and its
        // first item, the mobile number, is chosen.
        shadowOf(contacts).clickFirstItemContainingText("Filip Fors");
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SelectUsersManualFragment manual = page(select, SelectUsersManualFragment.class);
        addManual(manual, "Gus", "0701112233");
        // A row with a name but no number is not counted: the total of 5 is two members, two
        // contacts and one typed number.
        addManual(manual, "Hanna", "");
        select(compose, select);

        assertEquals("5", ((TextView) compose.findViewById(R.id.new_message_activity_recipients_amount_text)).getText().toString());
        TextView sms = compose.findViewById(R.id.new_message_activity_sms_amount_text);
        // The three picked from contacts and typed numbers have no app account, so each gets an
        // SMS, polled because the count arrives from the server.
        waitFor("an SMS to each of the three without the app", () -> "3".equals(sms.getText().toString()));
        ((EditText) compose.findViewById(R.id.new_message_activity_input_text)).setText("Party on Friday");
        send(main, compose, true);
        assertNotNull(message(club.notAnswered(club.boToken), "Party on Friday"));
        for (String phone : new String[] {"+46709990001", "+46709990002", "+46701112233"}) {
            // Numbers are compared in normalised +46 form, and the SMS ends with a slash line
            // holding the sender's name.
            assertEquals("Party on Friday\n/Anna", server.lastSms(phone));
        }
    }

    @Test
    public void contactsLoadedAgainWhileTheirPageIsRebuiltAreListedOnce() {
        new Club();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        CreateMessageActivity compose = compose(startMain());
        List<Runnable> loads = new ArrayList<>();
        // Queued AsyncTasks are collected instead of run, so contact loads started before and
        // after the page rebuild finish together later.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        SelectUsersActivity select = openPicker(compose);
        idleFor(500);
        Fragment contacts = page(select, SelectUsersContactsFragment.class);
        // Detaching and reattaching the contacts page rebuilds its view while the first load is
        // still pending.
        select.getSupportFragmentManager().beginTransaction().detach(contacts).commitNow();
        select.getSupportFragmentManager().beginTransaction().attach(contacts).commitNow();
        loads.forEach(Runnable::run);
        ListView list = contacts.getView().findViewById(R.id.select_recipients_contacts_fragment_member_list);
        waitFor("the contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((GroupMember) list.getAdapter().getItem(i)).getUserName());
        // Each contact appears once and in provider order, even though more than one load has
        // completed.
        assertEquals(Arrays.asList("Eva Ek", "Filip Fors"), names);
    }

    @Test
    public void pagesFollowTheContactsPermissionAndTheRecipientsAlreadyChosen() {
        new Club();
        MainActivity main = startMain();
        CreateMessageActivity compose = compose(main);
        SelectUsersActivity select = openPicker(compose);
        // Without the contacts permission the Contacts page is left out.
        assertEquals(Arrays.asList("Groups", "Members", "Manual"), pages(select));
        tapRow(page(select, SelectUsersGroupsFragment.class).getView().findViewById(R.id.list), "Team");
        returnResult(compose, select);
        // A chosen group shows as its name followed by the fa_times glyph, and tapping it removes
        // the group.
        View team = find(compose, "Team " + compose.getString(R.string.fa_times));
        assertNotNull(team);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        select = openPicker(compose);
        // With a group already chosen, only Groups and Members are offered, even though the
        // permission is now granted.
        assertEquals(Arrays.asList("Groups", "Members"), pages(select));
        select.findViewById(R.id.select_group_members_activity_cancel_button).performClick();
        returnResult(compose, select);

        team.performClick();
        select = openPicker(compose);
        assertEquals(Arrays.asList("Groups", "Members", "Contacts", "Manual"), pages(select));
        addManual(page(select, SelectUsersManualFragment.class), "Gus", "0701112233");
        select(compose, select);
        select = openPicker(compose);
        // With a typed number already chosen, only Contacts and Manual are offered.
        assertEquals(Arrays.asList("Contacts", "Manual"), pages(select));
    }
}
