// Stand-in for the Facebook Audience Network SDK's NativeAd (com.facebook.ads), serving no ads:
// a load answers with a no-fill error on the main thread, unless a test hands it an ad with deliver().
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAd implements Ad {
    /** Test hook: the texts of the ad the next load delivers (set by deliver), or null for no fill. */
    public static String[] nextAd;

    private NativeAdListener listener;
    private String[] texts;
    private final List<View> clickables = new ArrayList<>();

    /**
     * The placement id is ignored here, unlike the SDK, which loads ads for it.
     */
    public NativeAd(Context context, String placementId) {
    }

    /** Test hook: the next load delivers an ad with these texts instead of failing with no fill. */
    public static void deliver(String advertiserName, String body, String socialContext, String callToAction) {
        nextAd = new String[]{advertiserName, body, socialContext, callToAction};
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        final String[] ad = nextAd;
        nextAd = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                texts = ad;
                if (listener == null) {
                    return;
                }
                if (ad != null) {
                    listener.onMediaDownloaded(NativeAd.this);
                    listener.onAdLoaded(NativeAd.this);
                } else {
                    listener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    private String text(int index) {
        return texts == null ? null : texts[index];
    }

    public String getAdvertiserName() {
        return text(0);
    }

    public String getAdBodyText() {
        return text(1);
    }

    public String getAdSocialContext() {
        return text(2);
    }

    public String getAdCallToAction() {
        return text(3);
    }

    public boolean hasCallToAction() {
        return text(3) != null;
    }

    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    /** The listed views become the ad's clickable parts; showing them logs an impression. */
    public void registerViewForInteraction(View adView, MediaView mediaView, AdIconView iconView, List<View> clickableViews) {
        unregisterView();
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View view : clickableViews) {
            view.setOnClickListener(click);
            clickables.add(view);
        }
        // Logs the impression at once on registering; the SDK waits until the ad shows on screen.
        if (listener != null) {
            listener.onLoggingImpression(this);
        }
    }

    /** Releases the ad: its listener gets no further callback. */
    public void destroy() {
        listener = null;
    }

    public void unregisterView() {
        for (View view : clickables) {
            view.setOnClickListener(null);
        }
        clickables.clear();
    }
}
