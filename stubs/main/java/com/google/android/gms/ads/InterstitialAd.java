// Stand-in for the Google Mobile Ads SDK's InterstitialAd (com.google.android.gms.ads), serving no ads:
// a load answers with a no-fill error on the main thread, unless a test sets fill to deliver one.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    /** Test hook: when true, loads deliver an ad instead of failing with no fill. */
    public static boolean fill;
    /** The ad on screen, for a test to see (and close with {@link #close()}). */
    public static InterstitialAd showing;

    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** The unit id would pick the ad campaign; with no ads served it selects nothing. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored and no unit id is needed; the SDK throws if loadAd comes before
     * setAdUnitId.
     */
    public void loadAd(AdRequest request) {
        final boolean filled = fill;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = filled;
                if (listener == null) {
                    return;
                }
                if (filled) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        showing = this;
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    /** Test hook: the user closes the ad on screen. */
    public void close() {
        if (showing == this) {
            showing = null;
            if (listener != null) {
                listener.onAdClosed();
            }
        }
    }
}
