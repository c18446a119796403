/*
 * Tests of WebActivity, which loads AppConfig.privacyLink into its WebView, sends non-web links
 * out as intents and toasts load errors. They also cover BackActivity's yes and no buttons.
 */
package com.norbera.musicdownloader.SplashExit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norbera.musicdownloader.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import api.AppConfig;

/** The privacy page (WebActivity) and the exit screen (BackActivity). */
public class FrontWebAndBackTest extends FrontHost {

    @Test
    @SuppressWarnings("deprecation")
    public void privacyPageLoadsTheLinkOpensOtherLinksAndToastsErrors() {
        // A changed link shows that the page reads AppConfig.privacyLink rather than a fixed
        // address.
        AppConfig.privacyLink = "http://moreapps.example/other.html";
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView view = web.findViewById(R.id.wvPrivacyPolicy);
        assertEquals("http://moreapps.example/other.html", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // false lets the WebView load https links itself, while the mailto link returns true and
        // is sent out with the same URI.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://moreapps.example/"));
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@b.example"));
        assertEquals(Uri.parse("mailto:a@b.example"), next(web).getData());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the toast shows the error's description text as
        // given.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", AppConfig.privacyLink);
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitScreenYesLeavesNoGoesBackToStart() {
        BackActivity back = Robolectric.buildActivity(BackActivity.class).setup().get();
        // Yes finishes without starting anything; no starts the start screen and finishes as well.
        back.findViewById(R.id.btn_exit_yes).performClick();
        assertTrue(back.isFinishing());
        assertNull(next(back));
        back = Robolectric.buildActivity(BackActivity.class).setup().get();
        back.findViewById(R.id.btn_exit_no).performClick();
        assertEquals(StartActivity.class.getName(), nextClass(back));
        assertTrue(back.isFinishing());
    }
}
