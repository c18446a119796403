/*
 * Tests of the offline branches. The install report is marked sent and a one-hour-old app list is
 * cached, so the screens have nothing they must fetch.
 */
package com.norbera.musicdownloader.SplashExit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbera.musicdownloader.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

/** Rules of the offline branches: rate toasts; back is a double-back exit unless exit_json is stored. */
public class FrontOfflineTest extends FrontHost {

    @Before
    public void offline() {
        markReported();
        cache(1, "Cached");
        AppHost.setOnline(false);
    }

    @Test
    public void rateToasts() {
        StartActivity start = start();
        start.findViewById(R.id.m_rate).performClick();
        assertEquals("Chek Your Internet Connection", ShadowToast.getTextOfLatestToast());
        assertNull(next(start));
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity main = main();
        main.onBackPressed();
        // A second press 2000 ms after the first is too late: it only toasts again.
        idleFor(2000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // The third press comes one second after the second, inside the window, so the activity
        // finishes without starting another screen.
        idleFor(1000);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(next(main));
    }

    @Test
    public void backWithExitJsonOpensTheExitScreen() {
        prefs().putString("exit_json", "{}");
        MainActivity main = main();
        main.onBackPressed();
        assertEquals(BackActivity.class.getName(), nextClass(main));
    }
}
