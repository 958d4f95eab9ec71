/*
 * Walks the create-account wizard from the main screen's dropdown: name page, email page, then a
 * logo taken with the camera. It checks that the finished organisation becomes current on screen
 * and is stored on the server with the signed-in user as admin. A second test checks that each
 * page refuses bad input, that back returns to the first page, and that closing leaves the server
 * unchanged. The backend restarts before each test, so server counts start from a known state.
 */
package se.belveza.Infoping;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import se.belveza.Infoping.Views.AccountManagement.CreateAccountActivity;
import se.belveza.Infoping.Views.AccountManagement.CreateAccountAdapter;
import se.belveza.Infoping.Views.MainView.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.belveza.Infoping.GroupManagementTest.back;
import static se.belveza.Infoping.GroupManagementTest.launch;
import static se.belveza.Infoping.GroupManagementTest.q;
import static se.belveza.Infoping.GroupManagementTest.settle;
import static se.belveza.Infoping.GroupManagementTest.switchTo;
import static se.belveza.Infoping.GroupManagementTest.dialogText;
import static se.belveza.Infoping.GroupManagementTest.withText;

public class CreateOrganisationTest extends AppTest {

    @Before
    public void freshBackend() {
        // A fresh backend before each test keeps groups from earlier tests out of the top-group
        // count.
        GroupManagementTest.restartBackend();
    }

    @Test
    public void userCreatesAnOrganisationWithNameEmailAndLogoAndItBecomesCurrent() {
        String token = signIn("+46706000006", "Frida Berg");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = launch();
        CreateAccountActivity create = wizard(main);

        // Each wizard page is found by its header text, and the field beside it is filled.
        input(create, "Account name").setText("Ridklubben");
        create.findViewById(R.id.next).performClick();
        // settle lets the pager finish moving to the next page before its fields are read.
        settle();
        // The email field must use the email keyboard, asserted as the combined input type flags.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input(create, "Email").getInputType());
        input(create, "Email").setText("info@ridklubben.se");
        create.findViewById(R.id.next).performClick();
        settle();
        ((View) withText(create.getWindow().getDecorView(), "Logo").getParent()).findViewById(R.id.image_wrapper).performClick();
        // Item 0 of the logo dialog is the camera, whose capture intent is checked and answered
        // with a bitmap.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(create).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        // The adapter is private, so it is read by reflection to see when the picked logo is ready
        // to upload.
        CreateAccountAdapter adapter = ReflectionHelpers.getField(create, "adapter");
        waitFor("the logo", () -> adapter.getAccount().getLogoUpload() != null);

        create.findViewById(R.id.next).performClick();
        // The activity finishes only after the organisation is created, so this waits on the
        // server.
        waitFor("the organisation", create::isFinishing);
        // back hands the wizard's result to main, which is what switches the current top group.
        back(create, main);

        assertEquals("Ridklubben", InfoPingApplication.getCurrentTopGroup().getName());
        assertEquals("Ridklubben", ((TextView) main.findViewById(R.id.main_activity_view_header_text)).getText().toString());
        JsonObject club = null;
        for (JsonElement g : server.call("groups_get_v3", q("token", token, "filter", "top")).getAsJsonArray("groups")) {
            if (g.getAsJsonObject().get("name").getAsString().equals("Ridklubben")) club = g.getAsJsonObject();
        }
        assertEquals("info@ridklubben.se", club.get("email").getAsString());
        assertTrue(club.get("logo").getAsString().startsWith(server.baseUrl() + "/files/"));
        // The creator is stored as admin of the new organisation.
        assertEquals(1, club.getAsJsonObject("permissions").get("is_admin").getAsInt());
    }

    @Test
    public void theWizardStopsAtAnEmptyNameAndABadEmailAndClosingCreatesNothing() {
        String token = signIn("+46707000007", "Gustav Ek");
        MainActivity main = launch();
        String before = InfoPingApplication.getCurrentTopGroup().getName();
        CreateAccountActivity create = wizard(main);
        ViewPager pager = create.findViewById(R.id.view_pager);

        create.findViewById(R.id.next).performClick();
        // An empty name is refused with a dialog, and the pager stays on page 0.
        assertEquals("Please enter a name.", dialogText());
        assertEquals(0, pager.getCurrentItem());

        input(create, "Account name").setText("Ridklubben");
        create.findViewById(R.id.next).performClick();
        settle();
        // An address with no dot after the @ is refused with a dialog, and the pager stays on page
        // 1.
        input(create, "Email").setText("info@ridklubben");
        create.findViewById(R.id.next).performClick();
        assertEquals("Please enter an email address.", dialogText());
        assertEquals(1, pager.getCurrentItem());

        create.findViewById(R.id.back).performClick();
        settle();
        assertEquals(0, pager.getCurrentItem());
        // The back control is hidden on the first page.
        assertEquals(View.GONE, create.findViewById(R.id.back).getVisibility());

        withText(create.getWindow().getDecorView(), "Close").performClick();
        back(create, main);
        assertEquals(before, InfoPingApplication.getCurrentTopGroup().getName());
        // Still one top group, the one current before the wizard, so closing created nothing.
        assertEquals(1, server.call("groups_get_v3", q("token", token, "filter", "top")).get("groups_count").getAsInt());
    }

    /** The wizard, from the dropdown's new-account row. */
    static CreateAccountActivity wizard(MainActivity main) {
        // The wizard opens from the dropdown row labelled New account.
        switchTo(main, "New account");
        CreateAccountActivity create = next(main, CreateAccountActivity.class);
        settle();
        return create;
    }

    /** The text field of the wizard page with this header. */
    static EditText input(CreateAccountActivity create, String header) {
        // The header's parent holds both the header and the page's edit field, found by its id.
        return ((View) withText(create.getWindow().getDecorView(), header).getParent()).findViewById(R.id.edit);
    }
}
