/*
 * Launches the app from its launcher intent, builds each activity that the current one starts, and
 * stops at the first that starts nothing more. That last activity's decor view is drawn into a
 * bitmap, saved as a PNG named after its class, and the path is printed.
 */
package se.belveza.Infoping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test of the suite: starts the app from MainActivity's launcher
 * intent on a fresh install, pointed at the backend stand-in, follows the activities it starts, and
 * writes a PNG of the screen it reaches to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws IOException {
        Activity activity = null;
        Intent intent = launcherIntent();
        while (intent != null) {
            Activity current = activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
            long settled = System.currentTimeMillis() + 3_000;
            // Passes once a next activity is queued, or after three seconds while the activity is
            // not finishing; a finishing screen keeps the wait going until it starts its
            // successor.
            waitFor("the screen to settle", () -> shadowOf(current).peekNextStartedActivity() != null
                    || !current.isFinishing() && System.currentTimeMillis() > settled);
            // getNextStartedActivity also takes the intent off the queue; null ends the loop and
            // leaves activity as the screen reached.
            intent = shadowOf(current).getNextStartedActivity();
        }
        View decor = activity.getWindow().getDecorView();
        // The native graphics mode makes draw() put real pixels into this bitmap, sized to the
        // laid-out decor view.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Needs an explicit intent; an unknown class name stops the run.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
