/*
 * Drives a fresh install from the launcher intent through the first sync to the registration
 * screen. It then checks that the sync filled the local country-code, language and delivery-type
 * tables and that the phone-number step is the visible fragment.
 */
package se.belveza.Infoping;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import se.belveza.Infoping.Helpers.SQLiteManagers.CountryCodeSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.DeliveryTypeSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageSQLManager;
import se.belveza.Infoping.Views.MainView.MainActivity;
import se.belveza.Infoping.Views.RegistrationView.NewRegistrationActivity;
import se.belveza.Infoping.Views.RegistrationView.SyncSplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FirstRunTest extends AppTest {

    @Test
    public void launcherRunsTheFirstSyncAndShowsThePhoneNumberStep() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // On a first run MainActivity hands off at once, so it is already finishing after setup
        // and the sync splash is taken as the next screen it started.
        assertTrue(main.isFinishing());

        SyncSplashActivity splash = next(main, SyncSplashActivity.class);
        NewRegistrationActivity registration = next(splash, NewRegistrationActivity.class);

        Context context = RuntimeEnvironment.getApplication();
        // Only the first stored country row is checked, so this also depends on the order in which
        // the sync stores the rows.
        assertEquals("SE", new CountryCodeSQLManager(context).getAllCountryCodes().get(0).getIso());
        assertEquals(3, new LanguageSQLManager(context).getAllLanguages().size());
        assertEquals("v3_delivery", new DeliveryTypeSQLManager(context).getDeliveryTypeWithKey("3").getController());
        assertTrue(registration.getSupportFragmentManager().findFragmentByTag("newVerifyNumberFragment").isVisible());
    }
}
