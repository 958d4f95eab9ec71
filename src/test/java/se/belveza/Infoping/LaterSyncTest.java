/*
 * Checks the syncs that follow sign-in. The stub server's data is changed, and a new MainActivity
 * or a direct SyncHelper.performSync call must store the changes locally. The checks cover the
 * side-menu texts, the language, country and delivery-type tables, the lastSync value and the
 * minimum-version check. countries and prefs read back the stored country rows and the preferences
 * that hold lastSync, and sync blocks until performSync calls back.
 */
package se.belveza.Infoping;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.gson.JsonNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import se.belveza.Infoping.Entities.CountryCode;
import se.belveza.Infoping.Entities.Language;
import se.belveza.Infoping.Helpers.SQLiteManagers.CountryCodeSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.DeliveryTypeSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageSQLManager;
import se.belveza.Infoping.Helpers.SyncHelper;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.UpgradeAppView.UpgradeAppActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Syncs after the first one: start_upd with the stored lastSync, and the upgrade screen. */
public class LaterSyncTest extends AppTest {

    @Test
    public void whatTheServerChangedIsStoredAndTheTextsFollowIt() {
        signIn("+46703000001", "Anna");
        SharedPreferences prefs = prefs();
        // The value stored by the sign-in's sync, kept so the later sync can be shown to write a
        // new one.
        String before = prefs.getString("lastSync", "");
        server.putLanguageString("v3_menu", "lbl_messages", "en", "Inbox");
        server.putLanguageString("v3_menu", "lbl_sentmsg", "en", "Outbox");
        server.putLanguage("fi", "Finnish", "Suomi");
        server.putCountryCode("+358", "FI", "Finland");
        // Delivery type 7 is added with "v3_delivery" as its controller and "type_7" as the value
        // that getWhat returns.
        server.putDeliveryType(7, "v3_delivery", "type_7");

        MainActivity main = startMain();

        TextView messages = main.findViewById(R.id.sidemenu_messages_text);
        waitFor("the new texts", () -> messages.getText().toString().equals("Inbox"));
        assertEquals("Outbox", ((TextView) main.findViewById(R.id.sidemenu_outgoing_text)).getText().toString());
        // A text the server did not change keeps its earlier value, so only changed strings are
        // replaced.
        assertEquals("Saved messages", ((TextView) main.findViewById(R.id.sidemenu_saved_messages_text)).getText().toString());
        assertNotEquals(before, prefs.getString("lastSync", ""));
        Context context = RuntimeEnvironment.getApplication();
        List<String> languages = new ArrayList<>();
        for (Language l : new LanguageSQLManager(context).getAllLanguages()) languages.add(l.getIso() + " " + l.getNativeName());
        // The new language must be stored next to the existing ones, not in their place.
        assertTrue(languages.toString(), languages.contains("fi Suomi") && languages.contains("sv Svenska"));
        List<String> countries = countries();
        assertTrue(countries.toString(), countries.contains("+358 Finland") && countries.contains("+46 Sweden"));
        assertEquals("type_7", new DeliveryTypeSQLManager(context).getDeliveryTypeWithKey("7").getWhat());
    }

    @Test
    public void aMinimumVersionAboveTheAppsOpensTheUpgradeScreen() {
        signIn("+46703000002", "Bo");
        // The minimum is set to the app's own version, which must not trigger the upgrade screen.
        server.setMinVersion(3.26);
        server.putLanguageString("menu", "help", "en", "Support");
        MainActivity current = startMain();
        TextView help = current.findViewById(R.id.sidemenu_help_text);
        waitFor("the later sync", () -> help.getText().toString().equals("Support"));
        // The side-menu text only changes once the later sync has run, so by now the version check
        // has had its chance.
        assertNull("the same version needs no upgrade", shadowOf(current).getNextStartedActivity());

        // The versions are compared as numbers, so 3.3 (3.30) is above 3.26 and the upgrade screen
        // opens.
        server.setMinVersion(3.3);
        MainActivity later = startMain();
        UpgradeAppActivity upgrade = next(later, UpgradeAppActivity.class);
        // The minimum is reset as soon as the screen opens, so no later start in this test is sent
        // to it.
        server.setMinVersion(0);

        assertEquals("A new version of the app is available. Please update the app to continue.",
                ((TextView) upgrade.findViewById(R.id.upgrade_app_activity_info)).getText().toString());
        upgrade.findViewById(R.id.upgrade_app_activity_update_button).performClick();
        // The update button opens the app's store page with a view intent.
        Intent store = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=se.belveza.Infoping", store.getDataString());
    }

    @Test
    public void lastSyncIsStoredOnlyWithTheRowsItStandsFor() {
        server.putCountryCode("+354", "IS", "Iceland");
        signIn("+46703000003", "Cid"); // the bundle, then start_upd for what changed since
        List<List<String>> seen = new ArrayList<>();
        // Captures the stored countries at the moment lastSync is written. A capture without the
        // new country would show that lastSync was saved before the rows it covers.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> { if (key.equals("lastSync")) seen.add(countries()); };
        prefs().registerOnSharedPreferenceChangeListener(listener);
        waitFor("the new lastSync", () -> !seen.isEmpty());
        prefs().unregisterOnSharedPreferenceChangeListener(listener);
        // The first write seen after sign-in is the one checked, and it must already include the
        // country the server added.
        assertTrue(seen.toString(), seen.get(0).contains("+354 Iceland"));
    }

    @Test
    public void aSingleCountryComesAsAnObjectAndNoneAsNull() {
        // Changes the start_upd reply so that country_codes holds one country as a bare object
        // instead of a list.
        server.alter("start_upd", a -> { a.add("country_codes", q("country_code", q("prefix", "+354", "iso", "IS", "en", "Iceland"))); return a; });
        try {
            signIn("+46703000004", "Dan");
            sync();
            assertEquals(List.of("+354 Iceland"), countries());
            // country_code as null means no countries, which must leave the stored rows untouched.
            server.alter("start_upd", a -> { a.add("country_codes", q("country_code", JsonNull.INSTANCE)); return a; });
            sync();
            assertEquals(List.of("+354 Iceland"), countries());
        } finally {
            // Restores the plain reply even if an assertion fails, so that later syncs get the
            // usual shape.
            server.alter("start_upd", a -> a);
        }
    }

    private static void sync() {
        AtomicBoolean done = new AtomicBoolean();
        // The callback runs once the sync is done, whatever minimum version it reports, and only
        // the fact that it was called is recorded.
        SyncHelper.performSync(RuntimeEnvironment.getApplication(), minVersion -> done.set(true), null);
        waitFor("the sync", done::get);
    }

    private static List<String> countries() {
        List<String> countries = new ArrayList<>();
        // Each country is rendered as prefix and name, so assertions can compare plain strings.
        for (CountryCode c : new CountryCodeSQLManager(RuntimeEnvironment.getApplication()).getAllCountryCodes()) countries.add(c.getPrefix() + " " + c.getCountryName());
        return countries;
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. This is the preferences file in which the app keeps lastSync.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
    }
}
