// Starts the app as a user would: under Robolectric with the AppHost device, opens SplashActivity, lets
// the 5 s splash pass, and prints the screen it reaches with the app names the more-apps server sent.
// Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=host.AppStart
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.SplashExit.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Robolectric runs posted work only when the main looper is idled, so the 5 s splash delay
        // is run through here.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            System.out.println("Screen: " + splash.getClass().getName() + " (nothing opened after the splash)");
            return;
        }
        Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(nextClass, next).setup().get();
        System.out.println("Screen: " + screen.getClass().getName());
        GridView grid = screen.findViewById(R.id.grid_More_Apps);
        // The app list arrives from the server on a background thread, then is set on the main thread.
        long end = System.currentTimeMillis() + 10000;
        while (grid.getAdapter() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter adapter = grid.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        System.out.println("More apps (" + count + "):");
        for (int i = 0; i < count; i++) {
            TextView nameView = adapter.getView(i, null, grid).findViewById(R.id.app_store_name);
            System.out.println("  " + nameView.getText());
        }
    }
}
