package se.belveza.Infoping;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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
import java.util.function.BooleanSupplier;

import se.belveza.Infoping.Helpers.RandomHelper;
import se.belveza.Infoping.Helpers.SQLiteManagers.BaseSQLManager;
import se.belveza.Infoping.Helpers.SQLiteManagers.LanguageStringSQLManager;
import stubserver.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the backend stand-in, on a fresh install per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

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
        RandomHelper.newApiBaseURL = server.apiUrl();
        RandomHelper.apiBaseURL = server.oldApiUrl();
        // Static caches live on between the tests of a class, while the app's files are new.
        ReflectionHelpers.setStaticField(InfoPingApplication.class, "token", null);
        ReflectionHelpers.setStaticField(InfoPingApplication.class, "currentTopGroup", null);
        ReflectionHelpers.setStaticField(InfoPingApplication.class, "totalNotAnswered", 0);
        ReflectionHelpers.setStaticField(InfoPingApplication.class, "topGroups", new ArrayList<>());
        ReflectionHelpers.setStaticField(BaseSQLManager.class, "globalDbHelper", null);
        ReflectionHelpers.setStaticField(BaseSQLManager.class, "globalDatabase", null);
        ReflectionHelpers.setStaticField(LanguageStringSQLManager.class, "langCache", new HashMap<>());
    }

    /** Runs the main looper (where Ion answers) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another one, and starts that one as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        waitFor(expected.getSimpleName() + " to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }
}
