/*
 * Base for app tests under Robolectric. One BackendServer serves every test of a class: it starts
 * before the first test and stops after the last. Each test still gets a fresh app, because
 * freshInstall resets the statics that would otherwise outlive the install, and
 * cancelCallsInFlight drops pending Ion requests afterwards. Network replies arrive on the main
 * looper, so waitFor polls a condition while idling that looper, and next, signIn and startMain
 * build on it to step through activity starts, the first sync with registration, and the home
 * screen.
 */
package se.belveza.Infoping;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SyncHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.BaseSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import se.belveza.Infoping.Views.MainView.MainActivity;
import stubserver.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the backend stand-in, on a fresh install per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static so that all tests of a class share one server; only the app-side state is reset per
     * test.
     */
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshInstall() {
        // Both API base URLs, new and old, are pointed at the running server before any app code
        // calls out.
        RandomHelper.newApiBaseURL = server.apiUrl();
        RandomHelper.apiBaseURL = server.oldApiUrl();
        // Static caches live on between the tests of a class, while the app's files are new.
        ReflectionHelpers.setStaticField(InfoPingApplication.class, "token", null);
        ReflectionHelpers.setStaticField(InfoPingApplication.class, "currentTopGroup", null);
        // The unanswered total goes back to 0 and the top groups to an empty list, as a new
        // process would start.
        ReflectionHelpers.setStaticField(InfoPingApplication.class, "totalNotAnswered", 0);
        ReflectionHelpers.setStaticField(InfoPingApplication.class, "topGroups", new ArrayList<>());
        // With the helper and database handle dropped, the next access opens this test's database
        // instead of keeping the previous test's.
        ReflectionHelpers.setStaticField(BaseSQLManager.class, "globalDbHelper", null);
        ReflectionHelpers.setStaticField(BaseSQLManager.class, "globalDatabase", null);
        ReflectionHelpers.setStaticField(LanguageStringSQLManager.class, "langCache", new HashMap<>());
    }

    /** Calls still in flight would answer into the next test, whose app shares the statics of this one. */
    @After
    public void cancelCallsInFlight() {
        // Cancelling only queues the callbacks; the idle that follows runs them now, so none of
        // them lands in the next test.
        Ion.getDefault(RuntimeEnvironment.getApplication()).cancelAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where Ion answers) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is in wall-clock time, since replies come from the server outside the
        // looper.
        long deadline = System.currentTimeMillis() + 20_000;
        // The condition is checked before any idling, so a condition that is already true returns
        // at once.
        while (!condition.getAsBoolean()) {
            // Fails, naming what was awaited, once 20 seconds have passed.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short pause gives other threads time to post their results before the next
                // idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another one, and starts that one as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // peek leaves the intent queued; get below takes it, so a later call sees the next start.
        waitFor(expected.getSimpleName() + " to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the component actually started if it is a different class.
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        // setup runs create, start and resume in turn, as the system does for a new activity.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** A user registered on the server whose token this install holds, as the first sync and the registration steps leave it. */
    protected static String signIn(String phone, String name) {
        AtomicBoolean synced = new AtomicBoolean();
        // The callback sets the flag on the main looper, so waitFor has to idle that looper for it
        // to run; the minVersion it gets is not used.
        SyncHelper.performSync(RuntimeEnvironment.getApplication(), minVersion -> synced.set(true), null);
        waitFor("the first sync", synced::get);
        // The server issues the token, which the app does not request itself here.
        String token = server.register(phone, name);
        // commit writes synchronously, so the app sees the token and the registered flag on its
        // next read.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("token", token)
                .putBoolean("isRegistered", true).putString("phoneNumber", phone).commit();
        return token;
    }

    /** MainActivity from the launcher intent, once it has verified the token and shows the group list. */
    protected static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // Both checks are needed: the fragment can exist before it is resumed, and the current top
        // group must already be set.
        waitFor("the group list", () -> InfoPingApplication.getCurrentTopGroup() != null
                && main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("GroupFeedFragment").isResumed());
        return main;
    }

    /** A JSON object from key/value pairs (a null value leaves its key out), for calling the stand-in as another user. */
    protected static JsonObject q(Object... kv) {
        JsonObject j = new JsonObject();
        // Pairs are read two at a time, so kv needs an even length; an odd count reads past the
        // end and throws. For example, ("a", 1, "b", null, "c", x) gives {"a":1,"c":"x"}.
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) j.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) j.addProperty((String) kv[i], (Number) v);
            else if (v != null) j.addProperty((String) kv[i], String.valueOf(v));
        }
        return j;
    }

    protected static Intent launcherIntent() {
        // The launch intent of the app's own package, so MainActivity is started the way the home
        // screen would start it.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }
}
