/*
 * Exercises group and organisation management end to end against a stub backend that is restarted
 * before each test. Screens are driven through Robolectric, and the backend is queried directly to
 * check what was saved. Tests build state with prepareClub or addMembers and reach a manage screen
 * through inClub, manageClub or manageTeam. back() passes each finished child's result on to its
 * parent, and MainActivity's controller is kept in the static mainc, which the static helpers
 * share. Views are found by their shown text through row and withText, and waitFor with settle
 * lets background replies and posted work land before anything is asserted.
 */
package se.belveza.Infoping;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.Entities.GroupMember;
import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Views.GroupManagement.EditGroupMemberActivity;
import se.belveza.Infoping.Views.GroupManagement.ManageGroupActivity;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.MessageFeedView.MessageFeedFragment;
import se.belveza.Infoping.Views.SelectUsers.SelectUsersActivity;
import se.belveza.Infoping.Views.WebView.WebViewActivity;
import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * row() only matches rows that are shown, so a tall screen keeps more list rows laid out and
 * reachable without scrolling.
 */
@Config(qualifiers = "w400dp-h1200dp")
public class GroupManagementTest extends AppTest {
    /**
     * perms compares phone strings exactly, so the signed-in admin's number is kept in the
     * international form the server lists.
     */
    static final String ME = "+46701000001";
    /**
     * Node ids are the slash-joined path of group names from the organisation down, as the new
     * group's feed node id checked below also shows.
     */
    static final String CLUB = "Ridklubben", TEAM = "Ridklubben/Hoppgruppen";
    /**
     * Static so that launch, back and confirmDeletion, which are static, can reach MainActivity.
     * launch replaces it in every test that opens the app, so no test reads an earlier test's
     * activity.
     */
    static ActivityController<MainActivity> mainc;
    /**
     * JUnit builds a new instance for each test, so token and org start unset in every test, and
     * prepareClub fills them once.
     */
    String token;
    int org;

    @Before
    public void freshBackend() {
        // The stub server keeps groups and users between calls, so each test gets a new one to
        // avoid seeing groups made by earlier tests.
        restartBackend();
    }

    @Test
    public void adminCreatesAGroupWhoseFeedAndManageScreenOpen() {
        MainActivity main = inClub();
        main.findViewById(R.id.btn_new_group).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_dialog_name)).setText("Dressyrgruppen");
        // Confirming the name dialog creates the group under the organisation and opens its manage
        // screen.
        dialog.findViewById(R.id.input_dialog_ok_button).performClick();

        ManageGroupActivity manage = opened(main);
        assertEquals("Dressyrgruppen", text(manage, R.id.header_name_input));
        MessageFeedFragment feed = (MessageFeedFragment) main.getSupportFragmentManager().findFragmentByTag("MessageFeedFragment");
        waitFor("the new group's feed", () -> feed.isResumed());
        assertEquals("Ridklubben/Dressyrgruppen", feed.getCurrentGroup().getNodeId());
        // Whoever creates a group becomes its admin, as the server's admin list shows.
        assertEquals(1, perms("Ridklubben/Dressyrgruppen", ME, "admin").get("is_admin").getAsInt());

        manage.findViewById(R.id.new_group_activity_next_button).performClick();
        waitFor("the save", manage::isFinishing);
        // After the save, the result goes back to MainActivity, which shows the new group's feed.
        // The back press then leaves that feed for the organisation's group list.
        back(manage, main);
        main.onBackPressed();
        waitFor("the organisation's list with the new group", () -> {
            settle();
            // The old group must still be listed beside the new one, and the header must still
            // name the organisation.
            return row(main, "Dressyrgruppen") != null && row(main, "Hoppgruppen") != null;
        });
        assertEquals(CLUB, text(main, R.id.main_activity_view_header_text));
    }

    @Test
    public void adminAddsTwoPeopleByHandAsMembers() {
        ManageGroupActivity manage = manageTeam();
        // Numbers are typed in local form with a leading 0. The checks below look them up by their
        // +46 form, so they also prove that the numbers were converted.
        addByHand(manage, "Add members", "Berit Ek", "0702000002", "Cilla Ny", "0703000003");

        waitFor("both in the members' list", () -> row(manage, "Berit Ek") != null && row(manage, "Cilla Ny") != null);
        // People added in the members' section get only the receiver right.
        JsonObject berit = perms(TEAM, "+46702000002", "member");
        assertEquals(1, berit.get("is_receiver").getAsInt());
        assertEquals(0, berit.get("is_admin").getAsInt());
        assertEquals(1, perms(TEAM, "+46703000003", "member").get("is_receiver").getAsInt());
    }

    @Test
    public void twoAdditionsAnsweredTogetherListEachPersonOnce() throws InterruptedException {
        ManageGroupActivity manage = manageTeam();
        Fragment fragment = manage.getSupportFragmentManager().findFragmentByTag("manageGroupFragment");
        // Two pickers' results, both answered before the screen takes either answer, so the reload
        // of the first is still waiting when the second starts its own.
        fragment.onActivityResult(912, Activity.RESULT_OK, picked("Berit Ek", "0702000002"));
        // The same request code is answered twice in a row, without settling in between, so the
        // two reloads overlap as the comment above describes.
        fragment.onActivityResult(912, Activity.RESULT_OK, picked("Cilla Ny", "0703000003"));
        // Real time passes so that replies from the stub server can arrive, since settle only
        // moves the main looper's simulated clock.
        Thread.sleep(1000);
        waitFor("both in the members' list", () -> {
            settle();
            return row(manage, "Berit Ek") != null && row(manage, "Cilla Ny") != null;
        });
        settle();
        // Child group 1 of the list adapter is the members' section. If any person were listed
        // twice, its child count would exceed the server's member count.
        int members = server.call("group_get_users_v3", q("token", token, "org_key", org, "node_id", TEAM, "member", 1)).getAsJsonArray("users").size();
        assertEquals(members, ((ExpandableListView) manage.findViewById(R.id.listview)).getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void adminMakesOneMemberASenderAndRemovesAnother() {
        // The members are added straight on the server. manageTeam then reuses the token, because
        // prepareClub returns early once a token is set.
        prepareClub();
        addMembers(TEAM, "Berit Ek", "+46702000002", "Cilla Ny", "+46703000003");
        ManageGroupActivity manage = manageTeam();

        EditGroupMemberActivity edit = options(manage, "Berit Ek");
        // Tapping the sender container toggles the sender right, which is then saved together with
        // the new name.
        edit.findViewById(R.id.sender_container).performClick();
        ((EditText) edit.findViewById(R.id.edit_group_member_activity_name_input)).setText("Berit Ekström");
        edit.findViewById(R.id.edit_group_member_activity_next_button).performClick();
        back(edit, manage);
        // Only after the server reports the sender right is the renamed row checked, so the
        // reloaded list is the one tested.
        waitFor("Berit to be a sender", () -> perms(TEAM, "+46702000002", "member").get("is_sender").getAsInt() == 1);
        assertTrue(row(manage, "Berit Ekström") != null);

        remove(manage, "Cilla Ny");
        waitFor("Cilla to leave the group", () -> perms(TEAM, "+46703000003", "member") == null);
        assertNull(row(manage, "Cilla Ny"));
    }

    @Test
    public void adminCannotDropTheirOwnAdminRightButCanStopSending() {
        ManageGroupActivity manage = manageTeam();
        EditGroupMemberActivity edit = options(manage, "Olle Admin");
        // Admins cannot take away their own admin right or remove themselves from their own
        // options screen.
        assertFalse(edit.findViewById(R.id.admin_checkbox).isEnabled());
        assertEquals(View.GONE, edit.findViewById(R.id.remove_user_container).getVisibility());

        // Tapping the disabled admin row must leave the admin right as it is, while the sender tap
        // below takes effect.
        edit.findViewById(R.id.admin_container).performClick();
        edit.findViewById(R.id.sender_container).performClick();
        edit.findViewById(R.id.edit_group_member_activity_next_button).performClick();
        back(edit, manage);
        waitFor("the own sender right to go", () -> perms(TEAM, ME, "admin").get("is_sender").getAsInt() == 0);
        assertEquals(1, perms(TEAM, ME, "admin").get("is_admin").getAsInt());
    }

    @Test
    public void adminRenamesAGroupAndGivesItALogoFromTheCamera() {
        prepareClub();
        // Logos are only offered to premium organisations, and granting the camera permission up
        // front means no permission prompt comes in between.
        server.setPremium(org);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ManageGroupActivity manage = manageTeam();

        ((EditText) manage.findViewById(R.id.header_name_input)).setText("Tävlingsgruppen");
        manage.findViewById(R.id.header_avatar).performClick();
        // Item 0 of the avatar's choice list is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The picture comes back as a small Bitmap in the "data" extra, the way
        // ACTION_IMAGE_CAPTURE returns a thumbnail when no output file is given.
        shadowOf(manage).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        // The fragment's group holds the read logo before the save uploads it.
        waitFor("the logo to be read", () -> manageFragmentGroup(manage).getLogoUpload() != null);

        manage.findViewById(R.id.new_group_activity_next_button).performClick();
        waitFor("the save", manage::isFinishing);
        MainActivity main = mainc.get();
        back(manage, main);
        // Renaming changes the node id, so the group is looked up under its new path. The logo
        // must point at a file that the server stored.
        JsonObject group = server.call("group_get_v3", q("token", token, "org_key", org, "node_id", "Ridklubben/Tävlingsgruppen")).getAsJsonObject("group");
        assertTrue(group.get("logo").getAsString().startsWith(server.baseUrl() + "/files/"));
        MessageFeedFragment feed = (MessageFeedFragment) main.getSupportFragmentManager().findFragmentByTag("MessageFeedFragment");
        assertEquals("Tävlingsgruppen", feed.getCurrentGroup().getName());
    }

    @Test
    public void aNameOfOnlySpacesIsRefusedAndNothingIsSaved() {
        ManageGroupActivity manage = manageTeam();
        ((EditText) manage.findViewById(R.id.header_name_input)).setText("   ");
        // A name of only spaces counts as empty and is refused with a dialog.
        manage.findViewById(R.id.new_group_activity_next_button).performClick();
        settle();

        assertEquals("Please enter a group name.", dialogText());
        assertFalse(manage.isFinishing());
        // The screen stays open and the server still has the old name, so nothing was sent.
        assertEquals("Hoppgruppen", server.call("group_get_v3", q("token", token, "org_key", org, "node_id", TEAM))
                .getAsJsonObject("group").get("name").getAsString());
    }

    @Test
    public void adminDeletesAGroupWithItsSubgroupAfterConfirmingTheCount() {
        // The %d placeholder lets the confirmation show the number of groups the deletion covers.
        server.putLanguageString("sp4_groups", "delete_group_description", "en", "Delete %d groups?");
        prepareClub();
        // A subgroup is added under the team, so deleting the team covers the team and the
        // subgroup, which the confirmation gives as 2.
        server.call("group_new_v3", q("token", token, "org_key", org, "node_id", TEAM, "group_name", "Ponnygruppen"));
        ManageGroupActivity manage = manageTeam();

        manage.findViewById(R.id.remove_group_button).performClick();
        waitFor("the confirmation", () -> "Delete 2 groups?".equals(dialogText()));
        confirmDeletion(manage);

        // No groups are left in the organisation, and the organisation itself is not counted, so
        // both the team and its subgroup went.
        assertEquals(0, server.call("groups_get_v3", q("token", token, "org_key", org)).get("groups_count").getAsInt());
        // The deletion returns MainActivity to the organisation's group list.
        waitFor("the group list without it", () -> mainc.get().getSupportFragmentManager().findFragmentByTag("GroupFeedFragment").isResumed());
        assertNull(row(mainc.get(), "Hoppgruppen"));
    }

    @Test
    public void theGroupsLeftAfterADeletionAreListedOnce() {
        prepareClub();
        // A second group is made directly under the organisation so that something is left to list
        // after the deletion.
        server.call("group_new_v3", q("token", token, "org_key", org, "node_id", CLUB, "group_name", "Dressyrgruppen"));
        ManageGroupActivity manage = manageTeam();

        manage.findViewById(R.id.remove_group_button).performClick();
        waitFor("the confirmation", () -> dialogText() != null);
        confirmDeletion(manage);
        waitFor("the group list", () -> row(mainc.get(), "Dressyrgruppen") != null);
        // Every reply to the list's requests has landed a second later.
        long landed = System.currentTimeMillis() + 1000;
        waitFor("the replies", () -> System.currentTimeMillis() > landed);
        RecyclerView list = mainc.get().getSupportFragmentManager().findFragmentByTag("GroupFeedFragment").getView().findViewById(R.id.list);
        // Exactly one entry must remain. A group shown twice by overlapping list reloads would
        // make the list longer.
        assertEquals(List.of("Dressyrgruppen"), StartTest.names(list));
    }

    @Test
    public void aLogoPickedFromTheGalleryBeforeDeletingDoesNotBreakTheResult() {
        prepareClub();
        server.setPremium(org);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ManageGroupActivity manage = manageTeam();

        manage.findViewById(R.id.header_avatar).performClick();
        // Item 1 of the avatar's choice list is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A real JPEG is registered under the picked URI, so the screen's read of the content
        // gives image bytes it can decode into a logo.
        shadowOf(manage.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(manage).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor("the logo to be read", () -> manageFragmentGroup(manage).getLogoUpload() != null);

        manage.findViewById(R.id.remove_group_button).performClick();
        waitFor("the confirmation", () -> dialogText() != null);
        confirmDeletion(manage);
        // The result, which carries a logo that was read, must still reach MainActivity and bring
        // back the group list.
        waitFor("the group list", () -> mainc.get().getSupportFragmentManager().findFragmentByTag("GroupFeedFragment").isResumed());
        assertEquals(0, server.call("groups_get_v3", q("token", token, "org_key", org)).get("groups_count").getAsInt());
    }

    @Test
    public void organisationAdminSeesAndSavesTheCompanyFields() {
        prepareClub();
        // The company fields are seeded on the server. The "Contact name" field shows
        // company_name, so the check below proves that the fields load.
        server.call("top_group_upd_v3", q("token", token, "org_key", org, "company_name", "Ridklubben Ek. För.", "city", "Ystad"));
        ManageGroupActivity manage = manageClub();

        assertEquals("Ridklubben Ek. För.", field(manage, "Contact name").getText().toString());
        assertEquals("Ystad", field(manage, "City").getText().toString());
        field(manage, "Contact name").setText("Ridklubben AB");
        field(manage, "VAT number").setText("SE556000000101");
        field(manage, "Address").setText("Stallvägen 1");
        manage.findViewById(R.id.new_group_activity_next_button).performClick();
        waitFor("the save", manage::isFinishing);
        back(manage, mainc.get());

        JsonObject saved = server.call("top_group_get_v3", q("token", token, "org_key", org)).getAsJsonObject("group");
        assertEquals("Ridklubben AB", saved.get("company_name").getAsString());
        assertEquals("SE556000000101", saved.get("vat_number").getAsString());
        assertEquals("Stallvägen 1", saved.get("address").getAsString());
        // The city was not edited, so it must be sent back unchanged along with the edited fields.
        assertEquals("Ystad", saved.get("city").getAsString());
    }

    @Test
    public void adminDeletesTheOrganisationAndIsMovedToTheirOwnAccount() {
        ManageGroupActivity manage = manageClub();
        manage.findViewById(R.id.remove_group_button).performClick();
        waitFor("the confirmation", () -> "Do you want to delete this account and all its groups?"
                .equals(dialogText()));
        // Deleting the organisation switches the app to the admin's own account.
        confirmDeletion(manage);

        waitFor("the own account", () -> {
            settle();
            return "Olle Admin".equals(text(mainc.get(), R.id.main_activity_view_header_text));
        });
        assertEquals("Olle Admin", InfoPingApplication.getCurrentTopGroup().getName());
        // Only the own account remains as a top group, both in the app and on the server.
        assertEquals(1, InfoPingApplication.getTopGroups().size());
        assertEquals(1, server.call("groups_get_v3", q("token", token, "filter", "top")).get("groups_count").getAsInt());
    }

    @Test
    public void peopleAddedInAnOrganisationsAdminsSectionBecomeAdmins() {
        ManageGroupActivity manage = manageClub();
        addByHand(manage, "Add administrators", "Dan Ro", "0704000004", "Eva Lund", "0705000005");

        // People added in an organisation's admins' section become its admins.
        waitFor("Dan to be an admin", () -> perms(CLUB, "+46704000004", "admin") != null);
        assertEquals(1, perms(CLUB, "+46705000005", "admin").get("is_admin").getAsInt());

        // An organisation lists no members' section, and removing an admin leaves it so.
        ((ExpandableListView) manage.findViewById(R.id.listview)).expandGroup(1);
        // Here section 1 is the admins' list. Its rows are only laid out once it is expanded, and
        // row() needs them shown.
        waitFor("Dan in the admins' list", () -> {
            settle();
            return row(manage, "Dan Ro") != null;
        });
        remove(manage, "Dan Ro");
        waitFor("Dan to be no admin", () -> perms(CLUB, "+46704000004", "admin") == null);
        assertNull(row(manage, "Dan Ro"));
    }

    @Test
    public void anOrganisationWithoutPremiumOffersTheUpgradePageInsteadOfALogo() {
        ManageGroupActivity manage = manageClub();
        manage.findViewById(R.id.header_avatar).performClick();
        // Without premium, tapping the avatar shows an upgrade message and starts no picker.
        assertEquals("Upgrade to premium to add a logo.", dialogText());
        assertNull(shadowOf(manage).getNextStartedActivity());

        manage.findViewById(R.id.upgrade_button).performClick();
        WebViewActivity web = next(manage, WebViewActivity.class);
        android.webkit.WebView page = web.findViewById(R.id.web_view_activity_web_view);
        // The upgrade page is opened inside the app, with the session token and the organisation
        // key in the query.
        assertEquals("https://premium-portal.example/en/premium/?s=" + token + "&displayinapp=1&o=" + org, shadowOf(page).getLastLoadedUrl());
        // A link of a scheme no installed app handles does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities makes starting an intent that no activity resolves fail, as on a device.
        // The client must still return true and not let the link load or throw.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:sales@premium-portal.example"));
    }

    // ---- helpers

    /** Olle, admin of the organisation Ridklubben with its group Hoppgruppen, on the server. */
    void prepareClub() {
        // Several helpers call this within one test, and this guard makes every call after the
        // first do nothing.
        if (token != null) return;
        token = signIn(ME, "Olle Admin");
        // The organisation's key comes from the server's reply and is used in every later call.
        org = server.call("top_group_new_v3", q("token", token, "group_name", CLUB, "email", "info@ridklubben.se"))
                .getAsJsonObject("group").get("org_key").getAsInt();
        // The team is created with the organisation's node as its parent.
        server.call("group_new_v3", q("token", token, "org_key", org, "node_id", CLUB, "group_name", "Hoppgruppen"));
    }

    /** MainActivity showing the organisation's groups. */
    MainActivity inClub() {
        prepareClub();
        MainActivity main = launch();
        switchTo(main, CLUB);
        return main;
    }

    /** A backend with no state of earlier tests. */
    static void restartBackend() {
        // The app reads its API base URLs from these static fields, so they are pointed at the new
        // server's ports.
        server.stop();
        server = BackendServer.start();
        RandomHelper.newApiBaseURL = server.apiUrl();
        RandomHelper.apiBaseURL = server.oldApiUrl();
    }

    /** MainActivity from the launcher intent, kept in mainc, once it shows the group list. */
    static MainActivity launch() {
        // setup runs the activity through create, start, resume and visible, as a tap on the
        // launcher icon would.
        mainc = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        MainActivity main = mainc.get();
        waitFor("the group list", () -> {
            settle();
            Fragment list = main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment");
            // The list only counts once a current top group is chosen, so later steps see the
            // signed-in account's groups.
            return InfoPingApplication.getCurrentTopGroup() != null && list != null && list.isResumed();
        });
        return main;
    }

    /** The organisation's manage screen, from the group list's edit button. */
    ManageGroupActivity manageClub() {
        MainActivity main = inClub();
        // The edit button is only shown once the organisation's list has loaded.
        waitFor("the edit button", () -> main.findViewById(R.id.btn_edit_group).isShown());
        main.findViewById(R.id.btn_edit_group).performClick();
        return opened(main);
    }

    /** Hoppgruppen's manage screen, from the edit button of its feed. */
    ManageGroupActivity manageTeam() {
        MainActivity main = inClub();
        waitFor("Hoppgruppen in the list", () -> row(main, "Hoppgruppen") != null);
        // Tapping the team's row opens its message feed.
        row(main, "Hoppgruppen").performClick();
        waitFor("its feed", () -> {
            settle();
            MessageFeedFragment feed = (MessageFeedFragment) main.getSupportFragmentManager().findFragmentByTag("MessageFeedFragment");
            return feed != null && feed.isResumed() && feed.getView().findViewById(R.id.btn_edit_group).isShown();
        });
        // The button is looked up inside the feed's own view, so the feed's edit button is tapped
        // and not another view with the same id.
        main.getSupportFragmentManager().findFragmentByTag("MessageFeedFragment").getView().findViewById(R.id.btn_edit_group).performClick();
        return opened(main);
    }

    ManageGroupActivity opened(MainActivity main) {
        ManageGroupActivity manage = next(main, ManageGroupActivity.class);
        waitFor("the admins", () -> {
            settle();
            // A group's manage screen lists its admin's row, and an organisation's shows the
            // "Contact name" field. Either one means the screen has loaded.
            return row(manage, "Olle Admin") != null || field(manage, "Contact name") != null;
        });
        return manage;
    }

    static Group manageFragmentGroup(ManageGroupActivity manage) {
        // Reads the manage fragment's private field "group" by reflection, because the logo that
        // was read is only visible there.
        return ReflectionHelpers.getField(manage.getSupportFragmentManager().findFragmentByTag("manageGroupFragment"), "group");
    }

    /** Taps a section's plus, declines contacts access and types the people on the manual page. */
    static void addByHand(ManageGroupActivity manage, String plus, String... nameNumber) {
        withText(manage.getWindow().getDecorView(), plus).performClick();
        SelectUsersActivity select = next(manage, SelectUsersActivity.class);
        // The contacts permission request is answered with a denial, using the request code the
        // activity asked with, which brings up the manual entry page.
        select.onRequestPermissionsResult(shadowOf(select).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_DENIED});
        // Lets the manual page build its rows container before rows are added.
        settle();
        ViewGroup rows = select.findViewById(R.id.select_recipients_manual_fragment_item_container);
        // Names and numbers come in pairs. i = 0 fills row 0 and i = 2 fills row 1, so row i / 2
        // takes the pair at i and i + 1.
        for (int i = 0; i < nameNumber.length; i += 2) {
            // Each pair first needs a new row, which the add button appends to the container.
            select.findViewById(R.id.select_recipients_manual_fragment_add_button).performClick();
            ((EditText) rows.getChildAt(i / 2).findViewById(R.id.manual_recipient_name_input)).setText(nameNumber[i]);
            ((EditText) rows.getChildAt(i / 2).findViewById(R.id.manual_recipient_phonenumber_input)).setText(nameNumber[i + 1]);
        }
        // Confirming the selection finishes the picker with the people as its result, and back()
        // hands that result to the manage screen.
        select.findViewById(R.id.select_group_members_activity_select_button).performClick();
        back(select, manage);
    }

    /** Removes the person through their options, confirming when asked. */
    static void remove(ManageGroupActivity manage, String name) {
        EditGroupMemberActivity edit = options(manage, name);
        edit.findViewById(R.id.edit_group_member_activity_remove_button).performClick();
        // The red button confirms the removal in the dialog that the remove button opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_red_button).performClick();
        back(edit, manage);
    }

    /** A picker's result with one person typed by hand. */
    static Intent picked(String name, String phone) {
        // Intent has no putExtra for a List, so the member is put into an ArrayList and passed
        // through the Serializable overload.
        return new Intent().putExtra("selectedGroupMembers", new ArrayList<>(List.of(new GroupMember(name, phone))));
    }

    static EditGroupMemberActivity options(ManageGroupActivity manage, String name) {
        // Each person's row has an options view that opens their edit screen.
        row(manage, name).findViewById(R.id.options).performClick();
        return next(manage, EditGroupMemberActivity.class);
    }

    static EditText field(Activity activity, String label) {
        View row = row(activity, label);
        // Returns null while no row with the label is shown. opened relies on this to tell the two
        // kinds of manage screen apart.
        return row == null ? null : row.findViewById(R.id.input);
    }

    void addMembers(String node, String... namePhone) {
        com.google.gson.JsonArray users = new com.google.gson.JsonArray();
        for (int i = 0; i < namePhone.length; i += 2) {
            JsonObject u = q("user_name", namePhone[i], "phone_number", namePhone[i + 1]);
            // Members added this way can only receive, matching what the manual picker gives
            // members.
            u.add("permissions", q("is_sender", 0, "is_receiver", 1, "is_admin", 0));
            users.add(u);
        }
        JsonObject q = q("token", token, "org_key", org, "node_id", node);
        q.add("users_v3", users);
        // Adds the people straight on the server, bypassing the screens. prepareClub must have run
        // first so that token and org are set.
        server.call("group_add_users_v3", q);
    }

    /** The person's rights in the group as group_get_users_v3 lists them (list "admin" or "member"), or null. */
    JsonObject perms(String node, String phone, String list) {
        // Setting the list's key to 1 asks the server for that list only, so a person who is only
        // a member is not found when "admin" is asked for.
        for (com.google.gson.JsonElement e : server.call("group_get_users_v3", q("token", token, "org_key", org, "node_id", node, list, 1))
                .getAsJsonArray("users")) {
            // Phones are compared as exact strings, so callers pass the international form the
            // server stores.
            if (e.getAsJsonObject().get("phone_number").getAsString().equals(phone)) return e.getAsJsonObject().getAsJsonObject("permissions");
        }
        return null;
    }

    /** Lets animations, layout passes and posted work run. */
    static void settle() {
        // Advances the paused main looper by one simulated second, running every task that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Confirms the deletion the manage screen asks about and hands its result to MainActivity. */
    static void confirmDeletion(ManageGroupActivity manage) {
        // The green button confirms the deletion, after which the manage screen finishes with its
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_green_button).performClick();
        waitFor("the deletion", manage::isFinishing);
        back(manage, mainc.get());
    }

    /**
     * Hands the finished child's result to the parent as the system does: through a Parcel, with
     * MainActivity paused meanwhile.
     */
    static void back(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        // Only MainActivity is paused and resumed, because only its controller is held here.
        boolean main = mainc != null && parent == mainc.get();
        // On a device onActivityResult arrives before onResume, so the parent is paused before the
        // result is delivered.
        if (main) mainc.pause();
        Intent data = shadowOf(child).getResultIntent();
        if (data != null) {
            Parcel parcel = Parcel.obtain();
            data.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // Writing and reading the intent through a Parcel rebuilds its extras as new objects.
            // The parent therefore never shares objects with the child, and every extra must
            // survive parceling.
            data = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        }
        // The child's own starting intent serves as the request to match, and the child's result
        // code is passed on as it is.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), data);
        if (main) mainc.resume();
        // Lets the parent's reaction to the result, such as reloads and posted work, run before
        // the caller goes on.
        settle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the latest custom dialog, or null. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown or the latest one has no content text, such
        // as an alert list.
        TextView content = dialog == null ? null : dialog.findViewById(R.id.custom_dialog_content_text);
        return content == null ? null : content.getText().toString();
    }

    /** The first view under root showing exactly this text. */
    static View withText(View root, String text) {
        // Only shown views match, and the text must match exactly. Children are searched depth
        // first in order, so the first match in layout order wins.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row (of a RecyclerView or a ListView) on screen that shows this text, or null. */
    static View row(Activity activity, String text) {
        return row(activity.getWindow().getDecorView(), text);
    }

    static View row(View root, String text) {
        // A direct child of a RecyclerView or a list view is treated as a row. It is returned if
        // it is shown and any view inside it has the text, and the search does not go deeper than
        // the row.
        if (root.getParent() instanceof RecyclerView || root.getParent() instanceof AbsListView) {
            return root.isShown() && withText(root, text) != null ? root : null;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = row(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the header title and the row in the dropdown that shows this text. */
    static void switchTo(MainActivity main, String organisation) {
        ((View) main.findViewById(R.id.main_activity_view_header_text).getParent()).performClick();
        // Tapping the header title's parent opens the dropdown of organisations, whose rows are
        // list rows that row() can find.
        waitFor("the dropdown row " + organisation, () -> {
            settle();
            return row(main, organisation) != null;
        });
        row(main, organisation).performClick();
        // Lets the switch to the chosen organisation and its list reload run.
        settle();
    }
}
