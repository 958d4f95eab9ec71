/*
 * Each test signs a phone in, has the server send it a code through code_new, and stores that code
 * under "registrationCode" in the "prefs" file. It then starts MainActivity and calls
 * onActivityResult on it by reflection. The first test follows the code to the complete screen and
 * back to a fresh group list. The second shows that a different result code does nothing and that
 * a stored code the server rejects only shows a toast.
 */
package se.belveza.Infoping;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import se.belveza.Infoping.OldVersion.RegistrationCompleteActivity;
import se.belveza.Infoping.Views.MainView.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old version's registration: MainActivity's result 3894 trades the stored registration code for a
 * token and opens RegistrationCompleteActivity. Nothing in the app starts request 3894, so the test
 * delivers that result to MainActivity itself.
 */
public class OldVersionTest extends AppTest {

    @Test
    public void theOldRegistrationCodeBecomesATokenAndTheCompleteScreenLeadsToTheGroups() {
        String phone = "+46704000001";
        // The old token is kept so the test can prove that the exchange stores a different one.
        String oldToken = signIn(phone, "Anna");
        SharedPreferences prefs = prefs(phone);
        MainActivity main = startMain();

        result(main, 3894, 1);
        RegistrationCompleteActivity complete = next(main, RegistrationCompleteActivity.class);
        assertEquals("Well done!", text(complete, R.id.registration_complete_activity_good_job));
        assertEquals("You are now registered.", text(complete, R.id.registration_complete_activity_info));
        // The token in prefs is read again after the result, so it must be the one the exchange
        // just stored.
        String token = prefs.getString("token", "");
        assertNotEquals(oldToken, token);
        JsonObject q = new JsonObject();
        q.addProperty("token", token);
        assertEquals(1, server.call("verify_token_v3", q).get("status").getAsInt());

        complete.findViewById(R.id.registration_complete_activity_ok_button).performClick();
        assertTrue(complete.isFinishing());
        // The complete screen finishes with result code 1, and the test passes that code on with
        // request 2581, since onActivityResult is not called by itself here.
        assertEquals(1, shadowOf(complete).getResultCode());
        // The current fragment is kept so the wait can tell when it has been replaced by a new
        // one.
        Object before = main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment");
        result(main, 2581, shadowOf(complete).getResultCode());
        waitFor("a new group list", () -> main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment") != before
                && main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment").isResumed());
        assertTrue(main.menuButton.isShown());
        waitFor("the title", () -> text(main, R.id.main_activity_view_header_text).equals("Anna"));
    }

    @Test
    public void anotherResultOrAWrongCodeChangesNothing() {
        String phone = "+46704000002";
        String oldToken = signIn(phone, "Bo");
        SharedPreferences prefs = prefs(phone);
        MainActivity main = startMain();

        // With result code 0 nothing happens. The single toast counted below therefore comes from
        // the wrong code and not from this call.
        result(main, 3894, 0);
        // commit writes at once, so the next result reads "wrong" and not the real code.
        prefs.edit().putString("registrationCode", "wrong").commit();
        result(main, 3894, 1);
        waitFor("the error", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // No activity may have been started, neither the complete screen nor anything else.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(oldToken, prefs.getString("token", ""));
    }

    /** A registration code waiting for the phone, as the old version left it. */
    private static SharedPreferences prefs(String phone) {
        JsonObject q = new JsonObject();
        q.addProperty("phone_number", phone);
        server.call("code_new", q);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
        // What lastSms returns for the phone is stored whole as the registration code.
        prefs.edit().putString("registrationCode", server.lastSms(phone)).commit();
        return prefs;
    }

    private static void result(MainActivity main, int requestCode, int resultCode) {
        // onActivityResult is called by reflection with a null Intent, and the int types are given
        // explicitly so the right overload is found.
        ReflectionHelpers.callInstanceMethod(main, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, null));
    }

    private static String text(android.app.Activity activity, int id) {
        // Returns the current text of a TextView found by id in the given activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
