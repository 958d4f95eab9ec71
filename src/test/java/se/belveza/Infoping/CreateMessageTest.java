/*
 * Drives the compose screen end to end against the test server. It covers photo attachments, the
 * chosen response type, settings saved as defaults, SMS counting and a send the server refuses. It
 * also checks that recreated date and time pickers still accept a pick. Each test that needs a
 * group first builds a Club, then opens compose through the helpers in Compose. After sending, it
 * checks what the server stored for each user and what the screen shows.
 */
package se.belveza.Infoping;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import se.belveza.Infoping.GeneralFragments.DatePickerFragment;
import se.belveza.Infoping.GeneralFragments.TimePickerFragment;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.NewMessageView.CreateMessageActivity;
import se.belveza.Infoping.Views.NewMessageView.MessageSettingsSelectionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static se.belveza.Infoping.Compose.*;

/**
 * Inherits the shared server, sign-in and wait helpers, so tests use server and waitFor without
 * setup of their own.
 */
public class CreateMessageTest extends AppTest {

    /** Takes a photo with the camera (0) or picks one from the gallery (1), as the photo button offers. */
    private static void addPhoto(CreateMessageActivity compose, int source) throws IOException {
        ViewGroup photos = compose.findViewById(R.id.new_message_activity_attachments_flow_layout);
        // The count taken before the photo lets the wait check that exactly one attachment was
        // added.
        int before = photos.getChildCount();
        click(compose, "Photo");
        // Item index 0 is the camera and 1 the gallery, in the order the photo dialog lists them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        // The picker intent is only recorded, not run, so the test checks its action and answers
        // it itself.
        ShadowActivity.IntentForResult picker = shadowOf(compose).getNextStartedActivityForResult();
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Intent data = new Intent();
        if (source == 0) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, picker.intent.getAction());
            // The camera path returns the bitmap itself under the "data" extra.
            data.putExtra("data", photo);
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            // The gallery path returns a file URI, so a real JPEG is written to the app's cache
            // directory for the app to read.
            File file = File.createTempFile("gallery", ".jpg", compose.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            data.setData(Uri.fromFile(file));
        }
        // The result goes back with the picker's own intent so the activity matches it to the
        // request it made.
        shadowOf(compose).receiveResult(picker.intent, Activity.RESULT_OK, data);
        waitFor("the photo", () -> photos.getChildCount() == before + 1);
    }

    @Test
    public void messageWithTwoPhotosAndAChosenTypeReachesTheGroupAndTheFeed() throws IOException {
        Club club = new Club();
        // Granting camera up front lets addPhoto with source 0 reach the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = startMain();
        CreateMessageActivity compose = composeInTeam(main);

        ((EditText) compose.findViewById(R.id.new_message_activity_input_text)).setText("Training at six?");
        ((ViewPager) compose.findViewById(R.id.new_message_activity_response_type_viewpager)).setCurrentItem(1);
        // Both photo paths run, so the stored message must carry 2 attachments.
        addPhoto(compose, 0);
        addPhoto(compose, 1);
        TextView sms = compose.findViewById(R.id.new_message_activity_sms_amount_text);
        assertEquals("3", ((TextView) compose.findViewById(R.id.new_message_activity_recipients_amount_text)).getText().toString());
        // No SMS delivery type is chosen here, so the count must settle at 0 before sending.
        waitFor("the SMS count", () -> "0".equals(sms.getText().toString()));
        send(main, compose, true);

        // 400 ms lets the sent banner's slide run; a Y of 0 means it rests at the top of the
        // window.
        idleFor(400);
        assertEquals(0f, main.findViewById(R.id.main_activity_message_sent_alert).getY(), 0.1f);
        waitFor("the message in the feed", () -> feed(main).getView() != null
                && find(feed(main).getView(), "Training at six?") != null);
        JsonObject got = message(club.notAnswered(club.boToken), "Training at six?");
        // Pager position 1 was chosen above, and the server must record that page's layout type.
        assertEquals("buttons_horizontal", got.getAsJsonArray("questions").get(0).getAsJsonObject()
                .getAsJsonObject("layout").get("type").getAsString());
        assertEquals(2, got.getAsJsonArray("attachments").size());
        // register is called again for the existing number to get a token for cid.
        String cid = server.register(club.cid, "Cid");
        assertNotNull(message(club.notAnswered(cid), "Training at six?"));
        assertNotNull(message(club.feedOfTeam(cid), "Training at six?"));
    }

    /** Opens a setting of the panel, picks the option showing the text and saves it. */
    private static void choose(CreateMessageActivity compose, ExpandableListView settings, int group, int child, String option) {
        // Each setting row opens its own selection screen, which the next line picks up.
        tapChild(settings, group, child);
        MessageSettingsSelectionActivity selection = next(compose, MessageSettingsSelectionActivity.class);
        // A null option saves the selection screen without picking, keeping what was chosen
        // before.
        if (option != null) shadowOf((ListView) selection.findViewById(R.id.message_settings_selection_listview)).clickFirstItemContainingText(option);
        selection.findViewById(R.id.message_settings_selection_save_button).performClick();
        // The selection screen finishes on save, and its result is passed back to compose.
        returnResult(compose, selection);
    }

    @Test
    public void settingsChosenInThePanelAreSavedAsDefaultAndReadBack() {
        Club club = new Club();
        MainActivity main = startMain();
        CreateMessageActivity compose = composeInTeam(main);
        EditText text = compose.findViewById(R.id.new_message_activity_input_text);
        text.setText("Match on Sunday");
        click(compose, "Settings");
        ExpandableListView settings = compose.findViewById(R.id.new_message_activity_settings_listview);

        // Group and child indices address rows of the settings panel; the text chooses among that
        // row's options.
        choose(compose, settings, 0, 0, "SMS to every receiver");
        waitFor("the delivery type shown", () -> find(settings, "SMS to every receiver") != null);
        choose(compose, settings, 1, 1, "After 1 day");
        // Chosen twice, the second time with no pick, so the saved value must still be the earlier
        // pick.
        choose(compose, settings, 1, 2, "After 2 hours");
        choose(compose, settings, 1, 2, null);
        choose(compose, settings, 3, 0, "Everyone");
        TextView end = compose.findViewById(R.id.new_message_activity_end_date_text);
        tapChild(settings, 1, 0);
        // The test expects a day already past to show as 365d.
        pickDateTime(LocalDate.now().minusDays(1), 18, 30);
        assertEquals("365d", end.getText().toString());
        // Three days ahead, where the clocks go forward tomorrow: the three days span 71 hours.
        LocalDate today = LocalDate.now(ZoneOffset.UTC), tomorrow = today.plusDays(1);
        TimeZone zone = TimeZone.getDefault();
        // Raw offset 0 with one hour (3,600,000 ms) of daylight time that ends at the start of
        // today and begins at the start of tomorrow, so the clocks go forward one hour tomorrow.
        TimeZone.setDefault(new SimpleTimeZone(0, "Test/Spring", tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth(), 0, 0,
                today.getMonthValue() - 1, today.getDayOfMonth(), 0, 0, 3_600_000));
        try {
            tapChild(settings, 1, 0);
            pickDateTime(today.plusDays(3), 18, 30);
        } finally {
            // Restored in finally so later tests do not run in the altered zone, even when the
            // pick fails.
            TimeZone.setDefault(zone);
        }
        // 71 hours floored to whole days would give 2d, so 3d shows the app counts calendar days.
        assertEquals("3d", end.getText().toString());
        compose.findViewById(R.id.new_message_activity_settings_save_as_standard_button).performClick();

        String token = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getString("token", "");
        // Saving is asynchronous, so the test polls the server until days reads 3.
        waitFor("the defaults saved", () -> server.call("msgsetting_get", q("token", token)).getAsJsonObject("msg_setting").get("days").getAsInt() == 3);
        JsonObject saved = server.call("msgsetting_get", q("token", token)).getAsJsonObject("msg_setting");
        assertEquals("18:30", saved.get("time").getAsString());
        // "After 1 day" is stored as 1440 and "After 2 hours" as 120.
        assertEquals(1440, saved.get("reminder_after_sent").getAsInt());
        assertEquals(120, saved.get("reminder_before_expire").getAsInt());
        assertEquals(6, saved.get("message_delivery_type_key").getAsInt());
        assertEquals(2, saved.get("permission_detail").getAsInt());

        // Every receiver (Bo and Cid) gets an SMS, of two parts once the text is long.
        TextView sms = compose.findViewById(R.id.new_message_activity_sms_amount_text);
        // With SMS to every receiver and a short text, each of the two other receivers costs one
        // SMS.
        waitFor("one SMS each", () -> "2".equals(sms.getText().toString()));
        String longText = String.join(" ", Collections.nCopies(20, "Sunday!!!"));
        text.setText(longText);
        // 20 nine-letter words and 19 spaces make 199 characters, past the 160 of one GSM SMS, so
        // two parts each and 2 × 2 = 4.
        assertEquals("4", sms.getText().toString());
        send(main, compose, true);
        // The SMS body is the text followed by a new line, a slash and the sender's name.
        assertEquals(longText + "\n/Anna", server.lastSms(club.bo));

        // The next message starts from the defaults the server keeps.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().remove("msgSettings").commit();
        // With the cached settings removed, the new compose screen must fetch the defaults from
        // the server to show 3d.
        TextView nextEnd = compose(main).findViewById(R.id.new_message_activity_end_date_text);
        waitFor("the saved end date", () -> "3d".equals(nextEnd.getText().toString()));
    }

    @Test
    public void aRefusedMessageStaysOpenAndARecentSendSkipsTheConfirmation() {
        Club club = new Club();
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putLong("lastMessageSent", System.currentTimeMillis() - 2 * 86_400_000L).commit();
        MainActivity main = startMain();
        CreateMessageActivity compose = composeInTeam(main);
        ((EditText) compose.findViewById(R.id.new_message_activity_input_text)).setText("Bring a ball");
        View send = compose.findViewById(R.id.new_message_activity_send_button);
        // The send button starts disabled and must be enabled before the click counts.
        waitFor("the send button", send::isEnabled);

        // Revoking anna's sender right on the server after compose opened makes the send fail
        // there, not in the app.
        club.setTeam(Club.people(club.anna, "Anna", 0));
        send.performClick();
        // A progress dialog, not the confirmation, shows the confirmation was skipped.
        assertTrue(latestDialog() instanceof ProgressDialog);
        // The button enabled again and the activity still open mark the refusal.
        waitFor("the refusal", send::isEnabled);
        assertFalse(compose.isFinishing());

        club.setTeam(Club.people(club.anna, "Anna", 1));
        // No confirmation is expected on this send either.
        send.performClick();
        waitFor("the message to be sent", compose::isFinishing);
        assertNotNull(message(club.notAnswered(club.boToken), "Bring a ball"));
    }

    @Test
    public void dateAndTimePickersReopenedByARotationTakeAPickWithoutCrashing() {
        // A plain Activity hosts the fragments, so only the picker fragments are under test.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        DatePickerFragment.newInstance((year, month, day) -> {}).show(host.get().getFragmentManager(), "datePicker");
        TimePickerFragment.newInstance((hour, minute) -> {}).show(host.get().getFragmentManager(), "timePicker");
        idleFor(10);
        // recreate rebuilds the activity, and its fragment manager restores both pickers by tag.
        host.recreate();
        idleFor(10);
        // Clicking positive on each restored dialog runs its pick with the restored state; the
        // test passes if nothing throws.
        for (String tag : new String[]{"datePicker", "timePicker"})
            ((AlertDialog) ((DialogFragment) host.get().getFragmentManager().findFragmentByTag(tag)).getDialog())
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
