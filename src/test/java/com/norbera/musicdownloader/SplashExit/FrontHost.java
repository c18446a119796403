/*
 * Shared base for the front-screen tests. Each test starts with cleared static state and a freshly
 * set up AppHost, and ends in reverse order, so app lists and flags written by one test's
 * activities cannot leak into the next. Helpers seed preferences (the cached app list, its fetch
 * time and the install report flag), build activities through Robolectric and drive the main
 * looper. waitFor and settle mix looper idling with real sleeps because server requests run on
 * background threads.
 */
package com.norbera.musicdownloader.SplashExit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.activities.SortableFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import api.AppConfig;
import app.prefs.AppPrefs;
import host.AppHost;

/**
 * Base of the Front*Test classes (splash, start, main, privacy and exit screens): the AppHost device, and the
 * front screens' static state reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FrontHost {
    @Before
    public void setUpHost() throws Exception {
        // reset runs before AppHost.setUp so that activities built during setup never see a
        // previous test's lists or exiting flag.
        reset();
        AppHost.setUp();
    }

    @After
    public void tearDownHost() {
        AppHost.tearDown();
        reset();
    }

    private static void reset() {
        StartActivity.iconUrls.clear();
        StartActivity.appNames.clear();
        StartActivity.appLinks.clear();
        StartActivity.bannerUrls.clear();
        SortableFragment.exiting = false;
        // Tests overwrite both static links (the start screen's server answer, the privacy test),
        // so they are put back to fixed values here.
        AppConfig.privacyLink = "http://moreapps.example/privacy_policy.html";
        AppConfig.acLink = "market://search?q=pub:Norbera";
    }

    static AppPrefs prefs() {
        return AppPrefs.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The install report's state ("", "0" or "1"). */
    static String gm() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.norbera.musicdownloader", 0).getString("gm", "");
    }

    static void markReported() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.norbera.musicdownloader", 0).edit().putString("gm", "1").commit();
    }

    /** Caches a one-app list, fetched hours ago. */
    static void cache(double hours, String name) {
        prefs().putString("splash1_json", "{\"data\":[{\"application_name\":\"" + name
                + "\",\"application_link\":\"market://x\",\"icon\":\"i\",\"banner\":\"b\"}]}");
        // For example, 5.9 hours subtracts 21,240,000 ms, which is just inside the six-hour window
        // the cache test checks.
        prefs().putString("time_of_get_app_splash", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - (long) (hours * 3600000))));
    }

    static StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling for zero time runs whatever onCreate posted without advancing the clock, so
        // delayed tasks stay pending.
        idleFor(0);
        return main;
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while background threads (server requests) work, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds with 20 ms sleeps bound the wait at about ten seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            idleFor(0);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Lets background threads run (for things that must not happen). */
    static void settle() throws Exception {
        // Twenty rounds give background threads about 400 ms, so a test can then assert that a
        // request never happened.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idleFor(0);
        }
    }

    static GridView grid(Activity start) {
        return start.findViewById(R.id.grid_More_Apps);
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static String nextClass(Activity a) {
        Intent i = next(a);
        return i == null ? null : i.getComponent().getClassName();
    }
}
