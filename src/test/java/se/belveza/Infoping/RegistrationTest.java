/*
 * Walks a first install through registration. The launched MainActivity hands over to
 * SyncSplashActivity and then to NewRegistrationActivity. That activity's fragments, each found by
 * tag once resumed, take the phone number, the name and the texted code, after which MainActivity
 * opens on the new user's group list. At the end the token stored in prefs is checked against the
 * server, along with the name saved for the number.
 */
package se.belveza.Infoping;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.RegistrationView.NewRegistrationActivity;
import se.belveza.Infoping.Views.RegistrationView.SyncSplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationTest extends AppTest {

    @Test
    public void newUserRegistersWithTheTextedCodeAndLandsOnTheGroupList() {
        Context context = RuntimeEnvironment.getApplication();
        // With the SIM country set to se, the local number 0701234567 typed below becomes
        // +46701234567, the form later used for lastSms and user_get.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("se");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        NewRegistrationActivity registration = next(next(launcher, SyncSplashActivity.class), NewRegistrationActivity.class);

        View number = step(registration, "newVerifyNumberFragment");
        ((EditText) number.findViewById(R.id.new_verify_number_phone_input)).setText("0701234567");
        number.findViewById(R.id.new_verify_number_next_button).performClick();

        View name = step(registration, "newVerifyNameFragment");
        ((EditText) name.findViewById(R.id.new_verify_number_phone_input)).setText("Anna Berg");
        name.findViewById(R.id.new_verify_number_next_button).performClick();

        View pin = step(registration, "newVerifyPinFragment");
        ((EditText) pin.findViewById(R.id.new_verify_pin_hidden_pin_input)).setText(server.lastSms("+46701234567"));

        step(registration, "newRegistrationCompleteFragment").findViewById(R.id.new_registration_complete_get_started_button).performClick();
        MainActivity main = next(registration, MainActivity.class);

        // Both conditions are needed: the current top group must be set and GroupFeedFragment must
        // be resumed before the title can be compared with the group's name.
        waitFor("the group list of the own organisation", () -> InfoPingApplication.getCurrentTopGroup() != null
                && main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment").isResumed());
        TextView title = main.findViewById(R.id.main_activity_view_header_text);
        waitFor("the title", () -> title.getText().toString().equals(InfoPingApplication.getCurrentTopGroup().getName()));
        // Reads the token the app saved under "token" in the "prefs" file; an empty default would
        // make verify_token_v3 below fail.
        String token = context.getSharedPreferences("prefs", 0).getString("token", "");
        JsonObject q = new JsonObject();
        q.addProperty("token", token);
        assertEquals(1, server.call("verify_token_v3", q).get("status").getAsInt());
        // The same object is extended, so user_get receives the token and the phone number
        // together.
        q.addProperty("user_phone_number", "+46701234567");
        assertEquals("Anna Berg", server.call("user_get", q).getAsJsonObject("user").get("user_name").getAsString());
    }

    private static View step(NewRegistrationActivity activity, String tag) {
        // Waits until the fragment is resumed, not merely added, so getView returns its inflated
        // view.
        waitFor(tag, () -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && fragment.isResumed();
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }
}
