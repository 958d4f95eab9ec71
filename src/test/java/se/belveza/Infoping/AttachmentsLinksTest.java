/*
 * Checks how message attachments and links in a message's text turn into screens and intents. Each
 * test sends a message with attachments or link text to Team and opens the feed. Images in the
 * attachment pager open ImagePreviewActivity, which saves them to the Pictures folder and
 * registers them with the Gallery provider. Files are downloaded and opened through the
 * FileProvider, or fall back to the browser, while audio and video stream from the server. Links
 * for pages, phone numbers, mail addresses and dates start view, call, send and calendar intents.
 * The helpers answer permission requests, tap file icons or link spans, and build base64
 * attachments.
 */
package se.belveza.Infoping;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import se.belveza.Infoping.Views.ImagePreviewActivity;
import se.belveza.Infoping.Views.MainView.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttachmentsLinksTest extends MessageScenario {
    /**
     * Fixed bytes used as the content of every non-image attachment, so a downloaded file can be
     * compared with them byte for byte.
     */
    private static final byte[] PDF = "%PDF-1.4 match plan".getBytes();

    @Before
    public void picturesOnExternalStorage() {
        // As on a device, the public Pictures folder lies on the external storage the file provider serves.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps its path roots in a static cache; clearing it makes them resolve
        // against this test's storage directories.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>()); // roots of an earlier test's storage
        // Registered under the media authority, so inserts into MediaStore URIs reach Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /** The media store as an app built for API 28 finds it: it takes an image by its file path (_data). */
    public static class Gallery extends ContentProvider {
        /**
         * Static and overwritten on each insert; only the values from the latest save are kept,
         * and the test reads them after saving.
         */
        static ContentValues added;

        @Override public Uri insert(Uri uri, ContentValues values) {
            added = values;
            // Gives every inserted row the id 1, enough for the caller to get a row URI back.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * The other operations do nothing: query returns no cursor, and delete and update report 0
         * rows.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void imagesShowAndOpenInThePreviewWhichSavesThem() throws Exception {
        club();
        // Two PNG images with different names; only the second is opened below.
        send("Photos from the cup", YES_NO, attachments("cup.png", png(), "team.jpg", png()));
        MainActivity main = home();
        View header = holder(openFeed(main, "Team", 1), 0).itemView;
        ViewPager pager = header.findViewById(R.id.header_message_attachments);
        // One pager page holds both images, in its first and second image views.
        assertEquals(1, pager.getAdapter().getCount());
        ImageView first = pager.findViewById(R.id.message_attachment_fragment_image_one);
        ImageView second = pager.findViewById(R.id.message_attachment_fragment_image_two);
        // Both images are downloaded from the server before they show as bitmaps, hence the wait.
        later("both images from the server", () -> first.getDrawable() instanceof BitmapDrawable && second.getDrawable() instanceof BitmapDrawable);

        second.performClick();
        ImagePreviewActivity preview = next(main, ImagePreviewActivity.class);
        // The preview gets the image's server URL, which ends in the attachment's file name.
        assertTrue(preview.getIntent().getStringExtra("imageUrl").startsWith(server.baseUrl() + "/files/"));
        assertTrue(preview.getIntent().getStringExtra("imageUrl").endsWith("/team.jpg"));
        ImageView zoom = preview.findViewById(R.id.image_preview_activity_imageview);
        later("the image in the preview", () -> zoom.getDrawable() != null);

        zoom.performLongClick();
        // The first item of the long-press menu saves the image, and saving first asks for the
        // storage permission.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(preview).getLastRequestedPermission().requestedPermissions[0]);
        // Saved at six in the evening, which a 12-hour clock would not tell from the morning.
        long before = System.currentTimeMillis() / 1000 * 1000;
        // The zone offset makes the local time at before exactly 18:00. For example, at 09:30 UTC
        // the offset is 18h - 9.5h = +8.5h, and at 20:00 UTC it is -2h. before is truncated to
        // whole seconds, because the file name only keeps seconds.
        TimeZone zone = TimeZone.getDefault(), evening = new SimpleTimeZone((int) (18 * 3600_000L - before % 86_400_000L), "PM");
        TimeZone.setDefault(evening);
        try {
            answerPermission(preview, true);
        } finally {
            // The zone is restored in finally, so a failed save does not leave the evening zone
            // behind.
            TimeZone.setDefault(zone);
        }
        File[] saved = folder("infoping_photos").listFiles();
        assertEquals(1, saved.length);
        SimpleDateFormat named = new SimpleDateFormat("'Picture_'yyyyMMddHHmmss'.jpg'");
        named.setTimeZone(evening);
        // Parsed in the same zone with HH, so a name written with a 12-hour clock would give 06
        // and fall twelve hours before before.
        long taken = named.parse(saved[0].getName()).getTime();
        assertTrue(saved[0].getName(), before <= taken && taken <= System.currentTimeMillis());
        assertTrue(saved[0].length() > 0);
        // The saved file's path is handed to the media store in _data, and the MIME type is
        // image/jpeg.
        assertEquals(saved[0].getPath(), Gallery.added.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("image/jpeg", Gallery.added.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("The image has been saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filesAreDownloadedAndOpenedThroughTheProviderAudioAndVideoStream() throws Exception {
        club();
        send("Plan and songs", YES_NO, attachments("plan.pdf", PDF, "anthem.mp3", PDF, "goal.mp4", PDF));
        // With the storage permission granted in advance, the file is downloaded without a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName reader = new ComponentName("reader.example", "reader.example.Open");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(reader);
        // Only PDF gets a viewer; the DEFAULT category is needed because implicit activity starts
        // always carry it.
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(reader, viewFilter("application/pdf"));
        MainActivity main = home();
        View header = holder(openFeed(main, "Team", 1), 0).itemView;
        // Three files fill two pager pages.
        assertEquals(2, ((ViewPager) header.findViewById(R.id.header_message_attachments)).getAdapter().getCount());

        tapFile(header, "plan.pdf");
        waitFor("the pdf viewer", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        // The PDF opens with ACTION_VIEW on a content URI from the app's provider, with read
        // access granted to the viewer.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("se.belveza.Infoping.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The download lands in infoping_files under Pictures, and its name ends with the
        // attachment's name.
        File[] files = folder("infoping_files").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("plan.pdf"));
        assertTrue(view.getData().getPath().endsWith(files[0].getName()));
        assertArrayEquals(PDF, Files.readAllBytes(files[0].toPath()));
        // The viewer would read the name and size through the provider; both must match the saved
        // file.
        try (Cursor c = app().getContentResolver().query(view.getData(), null, null, null, null)) { // as the viewer finds it
            assertTrue(c.moveToFirst());
            assertEquals(files[0].getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(PDF.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        tapFile(header, "anthem.mp3");
        // Read straight after the tap, with no wait, since audio and video open the server URL
        // instead of downloading first.
        Intent audio = shadowOf(main).getNextStartedActivity();
        assertEquals("audio/*", audio.getType());
        assertTrue(audio.getDataString().endsWith("/anthem.mp3"));
        tapFile(header, "goal.mp4");
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        // The video opens its server URL directly.
        assertTrue(video.getDataString().startsWith(server.baseUrl() + "/files/"));
    }

    @Test
    public void withoutAViewerOrWithoutStorageAFileOpensInTheBrowser() throws Exception {
        club();
        send("Two plans", YES_NO, attachments("plan.pdf", PDF, "rules.docx", PDF));
        MainActivity main = home();
        View header = holder(openFeed(main, "Team", 1), 0).itemView;

        // With no storage permission, tapping a file first requests it.
        tapFile(header, "rules.docx");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Refused: the file opens in the browser from its http server URL instead.
        answerPermission(main, false);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/rules.docx"));
        assertTrue(browser.getDataString().startsWith("http://"));

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted, but no activity views PDF here, so the file is downloaded and
        // then opened in the browser.
        tapFile(header, "plan.pdf");
        waitFor("the browser", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/plan.pdf"));
        // The file was still saved before the browser took over.
        assertEquals(1, folder("infoping_files").listFiles().length);

        // The folder is emptied and removed so a broken symbolic link can take its place.
        for (File f : folder("infoping_files").listFiles()) f.delete();
        assertTrue(folder("infoping_files").delete());
        // The link points at a path that does not exist, so the app cannot create the folder
        // there.
        Files.createSymbolicLink(folder("infoping_files").toPath(), Paths.get("missing")); // the folder can't be made
        tapFile(header, "plan.pdf");
        waitFor("the browser", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/plan.pdf"));
        // The browser still opens the file, and a toast explains why it was not saved.
        assertEquals("Can't create directory to save file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksInTheTextStartTheViewCallEmailAndCalendarIntents() {
        club();
        // One message holds each kind of link: a web address, a phone number, a mail address and a
        // future date.
        send("Plan: https://club.example/plan call 0701234567 mail coach@club.example final 2031-06-15", YES_NO, null);
        // With the call permission already granted, the phone link calls at once.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = home();
        TextView text = holder(openFeed(main, "Team", 1), 0).itemView.findViewById(R.id.header_message);

        Intent url = click(main, text, "https://club.example/plan");
        // A web link opens through a chooser that wraps the VIEW intent for the URL.
        assertEquals(Intent.ACTION_CHOOSER, url.getAction());
        Intent page = url.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://club.example/plan", page.getDataString());

        Intent call = click(main, text, "0701234567");
        // A phone number starts ACTION_CALL with a tel: URI.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0701234567", call.getDataString());

        // A mail address opens a chooser over a SEND intent of type message/rfc822 with the
        // address in EXTRA_EMAIL.
        Intent mail = ((Intent) click(main, text, "coach@club.example").getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("coach@club.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        Intent event = click(main, text, "2031-06-15");
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        // Date(131, 5, 15) is 1900 + 131 = 2031, month index 5 = June, day 15, at local midnight;
        // that is the event's begin time.
        assertEquals(new Date(131, 5, 15).getTime(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // No START_ANDROID_ACTIVITY broadcast was sent for any of the taps.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) assertNotEquals("the tap stays in the app", "START_ANDROID_ACTIVITY", sent.getAction());
    }

    @Test
    public void aCallWaitsForThePhonePermissionAndAPastOrMonthFirstDateIsNoEvent() {
        club();
        send("Call 0709876543 about 2001-02-03 or 12/25/2031", YES_NO, null);
        MainActivity main = home();
        TextView text = holder(openFeed(main, "Team", 1), 0).itemView.findViewById(R.id.header_message);

        // A date in the past and one written month first start nothing.
        span(text, "2001-02-03").onClick(text);
        span(text, "12/25/2031").onClick(text);
        // Pending work is given time to run, so the null below means no intent was started, not
        // just that it came late.
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Without the call permission, the phone link first requests it.
        span(text, "0709876543").onClick(text);
        waitFor("the permission request", () -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Once the request is granted, the call starts with the number from the link.
        answerPermission(main, true);
        assertEquals("tel:0709876543", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Answers the permission request the activity made last, as the user would (the request's intent is taken off). */
    private static void answerPermission(android.app.Activity activity, boolean grant) {
        // Takes the permission request's intent off the queue, so the next getNextStartedActivity
        // returns what the app starts after the answer.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        String permission = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
        // A grant is recorded on the application before the callback, so the app sees the
        // permission if it checks it again.
        if (grant) shadowOf(app()).grantPermissions(permission);
        // Answers with the request code of the last request, so the activity matches the answer to
        // its own request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[]{permission},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static File folder(String name) {
        // Under the public Pictures folder, which the setup before each test places on external
        // storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
    }

    private static IntentFilter viewFilter(String type) throws Exception {
        // This IntentFilter constructor can throw a malformed MIME type exception, hence throws
        // Exception.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Taps the icon of the file shown with this name in the attachment pager. */
    private static void tapFile(View header, String name) {
        // The file's name label is looked up in the pager; the test fails, naming the file, if it
        // is missing.
        View file = find(header.findViewById(R.id.header_message_attachments), name);
        assertNotNull(name, file);
        ((View) file.getParent()).findViewById(file.getId() == R.id.message_attachment_fragment_file_one_filename ? R.id.imageView : R.id.imageView2).performClick();
    }

    /** Clicks the link with this text and returns the intent the broadcast's receiver starts. */
    private static Intent click(MainActivity main, TextView text, String link) {
        // The span is clicked directly, as a tap on its text would do.
        span(text, link).onClick(text);
        // Waits for the activity the click starts and takes it off the queue.
        waitFor("the intent for " + link, () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static ClickableSpan span(TextView text, String link) {
        Spanned spanned = (Spanned) text.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class))
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(link)) return span;
        // When no span matches, the error shows the whole text so the parsed links can be seen.
        throw new AssertionError("no link " + link + " in " + spanned);
    }

    private static JsonArray attachments(Object... nameAndBytes) {
        JsonArray a = new JsonArray();
        // Arguments come in name/bytes pairs, and each pair becomes one attachment object with its
        // content base64-encoded.
        for (int i = 0; i < nameAndBytes.length; i += 2)
            a.add(q("{file_name:'" + nameAndBytes[i] + "', base64:'" + Base64.getEncoder().encodeToString((byte[]) nameAndBytes[i + 1]) + "'}"));
        return a;
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40x30 black RGB image encoded as real PNG, so the app can decode the download into a
        // bitmap.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
