/*
 * Drives the queue of unanswered messages (StackActivity) against the test backend. Messages are
 * sent to the Team group, then MainActivity, the feed's unread button or SplashActivity opens the
 * queue. Each test answers, snoozes, re-sorts or closes cards and checks the shown body and count.
 * The queue's start and result intents go through a Parcel first, so their extras arrive as they
 * would between real activities, and the result is handed back to MainActivity to check that the
 * home and feed screens follow it. Server state is read through keys("{not_answered:1}"), compared
 * with comma-joined message keys, and snoozes are checked by moving the server's clock with
 * passTime.
 */
package se.belveza.Infoping;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import se.belveza.Infoping.Entities.Group;
import se.belveza.Infoping.GCMClasses.MyGcmListenerService;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.SplashActivity;
import se.belveza.Infoping.Views.StackView.StackActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnswerQueueTest extends MessageScenario {
    /**
     * Response type given to send for the question whose answer has boxes to tick; with nothing
     * ticked, the queue refuses the answer.
     */
    private static final int CHECKBOXES = 9;
    /**
     * Captured when JUnit builds the instance for a test, which happens before that test changes
     * the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // A test that moves the default zone to pin the local time would otherwise leak that zone
        // into every later test in the same JVM.
        TimeZone.setDefault(zone);
    }

    @Test
    public void theQueueOpensAfterTheTokenCheckMovesOnWithEachAnswerAndReturnsTheCounts() {
        club();
        send("Gym closed on Monday", INFORMATION, null);
        send("New coach from May", INFORMATION, null);
        send("Bring water", INFORMATION, null);
        MainActivity main = startMain();
        View home = main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment").getView();
        // unread returns null until the Team row exists, so the condition stays false instead of
        // throwing.
        waitFor("Team's 3 unread", () -> "3".equals(unread(home)));

        // MainActivity starts the queue by itself. peek leaves the intent queued so the next line
        // can take it and later hand it back with receiveResult.
        waitFor("the queue", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent request = shadowOf(main).getNextStartedActivity();
        // The request goes through parcelled, so StackActivity reads its extras as it would after
        // a real start.
        StackActivity stack = Robolectric.buildActivity(StackActivity.class, parcelled(request)).setup().get();
        // Newest first: the last message sent is on top, and the count shows all three unanswered.
        assertCard(stack, "Bring water", "3");
        answer(stack);
        // The card changes only once the answer has gone through, hence the wait instead of an
        // immediate check.
        later("the next card", () -> card(stack).equals("New coach from May"));
        assertEquals("2", count(stack));
        answer(stack);
        later("the last card", () -> card(stack).equals("Gym closed on Monday"));
        // The close button is found by its icon-font string, not by an id.
        find(stack.getWindow().getDecorView(), stack.getString(R.string.fa_times)).performClick();

        assertTrue(stack.isFinishing());
        Intent result = parcelled(shadowOf(stack).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(stack).getResultCode());
        // groupsAnswered maps each group to the number of its messages answered in this session:
        // here only Club/Team, with 2, because the third card was left open.
        Map.Entry<Group, Integer> answered = ((HashMap<Group, Integer>) result.getSerializableExtra("groupsAnswered")).entrySet().iterator().next();
        assertEquals("Club/Team", answered.getKey().getNodeId());
        assertEquals(2, (int) answered.getValue());
        // The result is handed back so MainActivity can lower Team's unread count by the answered
        // number: 3 - 2 = 1.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        waitFor("Team's count to follow", () -> "1".equals(unread(home)));

        waitFor("the unread button", () -> home.findViewById(R.id.non_answered_wrapper).isShown());
        // The one message still unanswered can be reached again from the home screen's unread
        // button, now alone with a count of 1.
        home.findViewById(R.id.non_answered_wrapper).performClick();
        assertCard(next(main, StackActivity.class), "Gym closed on Monday", "1");
    }

    @Test
    public void theQueueOpenedFromAFeedReturnsTheAnsweredMessagesToIt() {
        club();
        send("Lunch at noon?", YES_NO, null);
        send("Dinner at six?", YES_NO, null);
        MainActivity main = home();
        RecyclerView team = openFeed(main, "Team", 2);
        // The message feed has its own unread button, separate from the home screen's.
        View unread = main.getSupportFragmentManager().findFragmentByTag("MessageFeedFragment").getView().findViewById(R.id.non_answered_wrapper);
        waitFor("the unread button", unread::isShown);
        unread.performClick();
        waitFor("the queue", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent request = shadowOf(main).getNextStartedActivity();
        StackActivity stack = Robolectric.buildActivity(StackActivity.class, parcelled(request)).setup().get();
        // Yes answers the top card, Dinner at six?, straight from its response buttons; Lunch at
        // noon? then comes up.
        find(stack.findViewById(R.id.stack_activity_top_item), "Yes").performClick();
        later("the next card", () -> card(stack).equals("Lunch at noon?"));
        find(stack.getWindow().getDecorView(), stack.getString(R.string.fa_times)).performClick();

        // The queue's own result code and parcelled result are passed on, so whatever the queue
        // reports reaches the feed.
        shadowOf(main).receiveResult(request, shadowOf(stack).getResultCode(), parcelled(shadowOf(stack).getResultIntent()));
        // Only the answered message's row flips. holder is checked for null first because the row
        // may not be bound yet.
        waitFor("the answered row", () -> holder(team, 0) != null && holder(team, 0).getMessage().isAnswered());
        assertFalse(holder(team, 1).getMessage().isAnswered());
    }

    @Test
    public void theStoredSortOrderPutsTheOldestFirstAndTheSortButtonTurnsIt() {
        club();
        send("First", INFORMATION, null);
        send("Second", INFORMATION, null);
        // Stored before MainActivity starts, so the queue opens oldest first; commit writes
        // synchronously, so the activity reads the value.
        prefs().edit().putString("stack_sort_order", "asc").commit();
        StackActivity stack = next(startMain(), StackActivity.class);
        assertCard(stack, "First", "2");

        // Tapping sort stores the opposite order at once, while the card changes only later, hence
        // the wait below.
        stack.findViewById(R.id.stack_activity_sort_button).performClick();
        assertEquals("desc", prefs().getString("stack_sort_order", null));
        waitFor("the newest first", () -> card(stack).equals("Second"));
    }

    @Test
    public void aPushWhileTheQueueIsOpenPutsTheNewMessageOnTop() {
        club();
        send("Old question", INFORMATION, null);
        StackActivity stack = next(startMain(), StackActivity.class);
        assertCard(stack, "Old question", "1");

        // The message now exists on the server, but the open queue still shows only Old question;
        // it learns of the new one through the push below.
        int key = send("Match moved to Sunday", INFORMATION, null);
        // The push data carries the fields the service reads: organisation, group node, message
        // key, sender and a push key.
        Map<String, String> data = new HashMap<>();
        data.put("org_key", "" + org);
        data.put("node_id", "Club/Team");
        data.put("message_key", "" + key);
        data.put("sender", bo);
        data.put("push_key", "push-1");
        // Robolectric creates the service, and onMessageReceived runs on the test thread as a
        // delivered push would.
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage("fcm", data));
        // The pushed message goes on top, and the count rises to 2.
        waitFor("the pushed message", () -> card(stack).equals("Match moved to Sunday"));
        assertEquals("2", count(stack));

        answer(stack);
        later("the old question again", () -> card(stack).equals("Old question"));
        answer(stack);
        later("the queue to close", stack::isFinishing);
        // An empty key list means the server holds no unanswered message for this user any more.
        assertEquals("", keys("{not_answered:1}"));
    }

    @Test
    public void nothingTickedKeepsTheCardAndSaysAnswersAreMissing() {
        club();
        int key = send("Which evenings?", CHECKBOXES, null);
        StackActivity stack = next(startMain(), StackActivity.class);
        // Answers without ticking any box.
        answer(stack);
        // The latest dialog is the warning the queue shows, built on the custom dialog layout with
        // its header.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.custom_dialog_header_text) != null);
        // The card stays, and the server still lists the message as unanswered, so nothing was
        // sent.
        assertCard(stack, "Which evenings?", "1");
        assertEquals("" + key, keys("{not_answered:1}"));
    }

    @Test
    public void theSplashWithCheckStackOpensTheQueue() {
        club();
        send("Lost keys?", INFORMATION, null);
        send("Found a scarf", INFORMATION, null);
        // check_stack makes the splash go to the queue instead of the home screen; the newer of
        // the two messages is on top.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("check_stack", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertCard(next(splash, StackActivity.class), "Found a scarf", "2");
        // The splash finishes once it has handed over to the queue.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void snoozingForTwoHoursHidesTheMessageUntilTheTimeHasCome() {
        club();
        int early = send("Early training?", INFORMATION, null);
        int late = send("Late training?", INFORMATION, null);
        StackActivity stack = next(startMain(), StackActivity.class);
        assertCard(stack, "Late training?", "2");

        // The second snooze button hides Late training? for two hours, leaving Early training?
        // with a count of 1.
        snooze(stack, R.id.custom_dialog_snooze_second_button);
        waitFor("the next card", () -> card(stack).equals("Early training?"));
        assertEquals("1", count(stack));
        assertEquals("" + early, keys("{not_answered:1}"));
        // After 119 of the server's minutes the message is still hidden; after 121 both are back,
        // newest first as late,early, so the hiding ends at the two-hour mark between the two
        // checks.
        server.passTime(119);
        assertEquals("" + early, keys("{not_answered:1}"));
        server.passTime(2);
        assertEquals(late + "," + early, keys("{not_answered:1}"));
    }

    @Test
    public void halfAnHourAndToMidnightHideForTheirTimeAndCancelKeepsTheCard() {
        // Noon where the app runs, so midnight is about 12 hours off.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(12 - LocalTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12)));
        // The offset set above makes the local time noon: with a UTC hour of 15 it is floorMod(9,
        // 24) - 12 = -3, and with 2 it is floorMod(22, 24) - 12 = +10, always within -12..+11.
        // Noon keeps the half-hour snooze and the steps below well away from midnight.
        club();
        int a = send("Soup or salad?", INFORMATION, null);
        int b = send("Tea or coffee?", INFORMATION, null);
        int c = send("Bus or train?", INFORMATION, null);
        StackActivity stack = next(startMain(), StackActivity.class);

        // The first button hides the top card, Bus or train?, for half an hour.
        snooze(stack, R.id.custom_dialog_snooze_first_button);
        waitFor("the second card", () -> card(stack).equals("Tea or coffee?"));
        // Cancel closes the snooze dialog without hiding anything, so Tea or coffee? stays with a
        // count of 2.
        snooze(stack, R.id.custom_dialog_snooze_cancel_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertCard(stack, "Tea or coffee?", "2");
        // Minutes left until local midnight, taken after the zone change; at 12:00 that is 1440 -
        // 720 = 720.
        int toMidnight = 24 * 60 - LocalTime.now().toSecondOfDay() / 60;
        // The third button hides Tea or coffee? until midnight.
        snooze(stack, R.id.custom_dialog_snooze_third_button);
        waitFor("the third card", () -> card(stack).equals("Soup or salad?"));

        // After 31 minutes c is back on top, while b is still hidden.
        server.passTime(31);
        assertEquals(c + "," + a, keys("{not_answered:1}"));
        // 31 + toMidnight - 33 = toMidnight - 2, two minutes short of midnight, so b is still
        // hidden.
        server.passTime(toMidnight - 33);
        assertEquals(c + "," + a, keys("{not_answered:1}"));
        // Four more minutes make toMidnight + 2, so b shows again; the two-minute margin on each
        // side absorbs the seconds dropped by the integer division above.
        server.passTime(4);
        assertEquals(c + "," + b + "," + a, keys("{not_answered:1}"));
    }

    @Test
    public void aPhotoAddedToASnoozedCardsCommentLeavesTheResultSendable() {
        club();
        // Creates the message directly through msg_create_v4, so the question can carry
        // allow_comment:1 and the card offers a comment with attachments.
        JsonObject q = q("{org_key:" + org + ", node_ids:['Club/Team'], receivers:[], token:'" + boToken
                + "', questions:[{body:'Picnic on Sunday?', response_id:" + YES_NO + ", allow_comment:1, attachments_v3:[]}]}");
        server.call("msg_create_v4", q);
        StackActivity stack = next(startMain(), StackActivity.class);
        // The camera permission is granted beforehand, so no permission request comes between the
        // tap and the picker.
        shadowOf(stack.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        stack.findViewById(R.id.comment_attachment_button).performClick();
        // The first item of the picker leads to a camera intent started for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(stack).getNextStartedActivityForResult().intent;
        // The camera's answer carries a 160x90 bitmap under data, the way a thumbnail capture
        // returns it.
        shadowOf(stack).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888)));
        waitFor("the photo's thumbnail", () -> ((ViewGroup) stack.findViewById(R.id.comment_attachment_layout)).getChildCount() == 1);

        // Snoozing the only card closes the queue while the comment still holds the photo.
        snooze(stack, R.id.custom_dialog_snooze_first_button);
        waitFor("the queue to close", stack::isFinishing);
        // The result is parcelled here, so an extra that cannot be written to a Parcel would fail
        // the test. The group's entry holds 1.
        Intent result = parcelled(shadowOf(stack).getResultIntent());
        assertEquals(1, (int) ((HashMap<Group, Integer>) result.getSerializableExtra("groupsAnswered")).values().iterator().next());
    }

    /** The intent as another process gets it (extras go through a Parcel between activities). */
    private static Intent parcelled(Intent intent) {
        // Writes the intent into a fresh Parcel and reads it back as a new Intent.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, and reading from there would find no data, so
        // the position is rewound first.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    private static android.content.SharedPreferences prefs() {
        // The same preferences file and mode 0 that AppTest.signIn writes the token to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
    }

    private static void snooze(StackActivity stack, int button) {
        // Opens the snooze dialog; the button is then looked up in the latest dialog, so each call
        // must follow its own opening.
        stack.findViewById(R.id.reminder_later_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private static void answer(StackActivity stack) {
        stack.findViewById(R.id.answer_button).performClick();
    }

    private static String card(StackActivity stack) {
        // The body of the card now on top.
        return ((TextView) stack.findViewById(R.id.header_message)).getText().toString();
    }

    private static String count(StackActivity stack) {
        // The number of unanswered messages, as the queue's header shows it.
        return ((TextView) stack.findViewById(R.id.stack_activity_count)).getText().toString();
    }

    private static void assertCard(StackActivity stack, String body, String count) {
        // Checks the body and the count together, since the queue updates both when the top card
        // changes.
        assertEquals(body, card(stack));
        assertEquals(count, count(stack));
    }

    /** The unread count of the Team row on the home screen. */
    private static String unread(View home) {
        View row = row(home, "Team");
        // Null while the home screen has no Team row yet, so the callers keep polling instead of
        // failing.
        return row == null ? null : ((TextView) row.findViewById(R.id.unread_amount)).getText().toString();
    }
}
