/*
 * Drives the group message feed under Robolectric as a user would. Each test creates an
 * organisation, sends messages through the test server, opens the feed and taps the answer
 * controls. It then reads back what the server stored. Helpers at the bottom find rows by their
 * header text, flatten shown text into a |-joined string and format the stored answer values, so a
 * whole outcome compares as a single string.
 */
package se.belveza.Infoping;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import se.belveza.Infoping.Entities.message.Message;
import se.belveza.Infoping.Views.MainView.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.belveza.Infoping.MessageFeedTest.*;

/** Answering messages in a group feed, with each response type, and commenting with a photo. A tall screen shows every row. */
@Config(qualifiers = "h3000dp")
public class AnswerMessageTest extends AppTest {

    /**
     * Four messages make the group badge read 4. Opening the feed confirms the information message
     * by itself, which leaves 3. Button indices 2, 1 and 0 are stored as 2, 1 and 0, and the
     * confirmation as 0, which gives 0 1 0 2 in the order information, horizontal, yes-first,
     * vertical.
     */
    @Test
    public void answersWithButtonsAndConfirmsInformation() {
        String boss = orgWithGroup();
        int info = send(boss, "Office closed Friday", "information");
        int yesFirst = send(boss, "Who takes the late shift?", "buttons_yes_first");
        int horizontal = send(boss, "Coffee?", "buttons_horizontal");
        int vertical = send(boss, "Which room?", "buttons_vertical");
        MainActivity main = startMain();
        RecyclerView groups = main.findViewById(R.id.list);
        waitFor("the group row", () -> groups.getChildCount() > 0);
        assertEquals("4", ((TextView) groups.getChildAt(0).findViewById(R.id.unread_amount)).getText().toString());
        groups.getChildAt(0).performClick();
        RecyclerView list = feed(main).getView().findViewById(R.id.message_feed_recyclerview);
        TextView unread = list.getRootView().findViewById(R.id.non_answered_text);

        // No tap is made on the information row; the feed confirms it on opening.
        waitFor("the information confirmed", () -> answered(list, "Office closed Friday"));
        waitFor("3 unread", () -> unread.isShown() && unread.getText().toString().startsWith("3 "));
        button(row(list, "Which room?"), 2).performClick();
        button(row(list, "Coffee?"), 1).performClick();
        button(row(list, "Who takes the late shift?"), 0).performClick();
        waitFor("the answers", () -> answered(list, "Which room?") && answered(list, "Coffee?") && answered(list, "Who takes the late shift?"));

        assertEquals("0 1 0 2", mine(info) + " " + mine(horizontal) + " " + mine(yesFirst) + " " + mine(vertical));
        waitFor("no unread left", () -> !unread.isShown());
        // texts puts | around each TextView, so this matches a text that is exactly Maybe: 1 with
        // its trailing space.
        assertTrue(texts(row(list, "Which room?").findViewById(R.id.statistics_wrapper)).contains("|Maybe: 1 |"));
        // The current user's yes now appears in the yes-first list.
        assertTrue(texts(row(list, "Who takes the late shift?")).contains("Anna Berg has answered yes"));

        main.findViewById(R.id.main_activity_back_button).performClick();
        waitFor("the group list again", () -> main.findViewById(R.id.list) != null && ((RecyclerView) main.findViewById(R.id.list)).getChildCount() > 0);
        // With all four answered, the group's unread badge is hidden.
        assertFalse(((RecyclerView) main.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.unread_amount).isShown());
    }

    /**
     * Ticking checkboxes 0 and 2 stores 0,2. The fourth star, response_icon_3, stores 4, and the
     * second face, response_icon_1, stores 2. Star and face values therefore run one above their
     * icon index.
     */
    @Test
    public void answersWithCheckboxesStarsAndMood() {
        String boss = orgWithGroup();
        int boxes = send(boss, "When can you come?", "checkboxes");
        int stars = send(boss, "Rate the party", "stars");
        int mood = send(boss, "How do you feel?", "mood");
        RecyclerView list = openGroupFeed();

        box(row(list, "When can you come?"), 0).performClick();
        box(row(list, "When can you come?"), 2).performClick();
        row(list, "When can you come?").findViewById(R.id.answer_button).performClick();
        row(list, "Rate the party").findViewById(R.id.response_icon_3).performClick();
        row(list, "Rate the party").findViewById(R.id.answer_button).performClick();
        row(list, "How do you feel?").findViewById(R.id.response_icon_1).performClick();
        row(list, "How do you feel?").findViewById(R.id.answer_button).performClick();
        waitFor("the answers", () -> answered(list, "When can you come?") && answered(list, "Rate the party") && answered(list, "How do you feel?"));

        assertEquals("0,2 4 2", mine(boxes) + " " + mine(stars) + " " + mine(mood));
        // The checkbox statistics count the one answer just given.
        assertTrue(texts(row(list, "When can you come?")).contains("Evening: 1"));
    }

    /**
     * The feed answer is rewritten on its way to the app: the yes-first question gets an empty
     * answered_first list, and the first mood answer gets a min_value of 0. Both rows must still
     * appear, and the tapped face must show the asserted drawable.
     */
    @Test
    public void aMoodScaleFromZeroAndAnEmptyYesFirstListShowAsSent() {
        String boss = orgWithGroup();
        send(boss, "Who comes first?", "buttons_yes_first");
        send(boss, "How do you feel?", "mood");
        server.alter("msg_feed_v4", a -> {
            // Answers that have no messages array pass through unchanged.
            for (JsonElement e : a.has("messages") ? a.getAsJsonArray("messages") : new JsonArray()) {
                JsonObject m = e.getAsJsonObject(), question = m.getAsJsonArray("questions").get(0).getAsJsonObject();
                if (m.get("body").getAsString().startsWith("Who")) question.add("answered_first", new JsonArray());
                if (m.get("body").getAsString().startsWith("How")) // a scale of faces from 0
                    question.getAsJsonObject("response").getAsJsonArray("selectable_answers").get(0).getAsJsonObject().addProperty("min_value", 0);
            }
            return a;
        });
        try {
            RecyclerView list = openGroupFeed();
            // Both rows must be laid out despite the rewritten fields.
            waitForRows(list, "How do you feel?", "Who comes first?");
            row(list, "How do you feel?").findViewById(R.id.response_icon_1).performClick();
            ImageView face = row(list, "How do you feel?").findViewById(R.id.response_icon_1);
            assertEquals(R.drawable.smiley2_trans, shadowOf(face.getDrawable()).getCreatedFromResId());
        } finally {
            // The identity alteration ends the rewrite even when an assertion fails.
            server.alter("msg_feed_v4", a -> a);
        }
    }

    /**
     * The picker's value of 7 shows in the row before it is sent. Dates store one value per day:
     * icons 0 and 2 on the first two days, and -1 for the untouched third day, giving 0,2,-1.
     * Dragging the NPS slider to its end stores 10.
     */
    @Test
    public void answersWithANumberDatesAndTheNpsSlider() {
        String boss = orgWithGroup();
        int number = send(boss, "How many tickets?", "numbers");
        int dates = send(boss, "Which evenings suit you?", "dates");
        int nps = send(boss, "Would you recommend us?", "nps");
        RecyclerView list = openGroupFeed();

        row(list, "How many tickets?").findViewById(R.id.number_wrapper).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.custom_dialog_numberpicker_picker)).setValue(7);
        picker.findViewById(R.id.custom_dialog_numberpicker_button).performClick();
        assertEquals("7", ((TextView) row(list, "How many tickets?").findViewById(R.id.number_answer)).getText().toString());
        row(list, "How many tickets?").findViewById(R.id.answer_button).performClick();

        ViewGroup days = row(list, "Which evenings suit you?").findViewById(R.id.response_container);
        days.getChildAt(0).findViewById(R.id.response_icon_0).performClick();
        days.getChildAt(1).findViewById(R.id.response_icon_2).performClick();
        row(list, "Which evenings suit you?").findViewById(R.id.answer_button).performClick();

        slideToTheEnd(row(list, "Would you recommend us?").findViewById(R.id.slider));
        row(list, "Would you recommend us?").findViewById(R.id.answer_button).performClick();
        waitFor("the answers", () -> answered(list, "How many tickets?") && answered(list, "Which evenings suit you?") && answered(list, "Would you recommend us?"));

        assertEquals("7 0,2,-1 10", mine(number) + " " + mine(dates) + " " + mine(nps));
    }

    /**
     * Ten questions, one per response type, go out in one message. The row found by the first body
     * holds all ten parts in order. A single answer button sends everything. The stored values
     * join with / in question order. Dates read 0,-1,1 because the middle day is left untouched,
     * and information reads 0 without any tap.
     */
    @Test
    public void answersAMessageWithAQuestionOfEachTypeAtOnce() {
        String boss = orgWithGroup();
        String[] types = {"buttons_horizontal", "buttons_vertical", "buttons_yes_first", "checkboxes", "stars", "mood", "numbers", "dates", "nps", "information"};
        JsonArray questions = new JsonArray(), nodes = new JsonArray();
        for (String type : types) questions.add(q("body", "About " + type, "response_id", layoutId(boss, type)));
        nodes.add("Acme/Sales");
        int key = server.call("msg_create_v4", q("token", boss, "org_key", orgKey, "node_ids", nodes, "receivers", new JsonArray(), "questions", questions))
                .getAsJsonObject("message").get("message_key").getAsInt();
        RecyclerView list = openGroupFeed();

        ViewGroup parts = row(list, "About buttons_horizontal").findViewById(R.id.responses_container);
        assertEquals(types.length, parts.getChildCount());
        // The fifth part, at index 4, shows 5/10 just before its body.
        assertTrue(texts(parts.getChildAt(4)).contains("5/10|About stars|"));
        button(parts.getChildAt(0), 1).performClick();
        button(parts.getChildAt(1), 2).performClick();
        button(parts.getChildAt(2), 0).performClick();
        box(parts.getChildAt(3), 0).performClick();
        box(parts.getChildAt(3), 2).performClick();
        parts.getChildAt(4).findViewById(R.id.response_icon_3).performClick();
        parts.getChildAt(5).findViewById(R.id.response_icon_1).performClick();
        parts.getChildAt(6).findViewById(R.id.number_wrapper).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.custom_dialog_numberpicker_picker)).setValue(6);
        picker.findViewById(R.id.custom_dialog_numberpicker_button).performClick();
        ViewGroup days = parts.getChildAt(7).findViewById(R.id.response_container);
        days.getChildAt(0).findViewById(R.id.response_icon_0).performClick();
        days.getChildAt(2).findViewById(R.id.response_icon_1).performClick();
        slideToTheEnd(parts.getChildAt(8).findViewById(R.id.slider));
        // Tapping the parts alone sends nothing; only the answer button sends.
        assertFalse(answered(list, "About buttons_horizontal"));
        row(list, "About buttons_horizontal").findViewById(R.id.answer_button).performClick();
        waitFor("the answers", () -> answered(list, "About buttons_horizontal"));

        assertEquals("1 / 2 / 0 / 0,2 / 4 / 2 / 6 / 0,-1,1 / 10 / 0", mine(key));
    }

    /**
     * A comment is typed and a photo attached from the camera (dialog item 0) on one row and from
     * the gallery (item 1) on another. Each stored comment must lose its trailing space and carry
     * one uploaded file whose URL ends in .jpeg, even for the gallery's .jpg. Each answered row
     * then shows a photo pager with one page.
     */
    @Test
    public void commentsWithAPhotoFromTheCameraAndFromTheGallery() throws Exception {
        String boss = orgWithGroup();
        int course = send(boss, "Rate the course", "stars", "allow_comment", 1);
        int hours = send(boss, "How many hours?", "numbers", "allow_comment", 1);
        RecyclerView list = openGroupFeed();
        MainActivity main = (MainActivity) list.getContext();
        // Granting both permissions up front keeps the permission request out of this test;
        // theCameraWaitsForItsPermissionAndARemovedPhotoIsNotSent covers that step.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);

        View rate = row(list, "Rate the course");
        ((EditText) rate.findViewById(R.id.comment_input)).setText("Great teacher ");
        rate.findViewById(R.id.comment_attachment_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera's result is handed back with a 1600 by 900 bitmap under the data extra.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888)));
        waitFor("the photo's thumbnail", () -> ((ViewGroup) row(list, "Rate the course").findViewById(R.id.comment_attachment_layout)).getChildCount() == 1);
        row(list, "Rate the course").findViewById(R.id.response_icon_4).performClick();
        row(list, "Rate the course").findViewById(R.id.answer_button).performClick();

        File picked = File.createTempFile("gallery", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        View count = row(list, "How many hours?");
        ((EditText) count.findViewById(R.id.comment_input)).setText("Roughly");
        count.findViewById(R.id.comment_attachment_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("the photo's thumbnail", () -> ((ViewGroup) row(list, "How many hours?").findViewById(R.id.comment_attachment_layout)).getChildCount() == 1);
        row(list, "How many hours?").findViewById(R.id.number_wrapper).performClick();
        // Confirming the picker without changing it sends its starting value.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_numberpicker_button).performClick();
        row(list, "How many hours?").findViewById(R.id.answer_button).performClick();
        waitFor("the answers", () -> answered(list, "Rate the course") && answered(list, "How many hours?"));

        for (int key : new int[] {course, hours}) {
            JsonObject comment = server.call("msg_feed_v4", q("token", myToken(), "message_key", key)).getAsJsonObject("message")
                    .getAsJsonArray("questions").get(0).getAsJsonObject().getAsJsonObject("my_answer").getAsJsonObject("comment");
            assertEquals(key == course ? "Great teacher" : "Roughly", comment.get("body").getAsString());
            String url = comment.getAsJsonArray("attachments").get(0).getAsJsonObject().get("url").getAsString();
            // Both uploads must be served under the test server's files path.
            assertTrue(url, url.startsWith(server.baseUrl() + "/files/") && url.endsWith(".jpeg"));
            View answeredRow = row(list, key == course ? "Rate the course" : "How many hours?");
            ViewPager photos = answeredRow.findViewById(R.id.comment_attachments_view_pager);
            assertTrue(photos.isShown() && photos.getAdapter().getCount() == 1);
        }
    }

    /**
     * Three refusals come first: no checkbox ticked, no number picked, and three colours ticked
     * where max_answers allows two. Each shows the missing-answers dialog and stores nothing, so
     * mine gives three empty strings. Mending them stores 1, the picker's starting value 1, and
     * 0,1 once the third colour is unticked.
     */
    @Test
    public void missingOrTooManyAnswersAreRefusedUntilMended() {
        String boss = orgWithGroup();
        int boxes = send(boss, "When can you come?", "checkboxes");
        int number = send(boss, "How many tickets?", "numbers");
        JsonArray colours = new JsonArray();
        for (String colour : new String[] {"Red", "Green", "Blue"}) colours.add(colour);
        int pickTwo = server.call("response_new", q("token", boss, "name", "Pick two", "type", "string", "lang", "en", "max_answers", 2,
                "strings", q("item", colours))).get("id").getAsInt();
        JsonArray questions = new JsonArray(), nodes = new JsonArray();
        questions.add(q("body", "Choose two colours", "response_id", pickTwo));
        nodes.add("Acme/Sales");
        int two = server.call("msg_create_v4", q("token", boss, "org_key", orgKey, "node_ids", nodes, "receivers", new JsonArray(), "questions", questions))
                .getAsJsonObject("message").get("message_key").getAsInt();
        RecyclerView list = openGroupFeed();

        // Nothing ticked: the app refuses at once. No number picked: the server refuses.
        row(list, "When can you come?").findViewById(R.id.answer_button).performClick();
        assertMissingAnswersDialog(1);
        row(list, "How many tickets?").findViewById(R.id.answer_button).performClick();
        assertMissingAnswersDialog(2);
        View colourRow = row(list, "Choose two colours");
        // Ticking all three goes one over the max_answers of 2.
        for (int i = 0; i < 3; i++) box(colourRow, i).performClick();
        colourRow.findViewById(R.id.answer_button).performClick();
        assertMissingAnswersDialog(3);
        assertEquals(List.of("", "", ""), List.of(mine(boxes), mine(number), mine(two)));

        box(row(list, "When can you come?"), 1).performClick();
        row(list, "When can you come?").findViewById(R.id.answer_button).performClick();
        row(list, "How many tickets?").findViewById(R.id.number_wrapper).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_numberpicker_button).performClick();
        row(list, "How many tickets?").findViewById(R.id.answer_button).performClick();
        // Tapping box 2 again unticks it, which leaves options 0 and 1.
        box(row(list, "Choose two colours"), 2).performClick();
        row(list, "Choose two colours").findViewById(R.id.answer_button).performClick();
        waitFor("the answers", () -> answered(list, "When can you come?") && answered(list, "How many tickets?") && answered(list, "Choose two colours"));
        assertEquals(List.of("1", "1", "0,1"), List.of(mine(boxes), mine(number), mine(two)));
    }

    /**
     * Two more receivers answer through the server before the app opens: one says No (value 1) and
     * the other Yes (value 0). Only the yes appears, numbered against first_count 2, and a message
     * with no yes answers hides its list. The current user's yes then takes place 2 of 2 and is
     * stored as 0.
     */
    @Test
    public void yesFirstListsTheFirstYesAnswersUpToTheCountTheMessageSets() {
        String boss = orgWithGroup();
        String carlPhone = newPhone(), doraPhone = newPhone();
        String carl = server.register(carlPhone, "Carl Ek"), dora = server.register(doraPhone, "Dora Lind");
        JsonArray users = new JsonArray();
        for (String phone : new String[] {carlPhone, doraPhone}) users.add(q("phone_number", phone, "permissions", q("is_receiver", 1)));
        server.call("group_add_users_v3", q("token", boss, "org_key", orgKey, "node_id", "Acme/Sales", "users_v3", users));
        int key = send(boss, "Who can drive on Sunday?", "buttons_yes_first", "first_count", 2);
        send(boss, "Who brings cake?", "buttons_yes_first", "first_count", 2);
        for (String[] answer : new String[][] {{carl, "No", "1"}, {dora, "Yes", "0"}}) {
            JsonArray selected = new JsonArray(), answers = new JsonArray();
            selected.add(q("text", answer[1], "value", answer[2]));
            answers.add(q("id", 1, "selected_answers", selected));
            server.call("msg_upd_v4", q("token", answer[0], "message_key", key, "answers", answers));
        }
        RecyclerView list = openGroupFeed();

        assertTrue(texts(row(list, "Who can drive on Sunday?")).contains("|Dora Lind has answered yes (1/2)|"));
        // The receiver who answered No is left out of the yes-first list.
        assertFalse(texts(row(list, "Who can drive on Sunday?")).contains("Carl"));
        assertFalse(row(list, "Who brings cake?").findViewById(R.id.yes_first_container).isShown());
        button(row(list, "Who can drive on Sunday?"), 0).performClick();
        waitFor("the answer", () -> answered(list, "Who can drive on Sunday?"));
        assertTrue(texts(row(list, "Who can drive on Sunday?")).contains("|Dora Lind has answered yes (1/2)|Anna Berg has answered yes (2/2)|"));
        assertEquals("0", mine(key));
    }

    /**
     * In round one the camera permission is denied and no camera starts. In round two it is
     * granted, and the capture intent becomes the next started activity. A photo removed with its
     * close button is not sent: the answer stores the third star as 3 and carries no comment.
     */
    @Test
    public void theCameraWaitsForItsPermissionAndARemovedPhotoIsNotSent() {
        String boss = orgWithGroup();
        int key = send(boss, "Rate the course", "stars", "allow_comment", 1);
        RecyclerView list = openGroupFeed();
        MainActivity main = (MainActivity) list.getContext();

        for (int result : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            row(list, "Rate the course").findViewById(R.id.comment_attachment_button).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // Each tap on the camera item must first ask for CAMERA.
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
            while (shadowOf(main).getNextStartedActivityForResult() != null) ; // the system's permission screen, the answer queue
            // The grant is recorded before the result is delivered, as the system would have it.
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
            // A denial starts nothing, so the queue drained above stays empty.
            if (result == PackageManager.PERMISSION_DENIED) assertNull(shadowOf(main).getNextStartedActivityForResult());
        }
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888)));
        waitFor("the photo's thumbnail", () -> ((ViewGroup) row(list, "Rate the course").findViewById(R.id.comment_attachment_layout)).getChildCount() == 1);
        ViewGroup thumbnails = row(list, "Rate the course").findViewById(R.id.comment_attachment_layout);
        thumbnails.getChildAt(0).findViewById(R.id.image_with_close_button_close_button).performClick();
        // Removing the only thumbnail hides the thumbnail row.
        assertFalse(thumbnails.isShown());
        row(list, "Rate the course").findViewById(R.id.response_icon_2).performClick();
        row(list, "Rate the course").findViewById(R.id.answer_button).performClick();
        waitFor("the answer", () -> answered(list, "Rate the course"));

        JsonObject answer = server.call("msg_feed_v4", q("token", myToken(), "message_key", key)).getAsJsonObject("message")
                .getAsJsonArray("questions").get(0).getAsJsonObject().getAsJsonObject("my_answer");
        assertEquals("3", answer.getAsJsonArray("selected_answers").get(0).getAsJsonObject().get("value").getAsString());
        assertFalse(answer.has("comment"));
    }

    // ---- helpers

    /** Drags the slider's thumb from the start to the end, as a finger would. */
    static void slideToTheEnd(View slider) {
        // getWidth below must return the laid-out width; with a width of 0, the middle would be 0
        // and the end -1.
        idle();
        long t = SystemClock.uptimeMillis();
        // The thumb goes down at x 1, moves to the middle and then to width - 1, and lifts there.
        // y stays at 5, and the events are 50 ms apart.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, slider.getWidth() - 1, 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, slider.getWidth() - 1, 5, 0));
    }

    /**
     * Takes child i of the row's response container, counting options from 0, and returns its
     * checkbox icon.
     */
    static View box(View row, int i) {
        return ((ViewGroup) row.findViewById(R.id.response_container)).getChildAt(i).findViewById(R.id.checkbox_icon);
    }

    /** The n-th dialog of the test is the one telling that answers are missing. */
    static void assertMissingAnswersDialog(int n) {
        // n counts every dialog shown so far in the test, number pickers included, so calls must
        // follow the test's dialog order.
        waitFor("dialog " + n, () -> ShadowDialog.getShownDialogs().size() == n);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Dates", ((TextView) dialog.findViewById(R.id.custom_dialog_header_text)).getText().toString());
        dialog.findViewById(R.id.custom_dialog_button).performClick();
    }

    /** All text shown in a view and its children. */
    static String texts(View view) {
        // A TextView counts even when it is hidden; only hidden ViewGroups are skipped, and other
        // views add nothing. A group holding the texts A and B gives A|B|.
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
        return s.toString();
    }

    static View row(RecyclerView list, String body) {
        // rowOrNull sees only rows the RecyclerView has laid out, which is why the class asks for
        // a tall screen.
        waitFor("the row " + body, () -> rowOrNull(list, body) != null);
        return rowOrNull(list, body);
    }

    static View rowOrNull(RecyclerView list, String body) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.header_message);
            // The body must match the header text exactly.
            if (text != null && text.getText().toString().equals(body)) return list.getChildAt(i);
        }
        return null;
    }

    static boolean answered(RecyclerView list, String body) {
        // The first message with that body decides; a body not in the adapter counts as
        // unanswered.
        for (Message m : adapter(list).getMessages()) if (m.getBody().equals(body)) return m.isAnswered();
        return false;
    }

    /** The values of my stored answers to the questions of the message, as the server keeps them. */
    static String mine(int key) {
        // A question without my_answer adds an empty value. One unanswered question therefore
        // gives an empty string, while two answered questions read like 0,2 / 4.
        List<String> answers = new ArrayList<>();
        for (JsonElement question : server.call("msg_feed_v4", q("token", myToken(), "message_key", key)).getAsJsonObject("message").getAsJsonArray("questions")) {
            List<String> values = new ArrayList<>();
            if (question.getAsJsonObject().has("my_answer"))
                for (JsonElement e : question.getAsJsonObject().getAsJsonObject("my_answer").getAsJsonArray("selected_answers"))
                    values.add(e.getAsJsonObject().get("value").getAsString());
            answers.add(String.join(",", values));
        }
        return String.join(" / ", answers);
    }
}
