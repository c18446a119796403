// Stand-in for the Facebook Audience Network SDK's InterstitialAd (com.facebook.ads), serving no ads:
// a load answers with a no-fill error on the main thread, unless a test sets fill to deliver one (or
// unanswered, for a load that never answers).
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    /** Test hook: when true, loads deliver an ad instead of failing with no fill. */
    public static boolean fill;
    /** Test hook: when true, loads get no answer at all, as on a stalled network. */
    public static boolean unanswered;
    /** The ad on screen, for a test to see (and close with {@link #close()}). */
    public static InterstitialAd showing;

    private InterstitialAdListener listener;
    private boolean loaded;

    /**
     * The context and placement id are ignored, so every placement loads alike; the SDK requests
     * ads for the placement given.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        if (unanswered) {
            return;
        }
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = filled;
                if (listener == null) {
                    return;
                }
                if (filled) {
                    listener.onAdLoaded(InterstitialAd.this);
                } else {
                    listener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    /** Releases the ad: its listener gets no further callback. */
    public void destroy() {
        listener = null;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        showing = this;
        if (listener != null) {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
        }
        return true;
    }

    /** Test hook: the user closes the ad on screen. */
    public void close() {
        if (showing == this) {
            showing = null;
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        }
    }
}
