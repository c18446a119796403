/*
 * Shows a splash screen with a GIF and a title set in a font from the assets folder for five
 * seconds, while a Google interstitial loads. When the delay ends it opens StartActivity and shows
 * the interstitial if it is ready, or ends the app if the splash was paused in the meantime. The
 * back key ends the whole process.
 */
package com.norbera.musicdownloader.SplashExit;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.norbera.musicdownloader.R;

import pl.droidsonroids.gif.GifImageView;

public class SplashActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before the splash hands over to StartActivity.
     */
    private static int splashDelay = 5000;
    GifImageView gifView;
    TextView titleView;
    private InterstitialAd interstitialAd;
    /**
     * Cleared by onPause and read by the delayed task to choose between continuing and exiting.
     */
    public boolean isForeground = true;

    /**
     * Builds the interstitial; its listener loads a fresh ad after each close.
     */
    private InterstitialAd createInterstitial() {
        InterstitialAd interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("", "onAdFailedToLoad: " + errorCode);
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                requestInterstitial();
            }
        });
        return interstitial;
    }

    /**
     * Loads into interstitialAd, so createInterstitial must already have been assigned, as
     * onCreate does.
     */
    private void requestInterstitial() {
        AdRequest.Builder builder = new AdRequest.Builder();
        interstitialAd.loadAd(builder.build());
    }

    private void showInterstitial() {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Finishes the activity and then ends the whole process with status 0.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        interstitialAd = createInterstitial();
        requestInterstitial();
        titleView = findViewById(R.id.text);
        gifView = findViewById(R.id.gifimagview);
        Typeface myNewFont = Typeface.createFromAsset(getAssets(), "splah_font.OTF");
        titleView.setTypeface(myNewFont);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Leave the app instead if the splash was paused before the delay ran out
                if (isForeground) {
                    Intent intent = new Intent(SplashActivity.this, StartActivity.class);
                    startActivity(intent);
                    // Shown after StartActivity is launched and before the splash finishes; if no
                    // ad has loaded yet, nothing extra appears.
                    showInterstitial();
                    finish();
                } else {
                    // Takes the exit path through onBackPressed, which ends the process.
                    onBackPressed();
                }
            }
        }, splashDelay);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }
}
