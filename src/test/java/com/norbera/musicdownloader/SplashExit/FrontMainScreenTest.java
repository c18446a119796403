/*
 * Tests of MainActivity. Static fields on the ad SDK classes (fill, unanswered, deliver) decide
 * whether an ad loads, and showing records which interstitial appeared. The tests cover the
 * buttons with the read permission denied and then granted, and the promo card, which is filled
 * from StartActivity's static lists or replaced by the static banner or a native ad. They also pin
 * the progress overlay's timing by advancing the looper clock.
 */
package com.norbera.musicdownloader.SplashExit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.activities.FirstActivity;
import com.norbera.musicdownloader.activities.SortableFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;

/** The main screen (MainActivity); its promo card, Facebook ads and progress overlay rules. */
public class FrontMainScreenTest extends FrontHost {

    @Test
    public void mainScreen() throws Exception {
        StartActivity start = start();
        // Waiting for the grid ensures the app list was fetched and StartActivity's lists filled
        // before the main screen reads them.
        waitFor(() -> grid(start).getAdapter() != null);
        com.google.android.gms.ads.InterstitialAd.fill = true;
        com.facebook.ads.InterstitialAd.fill = true;
        // With read access denied, the start button asks for the permission instead of opening the
        // music screens.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = main();
        assertEquals(View.GONE, overlay(main));
        assertNotNull(com.facebook.ads.InterstitialAd.showing);
        main.findViewById(R.id.start).performClick();
        // 3 is the start button's request code. The started intent that follows is the permission
        // dialog, so it is consumed before checking that nothing else was started.
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        next(main); // the permission dialog
        assertNull(next(main));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.start).performClick();
        assertEquals(FirstActivity.class.getName(), nextClass(main));
        // The Google interstitial appears on opening the music screens; the Facebook one already
        // appeared on arrival.
        assertNotNull(com.google.android.gms.ads.InterstitialAd.showing);
        main.findViewById(R.id.rate).performClick();
        assertEquals(Uri.parse("market://details?id=com.norbera.musicdownloader"), next(main).getData());
        main.findViewById(R.id.privacy).performClick();
        assertEquals(WebActivity.class.getName(), nextClass(main));
        main.findViewById(R.id.share).performClick();
        FrontStartScreenTest.assertShared(next(main));
        main.findViewById(R.id.more).performClick();
        assertEquals(Uri.parse("market://search?q=pub:Sample+Apps"), next(main).getData());
    }

    @Test
    public void promoCardShowsAListedAppElseTheStaticBanner() {
        assertEquals(View.VISIBLE, main().findViewById(R.id.banner_layout).getVisibility());
        // Two listed apps mean each opening may show either one, so the check only requires the
        // shown name to be in the list.
        for (int i = 0; i < 2; i++) {
            StartActivity.appNames.add("App " + i);
            StartActivity.appLinks.add("market://details?id=app" + i);
            StartActivity.iconUrls.add("icon");
            StartActivity.bannerUrls.add("banner");
        }
        MainActivity main;
        // Eight openings check the card's name, rating and install link against whichever listed
        // app is shown each time.
        for (int opened = 0; opened < 8; opened++) {
            main = main();
            assertEquals(View.GONE, main.findViewById(R.id.banner_layout).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.llAd).getVisibility());
            String name = ((TextView) main.findViewById(R.id.ad_appname)).getText().toString();
            assertTrue(name, StartActivity.appNames.contains(name));
            assertEquals(4f, ((RatingBar) main.findViewById(R.id.ad_stars)).getRating(), 0f);
            main.findViewById(R.id.ad_call_to_install).performClick();
            // substring(4) drops "App ", so "App 1" must open the details page for app1.
            assertEquals(Uri.parse("market://details?id=app" + name.substring(4)), next(main).getData());
        }
        // Offline, the card falls back to the static banner even though the lists are still
        // filled.
        AppHost.setOnline(false);
        main = main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.banner_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llAd).getVisibility());
    }

    @Test
    public void facebookNativeAdTakesThePromoCardsPlace() {
        com.facebook.ads.NativeAd.deliver("Advertiser", "Body", "Social", "Install");
        MainActivity main = main();
        View ad = ((android.view.ViewGroup) main.findViewById(R.id.native_ad_container)).getChildAt(0);
        assertEquals("Advertiser", ((TextView) ad.findViewById(R.id.native_ad_title)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.llAd).getVisibility());
    }

    @Test
    public void aClosedMainScreenTakesNoLateAd() {
        com.facebook.ads.InterstitialAd.fill = true;
        com.facebook.ads.NativeAd.deliver("Advertiser", "Body", "Social", "Install");
        // The activity is destroyed before the looper runs, so ad callbacks arrive late and must
        // neither show the interstitial nor add the native view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().destroy().get();
        idleFor(0);
        assertNull(com.facebook.ads.InterstitialAd.showing);
        assertEquals(0, ((android.view.ViewGroup) main.findViewById(R.id.native_ad_container)).getChildCount());
    }

    @Test
    public void overlayGoesTwoSecondsAfterAnAdErrorOrFiveWhenUnanswered() {
        // Without fill the interstitial errors: the overlay must still be visible at 1999 ms and
        // gone at 2000.
        assertOverlayGoneAfter(2000);
        com.facebook.ads.InterstitialAd.unanswered = true;
        // unanswered keeps the ad from ever calling back, so only the five-second timeout hides
        // the overlay, and no ad is shown.
        assertOverlayGoneAfter(5000);
        assertNull(com.facebook.ads.InterstitialAd.showing);
    }

    private static void assertOverlayGoneAfter(long millis) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // Idling to one millisecond short and then one more pins the hiding to exactly the given
        // delay.
        idleFor(millis - 1);
        assertEquals(View.VISIBLE, overlay(main));
        idleFor(1);
        assertEquals(View.GONE, overlay(main));
    }

    @Test
    public void comingBackFromTheMusicScreensSkipsOverlayAndInterstitial() {
        // With the exiting flag set, even a filled interstitial is not shown after five seconds,
        // and the overlay never appears.
        SortableFragment.exiting = true;
        com.facebook.ads.InterstitialAd.fill = true;
        MainActivity main = main();
        assertEquals(View.GONE, overlay(main));
        idleFor(5000);
        assertNull(com.facebook.ads.InterstitialAd.showing);
    }

    private static int overlay(MainActivity main) {
        return main.findViewById(R.id.ll_Ad_Progress).getVisibility();
    }
}
