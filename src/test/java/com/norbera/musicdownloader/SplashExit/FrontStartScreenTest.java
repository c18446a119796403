/*
 * Tests of StartActivity against AppHost's server, which counts app-list requests and records
 * install reports. A first launch asks for write permission with code 124, stores "1" under gm and
 * sends one report. It then fills the grid and copies the store, banner and full-screen links into
 * AppConfig. Other tests check the six-hour cache window through the seeded fetch time, that an
 * empty list is requested once, that a report is sent only once, and that sharing falls back to
 * text without the permission.
 */
package com.norbera.musicdownloader.SplashExit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.norbera.musicdownloader.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import api.AppConfig;
import host.AppHost;

/** The start screen (StartActivity); the rules of its app list cache and install report. */
public class FrontStartScreenTest extends FrontHost {

    @Test
    public void startScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity start = start();
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        assertEquals(124, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // gm already reads "1" when start returns, before the background report reaches the
        // server.
        assertEquals("1", gm());
        List<String> reports = AppHost.server.installReports;
        waitFor(() -> !reports.isEmpty() && grid(start).getAdapter() != null);
        // Exactly one report arrives, carrying the app name the splash title shows.
        assertEquals("[app_name=Music Player]", reports.toString());
        GridView grid = grid(start);
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals("market://search?q=pub:Sample+Apps|http://moreapps.example/images/sample_banner.png|"
                        + "market://details?id=com.example.sampleapp1|http://moreapps.example/images/sample_fullscreen.png|"
                        + "market://details?id=com.example.sampleapp2",
                String.join("|", AppConfig.acLink, AppConfig.bannerImageUrl, AppConfig.bannerLink,
                        AppConfig.fullscreenImageUrl, AppConfig.fullscreenLink));
        // Position 4 counts from zero, so the click opens the fifth listed app, sampleapp5.
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        assertEquals(Uri.parse("market://details?id=com.example.sampleapp5"), next(start).getData());
        start.findViewById(R.id.m_rate).performClick();
        assertEquals(Uri.parse("market://details?id=com.norbera.musicdownloader"), next(start).getData());
        // Once write permission is granted, the share chooser carries the banner image as a
        // stream, which assertShared requires.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start.findViewById(R.id.m_share).performClick();
        assertShared(next(start));
        start.findViewById(R.id.t_start).performClick();
        assertEquals(MainActivity.class.getName(), nextClass(start));
        // Back on the start screen opens the exit screen rather than finishing.
        start.onBackPressed();
        assertEquals(BackActivity.class.getName(), nextClass(start));
    }

    /** A chooser over a SEND of the banner image with the share text. */
    static void assertShared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals(AppConfig.shareText, send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutStoragePermissionBothScreensShareTheTextAlone() {
        markReported();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity start = start();
        start.findViewById(R.id.m_share).performClick();
        MainActivity main = main();
        main.findViewById(R.id.share).performClick();
        for (Intent chooser : new Intent[]{next(start), next(main)}) {
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(AppConfig.shareText, send.getStringExtra(Intent.EXTRA_TEXT));
            assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void anEmptyAppListIsAskedForOnce() throws Exception {
        markReported();
        // An empty data array is still an answer: after settling, exactly one request is counted.
        AppHost.server.appList = "{\"data\":[]}".getBytes();
        start();
        settle();
        assertEquals(1, AppHost.server.appListRequests.get());
    }

    @Test
    public void appListIsCachedForSixHours() throws Exception {
        markReported();
        // A list cached 5.9 hours ago is inside the window: its one app shows and nothing is
        // fetched.
        cache(5.9, "Fresh");
        assertEquals(1, grid(start()).getAdapter().getCount());
        settle();
        assertEquals(0, AppHost.server.appListRequests.get());
        // Offline, even a 6.1-hour-old cache is shown without a request. Back online, the stale
        // cache is replaced by the server's ten apps in a single request.
        AppHost.setOnline(false);
        cache(6.1, "Old");
        assertEquals(1, grid(start()).getAdapter().getCount());
        settle();
        assertEquals(0, AppHost.server.appListRequests.get());
        AppHost.setOnline(true);
        StartActivity start = start();
        waitFor(() -> grid(start).getAdapter() != null);
        assertEquals(10, grid(start).getAdapter().getCount());
        assertEquals(1, AppHost.server.appListRequests.get());
    }

    @Test
    public void installReportGoesOnceOnTheFirstOnlineLaunch() throws Exception {
        // The cached list lets the offline launch fill its grid; that launch records "0", and only
        // the next online launch turns it into "1".
        cache(1, "Cached");
        AppHost.setOnline(false);
        start();
        assertEquals("0", gm());
        AppHost.setOnline(true);
        start();
        assertEquals("1", gm());
        waitFor(() -> !AppHost.server.installReports.isEmpty());
        // A third launch after the report was received must send no second one.
        start();
        settle();
        assertEquals(1, AppHost.server.installReports.size());
    }
}
