/*
 * Tests of SplashActivity's timed hand-off: the title with its bundled font, the start screen and
 * Google interstitial at exactly five seconds, and a System.exit when the splash was paused before
 * then.
 */
package com.norbera.musicdownloader.SplashExit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import com.norbera.musicdownloader.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

import java.security.Permission;

/** The splash screen (SplashActivity). */
public class FrontSplashTest extends FrontHost {

    @Test
    public void showsTitleThenOpensStartScreenWithInterstitialAfterFiveSeconds() {
        com.google.android.gms.ads.InterstitialAd.fill = true;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView title = splash.findViewById(R.id.text);
        assertEquals("Music Player", title.getText().toString());
        ShadowTypeface font = Shadow.extract(title.getTypeface());
        assertTrue(font.getFontDescription().getFamilyName().endsWith("splah_font.OTF"));
        // At 4900 ms nothing has started; the remaining 100 ms reach the five-second mark.
        idleFor(4900);
        assertNull(next(splash));
        assertNull(com.google.android.gms.ads.InterstitialAd.showing);
        idleFor(100);
        assertEquals(StartActivity.class.getName(), nextClass(splash));
        assertTrue(splash.isFinishing());
        assertNotNull(com.google.android.gms.ads.InterstitialAd.showing);
    }

    @Test
    @SuppressWarnings("removal")
    public void pausedBeforeFiveSecondsTheAppExits() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idleFor(2000);
        splash.pause();
        SecurityManager before = System.getSecurityManager();
        // This temporary SecurityManager turns System.exit into a SecurityException carrying the
        // status, so the test process survives to check it. checkPermission is emptied so only
        // exit is blocked, and finally restores the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // 3000 ms on top of the 2000 already idled reach the five-second mark, when the paused
            // splash exits.
            idleFor(3000);
            fail("no System.exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(splash.get().isFinishing());
        assertNull(next(splash.get()));
    }
}
