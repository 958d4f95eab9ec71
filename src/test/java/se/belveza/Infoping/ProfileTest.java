/*
 * Tests of the user's own profile, the language choice, web-login confirmation and the help and
 * about pages, all reached through MainActivity's side menu. They fill in fields and fake camera
 * and gallery results through Robolectric shadows. They save with saveMyAccountButton, then check
 * the server's user record through user_get, the stored preferences and the relabelled screens.
 * The helpers find fragments by tag, and openProfile waits until the profile shows the expected
 * name before returning its view. restoreLanguage resets the language and default Locale after
 * each test so later tests start in English.
 */
package se.belveza.Infoping;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.Views.MainView.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The own profile, the language, the web login and the help pages, all reached from MainActivity's side menu. */
public class ProfileTest extends AppTest {

    /**
     * Captured when the instance is created, before a test changes the default, so restoreLanguage
     * can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLanguage() {
        LanguageStringSQLManager.setLanguage(null);
        Locale.setDefault(locale);
    }

    @Test
    public void profileSavesNameTextAndCameraPictureAndShowsThemAgain() {
        String token = signIn("+46701110001", "Eva Lind");
        MainActivity main = startMain();
        // Only the first profile load sees user_image_url as JSON null; the finally block restores
        // the normal answer right after.
        server.alter("user_get", a -> { a.getAsJsonObject("user").add("user_image_url", JsonNull.INSTANCE); return a; });
        View profile;
        try {
            profile = openProfile(main, "Eva Lind"); // no picture yet, sent as JSON null
        } finally {
            server.alter("user_get", a -> a);
        }
        assertEquals("+46701110001", text(profile, R.id.my_account_fragment_phonenumber_input));
        assertEquals("", text(profile, R.id.my_account_fragment_description_input));

        ((EditText) profile.findViewById(R.id.my_account_fragment_name_input)).setText("Eva Lindqvist");
        ((EditText) profile.findViewById(R.id.my_account_fragment_description_input)).setText("Sings alto in the choir");
        // Granted before the tap; the test then expects the camera intent to start directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.my_account_fragment_avatar).performClick();
        // Item 0 of the picture dialog starts the camera, as the IMAGE_CAPTURE check shows; item 1
        // opens the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        // A 64 by 48 blue bitmap comes back in the "data" extra, the form a camera result takes
        // when no output file was requested.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ImageView avatar = profile.findViewById(R.id.my_account_fragment_avatar);
        waitFor("the picked picture", () -> avatar.getDrawable() != null);

        // A successful save goes back to the group list and hides the save button.
        main.saveMyAccountButton.performClick();
        waitFor("the group list after saving", () -> resumed(main, "GroupFeedFragment"));
        assertEquals(View.GONE, main.saveMyAccountButton.getVisibility());

        JsonObject user = user(token, "+46701110001");
        assertEquals("Eva Lindqvist", user.get("user_name").getAsString());
        assertEquals("Sings alto in the choir", user.get("free_text").getAsString());
        // The uploaded picture is stored under the server's /files/ path.
        assertTrue(user.get("user_image_url").getAsString().startsWith(server.baseUrl() + "/files/"));

        View again = openProfile(main, "Eva Lindqvist");
        assertEquals("Sings alto in the choir", text(again, R.id.my_account_fragment_description_input));
        ImageView shown = again.findViewById(R.id.my_account_fragment_avatar);
        // Reopening the profile must load the picture from the server URL, not from the earlier
        // pick.
        waitFor("the saved picture from the server", () -> shown.getDrawable() != null);
    }

    @Test
    public void aCancelledCameraChangesNothingAndAGalleryPictureIsSaved() {
        String token = signIn("+46701110005", "Nils Åkesson");
        MainActivity main = startMain();
        View profile = openProfile(main, "Nils Åkesson");
        ImageView avatar = profile.findViewById(R.id.my_account_fragment_avatar);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);

        avatar.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A cancelled result carries no data. Idling the main looper runs any posted work before
        // checking the avatar is still empty.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(avatar.getDrawable());

        avatar.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // An 80 by 80 red JPEG at quality 90 is registered as the stream behind a media content
        // URI, so the app reads the picked picture through the content resolver.
        Bitmap picture = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor("the picked picture", () -> avatar.getDrawable() != null);

        main.saveMyAccountButton.performClick();
        waitFor("the group list after saving", () -> resumed(main, "GroupFeedFragment"));
        assertTrue(user(token, "+46701110005").has("user_image_url"));
    }

    @Test
    public void aSaveThatCannotReachTheServerOrIsRefusedKeepsTheOldLanguage() {
        signIn("+46701110006", "Ida Ström");
        MainActivity main = startMain();
        View profile = openProfile(main, "Ida Ström");
        profile.findViewById(R.id.my_account_fragment_language_text).performClick();
        // Item 2 of the language list is Deutsch, as the labels test checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        // Points the API at port 1 on the loopback address so the save fails with a network error.
        RandomHelper.newApiBaseURL = "http://127.0.0.1:1/REST2/ask/Q/json/?function=";
        main.saveMyAccountButton.performClick();
        waitFor("the network error", () -> "Network error. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(resumed(main, "MyProfileFragment"));
        // The default "en" also matches a missing key, so this checks only that nothing else was
        // stored.
        assertEquals("en", RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getString("selectedLanguage", "en"));

        RandomHelper.newApiBaseURL = server.apiUrl();
        // user_upd now answers with status 0 and an error text, which the app must show as a toast
        // while staying on the profile.
        server.alter("user_upd", a -> q("status", 0, "error", "The name is too long"));
        try {
            main.saveMyAccountButton.performClick();
            waitFor("the refusal", () -> "The name is too long".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.alter("user_upd", a -> a);
        }
        assertTrue(resumed(main, "MyProfileFragment"));
        assertEquals("en", RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getString("selectedLanguage", "en"));

        main.saveMyAccountButton.performClick();
        waitFor("the group list after saving", () -> resumed(main, "GroupFeedFragment"));
        // Only the third save, which succeeds, stores "de".
        assertEquals("de", RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getString("selectedLanguage", "en"));
    }

    @Test
    public void choosingAnotherLanguageStoresItAndRelabelsTheScreens() {
        // Swedish strings exist only for these four keys, so any other key shows as its key after
        // the switch.
        server.putLanguageString("v3_menu", "lbl_myaccount", "sv", "Mitt konto");
        server.putLanguageString("v3_menu", "lbl_messages", "sv", "Meddelanden");
        server.putLanguageString("menu", "help", "sv", "Hjälp");
        server.putLanguageString("v3_popup", "txt_account_saved", "sv", "Ditt konto är sparat.");
        signIn("+46701110002", "Olle Berg");
        MainActivity main = startMain();
        TextView help = main.findViewById(R.id.sidemenu_help_text);
        assertEquals("Help", help.getText().toString());
        View profile = openProfile(main, "Olle Berg");
        TextView language = profile.findViewById(R.id.my_account_fragment_language_text);
        assertEquals("English", language.getText().toString());

        language.performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deutsch", choices.getListView().getAdapter().getItem(2).toString());
        shadowOf(choices).clickOnItem(1);
        // The label changes as soon as Svenska is picked, before saving.
        assertEquals("Svenska", language.getText().toString());
        main.saveMyAccountButton.performClick();
        waitFor("the group list after saving", () -> resumed(main, "GroupFeedFragment"));

        assertEquals("sv", RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getString("selectedLanguage", ""));
        // The side menu is relabelled without restarting the activity.
        assertEquals("Hjälp", help.getText().toString());
        assertEquals("Meddelanden", ((TextView) main.findViewById(R.id.sidemenu_messages_text)).getText().toString());
        // The confirmation dialog after saving uses the Swedish v3_popup string.
        TextView saved = ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_content_text);
        assertEquals("Ditt konto är sparat.", saved.getText().toString());
        // A string the language lacks shows its key.
        assertEquals("v3_menu/lbl_savedmsg", ((TextView) main.findViewById(R.id.sidemenu_saved_messages_text)).getText().toString());

        View again = openProfile(main, "Olle Berg");
        assertEquals("Svenska", ((TextView) again.findViewById(R.id.my_account_fragment_language_text)).getText().toString());
        // The header of the profile screen is now the Swedish menu label.
        assertEquals("Mitt konto", ((TextView) main.findViewById(R.id.main_activity_view_header_text)).getText().toString());
    }

    @Test
    public void webLoginIsConfirmedOnceAndRefusedWhenNoneIsWaiting() {
        signIn("+46701110003", "Lisa Holm");
        // The server now has one web login waiting for this phone number.
        server.requestWebLogin("+46701110003");
        MainActivity main = startMain();
        View profile = openProfile(main, "Lisa Holm");
        View approved = profile.findViewById(R.id.my_account_fragment_web_login_approved_container);
        View refused = profile.findViewById(R.id.my_account_fragment_web_login_disapproved_container);
        assertEquals("Confirm web login", text(profile, R.id.my_account_fragment_confirm_web_login_button));

        // The first confirmation is approved with no toast; the two containers switch between
        // VISIBLE and INVISIBLE.
        profile.findViewById(R.id.my_account_fragment_confirm_web_login_button).performClick();
        waitFor("the approval", () -> approved.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, refused.getVisibility());
        assertNull(ShadowToast.getLatestToast());

        // Nothing is waiting any more, so the second confirmation is refused and the server's
        // message appears as a toast.
        profile.findViewById(R.id.my_account_fragment_confirm_web_login_button).performClick();
        waitFor("the refusal", () -> refused.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, approved.getVisibility());
        assertEquals("No web login is waiting for confirmation", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpAndAboutLoadThePortalPagesOfTheStoredLanguage() {
        server.putLanguageString("v1_meny", "txt_help", "de", "Hilfe");
        signIn("+46701110004", "Jan Ek");
        // commit writes the preference synchronously, so German is stored before the activity
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("selectedLanguage", "de").commit();
        MainActivity main = startMain();

        main.findViewById(R.id.sidemenu_help_text).performClick();
        WebView help = webView(main, null);
        // The page URL carries the stored language code and displayinapp=1.
        assertEquals("https://portal.example/de/help/?displayinapp=1", shadowOf(help).getLastLoadedUrl());
        assertEquals("Hilfe", ((TextView) main.findViewById(R.id.main_activity_view_header_text)).getText().toString());

        main.findViewById(R.id.sidemenu_about_text).performClick();
        // Passing the help view makes the wait hold until a different WebView instance is shown.
        WebView about = webView(main, help);
        assertEquals("https://portal.example/de/about/?displayinapp=1", shadowOf(about).getLastLoadedUrl());

        // Web links stay in the page; a phone number goes to the phone app.
        assertTrue(!shadowOf(about).getWebViewClient().shouldOverrideUrlLoading(about, "https://portal.example/de/contact/"));
        // Returning false for a web link starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(shadowOf(about).getWebViewClient().shouldOverrideUrlLoading(about, "tel:+46701110009"));
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+46701110009", call.getDataString());
        // A scheme no installed app handles does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(about).getWebViewClient().shouldOverrideUrlLoading(about, "market://details?id=se.belveza.Infoping"));
    }

    /**
     * Returns the "user" object of the server's answer for this token and phone number.
     */
    private static JsonObject user(String token, String phone) {
        JsonObject q = new JsonObject();
        q.addProperty("token", token);
        q.addProperty("user_phone_number", phone);
        return server.call("user_get", q).getAsJsonObject("user");
    }

    private static View openProfile(MainActivity main, String name) {
        main.findViewById(R.id.main_activity_menu_button).performClick();
        main.findViewById(R.id.sidemenu_settings_text).performClick();
        // The name check makes the wait hold until the profile has been filled from the server,
        // not just until the fragment resumed.
        waitFor("the profile of " + name, () -> resumed(main, "MyProfileFragment")
                && text(fragment(main, "MyProfileFragment").getView(), R.id.my_account_fragment_name_input).equals(name));
        assertEquals(View.VISIBLE, main.saveMyAccountButton.getVisibility());
        return fragment(main, "MyProfileFragment").getView();
    }

    private static WebView webView(MainActivity main, WebView before) {
        // Instances are compared by identity; null for the first page accepts any WebView.
        waitFor("the web page", () -> resumed(main, "WebViewFragment")
                && fragment(main, "WebViewFragment").getView().findViewById(R.id.webview_fragment_webview) != before);
        return fragment(main, "WebViewFragment").getView().findViewById(R.id.webview_fragment_webview);
    }

    /**
     * Null when no fragment carries the tag.
     */
    private static Fragment fragment(MainActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static boolean resumed(MainActivity main, String tag) {
        // The null check comes first, so a missing fragment counts as not resumed.
        return fragment(main, tag) != null && fragment(main, tag).isResumed();
    }

    private static String text(View root, int id) {
        // Throws when the id is absent from root or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
