package se.belveza.Infoping;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.MessageFeedView.MessageFeedFragment;
import se.belveza.Infoping.Views.NewMessageView.CreateMessageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static se.belveza.Infoping.Compose.*;

public class CreateMessageTest extends AppTest {

    static final String ANNA = "+46700000001", BO = "+46700000002", CID = "+46700000003";

    /** Bo's organisation Club has the group Team, where Anna (this install) may send and Cid receives; Bo greeted Team. */
    private String club() {
        signIn(ANNA, "Anna");
        String bo = server.register(BO, "Bo");
        server.register(CID, "Cid");
        int org = call(server, "top_group_new_v3", q("token", bo, "group_name", "Club")).getAsJsonObject("group").get("org_key").getAsInt();
        call(server, "group_new_v3", q("token", bo, "org_key", org, "group_name", "Team"));
        JsonArray people = new JsonArray();
        people.add(q("phone_number", ANNA, "user_name", "Anna", "permissions", q("is_sender", 1, "is_receiver", 1, "is_admin", 0)));
        people.add(q("phone_number", CID, "user_name", "Cid", "permissions", q("is_sender", 0, "is_receiver", 1, "is_admin", 0)));
        call(server, "group_add_users_v3", q("token", bo, "org_key", org, "node_id", "Club/Team", "users_v3", people));
        JsonArray nodes = new JsonArray();
        nodes.add("Club/Team");
        JsonArray questions = new JsonArray();
        questions.add(q("body", "Welcome to Team", "response_id", 1));
        call(server, "msg_create_v4", q("token", bo, "org_key", org, "node_ids", nodes, "receivers", new JsonArray(), "questions", questions));
        return bo;
    }

    private static CreateMessageActivity composeInTeam(MainActivity main) {
        Fragment groupFeed = main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment");
        tapRow(groupFeed.getView().findViewById(R.id.list), "Team");
        waitFor("the feed of Team", () -> feed(main) != null && feed(main).isResumed() && main.getNewMessageButton().isEnabled());
        main.getNewMessageButton().performClick();
        CreateMessageActivity compose = next(main, CreateMessageActivity.class);
        waitFor("the last used response types", () -> compose.findViewById(R.id.new_message_activity_response_type_viewpager) != null
                && ((ViewPager) compose.findViewById(R.id.new_message_activity_response_type_viewpager)).getAdapter() != null);
        return compose;
    }

    private static MessageFeedFragment feed(MainActivity main) {
        return (MessageFeedFragment) main.getSupportFragmentManager().findFragmentByTag("MessageFeedFragment");
    }

    private JsonArray notAnswered(String token) {
        return call(server, "msg_feed_v4", q("token", token, "not_answered", 1)).getAsJsonArray("messages");
    }

    private static JsonObject message(JsonArray messages, String body) {
        for (JsonElement m : messages) if (body.equals(m.getAsJsonObject().get("body").getAsString())) return m.getAsJsonObject();
        return null;
    }

    /** Takes a photo with the camera (0) or picks one from the gallery (1), as the photo button offers. */
    private static void addPhoto(CreateMessageActivity compose, int source) throws IOException {
        ViewGroup photos = compose.findViewById(R.id.new_message_activity_attachments_flow_layout);
        int before = photos.getChildCount();
        click(compose, "Photo");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        ShadowActivity.IntentForResult picker = shadowOf(compose).getNextStartedActivityForResult();
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Intent data = new Intent();
        if (source == 0) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, picker.intent.getAction());
            data.putExtra("data", photo);
        } else {
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            File file = File.createTempFile("gallery", ".jpg", compose.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            data.setData(Uri.fromFile(file));
        }
        shadowOf(compose).receiveResult(picker.intent, Activity.RESULT_OK, data);
        waitFor("the photo", () -> photos.getChildCount() == before + 1);
    }

    @Test
    public void messageWithTwoPhotosAndAChosenTypeReachesTheGroupAndTheFeed() throws IOException {
        String bo = club();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = startMain();
        CreateMessageActivity compose = composeInTeam(main);

        ((EditText) compose.findViewById(R.id.new_message_activity_input_text)).setText("Training at six?");
        ((ViewPager) compose.findViewById(R.id.new_message_activity_response_type_viewpager)).setCurrentItem(1);
        addPhoto(compose, 0);
        addPhoto(compose, 1);
        TextView sms = compose.findViewById(R.id.new_message_activity_sms_amount_text);
        assertEquals("3", ((TextView) compose.findViewById(R.id.new_message_activity_recipients_amount_text)).getText().toString());
        waitFor("the SMS count", () -> "0".equals(sms.getText().toString()));
        compose.findViewById(R.id.new_message_activity_send_button).performClick();
        latestDialog().findViewById(R.id.custom_dialog_green_button).performClick();
        waitFor("the message to be sent", compose::isFinishing);
        returnResult(main, compose);

        idleFor(400);
        assertEquals(0f, main.findViewById(R.id.main_activity_message_sent_alert).getY(), 0.1f);
        waitFor("the message in the feed", () -> feed(main).getView() != null
                && find(feed(main).getView(), "Training at six?") != null);
        JsonObject got = message(notAnswered(bo), "Training at six?");
        assertEquals("buttons_horizontal", got.getAsJsonArray("questions").get(0).getAsJsonObject()
                .getAsJsonObject("layout").get("type").getAsString());
        assertEquals(2, got.getAsJsonArray("attachments").size());
        assertNotNull(message(notAnswered(server.register(CID, "Cid")), "Training at six?"));
    }
}
