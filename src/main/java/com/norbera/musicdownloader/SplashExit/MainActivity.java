/*
 * Runs the app's main menu screen. Five image buttons route through onClick to rating, the privacy
 * page, sharing, a more-apps link, and the start path, which may first ask for storage access
 * before opening FirstActivity. At creation it requests a Google interstitial, tries a Facebook
 * native ad and a house promo drawn from StartActivity's static lists. Unless
 * SortableFragment.exiting is set, it also covers the screen with a progress overlay while a
 * Facebook interstitial loads and then shows itself. Each ad path checks connectivity first and
 * falls back to a static banner layout when offline.
 */
package com.norbera.musicdownloader.SplashExit;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.activities.FirstActivity;
import com.norbera.musicdownloader.activities.SortableFragment;
import com.squareup.picasso.Picasso;
import app.prefs.AppPrefs;
import api.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView rateButton, privacyButton, startButton, moreButton;
    private ImageView shareButton;
    private LinearLayout adLayout;
    private ImageView appIconView, bannerView;
    private RatingBar ratingBar;
    private TextView callToInstallView, appNameView;
    /**
     * Index into StartActivity's promo lists, written by showAppPromo and read later by the
     * install click listener.
     */
    private int randomIndex;
    private AppPrefs configStore;
    /**
     * Facebook interstitial, rebuilt on each loadInterstitialAd call and shown as soon as it
     * loads; released in onDestroy.
     */
    private InterstitialAd interstitialAd;
    /**
     * Set by the first back press in offline double-press mode; a task posted for 2 s later clears
     * it again.
     */
    boolean exitPressed = false;
    /**
     * Google interstitial, created once in onCreate and reloaded after every close.
     */
    private com.google.android.gms.ads.InterstitialAd interstitial;
    private RelativeLayout adProgressLayout;
    private LinearLayout bannerLayout;
    private String logTag;
    private NativeAd nativeAd;
    LinearLayout nativeAdContainer;
    private LinearLayout adUnitView;

    /**
     * Inflates the native ad layout into its container, fills the text views from the ad, then
     * hands the views to the SDK so it can track clicks and impressions.
     */
    private void renderNativeAd(final NativeAd ad) {
        // Detaches the ad from any views it was registered with before, ahead of the new
        // registration below.
        ad.unregisterView();
        nativeAdContainer = findViewById(R.id.native_ad_container);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with attach set to false and added explicitly on the next line, so each call
        // appends one more unit view to the container.
        adUnitView = (LinearLayout) layoutInflater.inflate(R.layout.ad_unit_native, nativeAdContainer, false);
        nativeAdContainer.addView(adUnitView);
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(this, ad, true);
        // Index 0 puts the AdChoices view first in its container.
        adChoicesContainer.addView(adChoicesView, 0);
        AdIconView nativeAdIcon = adUnitView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adUnitView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adUnitView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adUnitView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adUnitView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adUnitView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adUnitView.findViewById(R.id.native_ad_call_to_action);
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdBody.setText(ad.getAdBodyText());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        // INVISIBLE, unlike GONE, keeps the button's space in the layout when there is no call to
        // action.
        nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        sponsoredLabel.setText(ad.getSponsoredTranslation());
        // Only the title and the call-to-action button are passed as clickable; the media and icon
        // views are given to the SDK separately.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        ad.registerViewForInteraction(
                adUnitView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }

    /**
     * Creates a fresh Facebook interstitial and starts loading it; the listener either shows it or
     * hides the progress overlay, which must already be assigned.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial));
        interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Skips showing when the field no longer holds a loaded ad.
                if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
                    return;
                }
                // The overlay is hidden before the ad appears, so it is not left behind once the
                // ad closes.
                adProgressLayout.setVisibility(View.GONE);
                interstitialAd.show();
            }

            public void onError(Ad ad, AdError error) {
                Log.i("hr", "onError:n " + error.getErrorCode() + " " + error.getErrorMessage());
                // After a failure the overlay stays up another 2 s, unless the 5-s timer started
                // in onCreate has already hidden it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }


            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();
    }

    /**
     * Shares AppConfig.shareText along with the banner drawable as an image.
     */
    private void shareImage() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, AppConfig.shareText);
        Bitmap banner = BitmapFactory.decodeResource(getResources(), R.drawable.banner);
        // insertImage answers null when the image store refuses the banner: the text goes alone then.
        String image = MediaStore.Images.Media.insertImage(getContentResolver(), banner, null, null);
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
        }
        startActivity(Intent.createChooser(intent, "Share Image using"));
    }

    private void openFirstActivity() {
        startActivity(new Intent(getApplicationContext(), FirstActivity.class));
        // Called after startActivity; when no ad has loaded yet, only the new screen appears.
        showInterstitial();
    }


    /**
     * When online, fills the promo views with one randomly chosen app from StartActivity's lists;
     * offline, or when all four lists are empty, it shows the static banner instead.
     */
    private void showAppPromo() {
        if (isNetworkAvailable()) {
            bannerLayout.setVisibility(View.GONE);
            adLayout.setVisibility(View.VISIBLE);
            appIconView = findViewById(R.id.ad_app_icon);
            ratingBar = findViewById(R.id.ad_stars);
            bannerView = findViewById(R.id.ad_banner);
            callToInstallView = findViewById(R.id.ad_call_to_install);
            appNameView = findViewById(R.id.ad_appname);
            Random random = new Random();
            // StartActivity fills the four promo lists together, so the draw stays within their
            // size; at least 1, so empty lists never divide by zero. Only the last draw is kept.
            int size = Math.max(1, StartActivity.appNames.size());
            // Worked example: with three apps, a draw of 71234 gives 71234 % 3 = 2, which selects
            // the third entry.
            randomIndex = random.nextInt(100000) % size;
            randomIndex = random.nextInt(100000) % size;
            randomIndex = random.nextInt(100000) % size;
            randomIndex = random.nextInt(100000) % size;
            // The banner fallback applies only when all four lists are empty at once.
            if (StartActivity.bannerUrls.isEmpty() && StartActivity.appLinks.isEmpty() && StartActivity.iconUrls.isEmpty() && StartActivity.appNames.isEmpty()) {
                adLayout.setVisibility(View.GONE);
                bannerLayout.setVisibility(View.VISIBLE);
            } else {
                Picasso.with(this).load(StartActivity.iconUrls.get(randomIndex)).into(appIconView);
                Picasso.with(this).load(StartActivity.bannerUrls.get(randomIndex)).into(bannerView);
                appNameView.setText(StartActivity.appNames.get(randomIndex));
                // Every promoted app shows the same fixed 4-star rating.
                ratingBar.setRating(4.f);
                callToInstallView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // randomIndex is read at click time, so a later showAppPromo call changes
                        // which link this button opens.
                        Uri uri = Uri.parse(StartActivity.appLinks.get(randomIndex));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // With no app to handle the link, startActivity throws
                            // ActivityNotFoundException; a toast is shown instead of a crash.
                            Toast.makeText(MainActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * When online, shows the native ad container and starts a Facebook native ad load that renders
     * on success; offline, it shows the static banner instead.
     */
    private void loadNativeAd() {
        nativeAdContainer = findViewById(R.id.native_ad_container);
        if (isNetworkAvailable()) {
            bannerLayout.setVisibility(View.GONE);
            nativeAdContainer.setVisibility(View.VISIBLE);
            nativeAd = new NativeAd(this, getString(R.string.native_fb));
            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                    Log.e(logTag, "Native ad downloading all assets.");
                }


                @Override
                public void onError(Ad ad, AdError adError) {
                    // On failure nothing is hidden, so whatever showAppPromo displayed stays in
                    // place.
                    Log.e(logTag, "Fail" + adError.getErrorMessage());
                }


                @Override
                public void onAdLoaded(Ad ad) {
                    // Ignores callbacks for any ad other than the one currently held in nativeAd.
                    if (nativeAd == null || nativeAd != ad) {
                        return;
                    }
                    // The house promo is hidden, so a loaded native ad replaces it.
                    adLayout.setVisibility(View.GONE);
                    renderNativeAd(nativeAd);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    Log.d(logTag, "Native ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Log.d(logTag, "Native ad impression logged!");
                }
            });
            nativeAd.loadAd();
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
            nativeAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Google interstitial. In the listener, onAdClosed() requests a new ad, so another one gets loaded
     * after each use.
     */
    private com.google.android.gms.ads.InterstitialAd createInterstitial() {
        com.google.android.gms.ads.InterstitialAd interstitial = new com.google.android.gms.ads.InterstitialAd(this);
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
     * Loads into the interstitial field, so createInterstitial must already have been assigned, as
     * onCreate does.
     */
    private void requestInterstitial() {
        AdRequest.Builder builder = new AdRequest.Builder();
        interstitial.loadAd(builder.build());
    }

    /**
     * Shows only if isLoaded() reports the ad is ready. Otherwise nothing is shown and no load is started
     * here.
     */
    private void showInterstitial() {
        if (interstitial != null) {
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
        }
    }

    public void openMarket() {
        // Builds the store link from this app's own package name, through the market: scheme.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a connection that is still being set up as
        // available.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    /**
     * Goes to BackActivity unless no exit_json is stored and the device is offline; in that case a
     * second press within 2 s is needed to leave.
     */
    @Override
    public void onBackPressed() {
        // Example: a first press at 0 s sets the flag and shows a toast, and a second at 1.5 s
        // exits; a second press at 2.5 s finds the flag cleared and only shows the toast again.
        if (TextUtils.isEmpty(configStore.getString("exit_json")) && !isNetworkAvailable()) {
            if (exitPressed) {
                super.onBackPressed();
                return;
            }
            this.exitPressed = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    exitPressed = false;
                }
            }, 2000);
        } else {
            startActivity(new Intent(this, BackActivity.class));
            // This screen is finished, so it is not kept beneath BackActivity.
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rate:
                if (isNetworkAvailable()) {
                    openMarket();
                } else {
                    Toast.makeText(this, "Chek Your Internet Connection", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.privacy:
                startActivity(new Intent(getApplicationContext(), WebActivity.class));
                break;
            case R.id.share:
                shareImage();
                break;
            case R.id.start:
                // Runtime permission checks apply only from Android M (API 23); on older versions
                // the permission is granted at install.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // On this tap only the request (code 3) is made; FirstActivity is not
                        // opened.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                    } else {
                        openFirstActivity();
                    }
                } else {
                    openFirstActivity();
                }
                break;
            case R.id.more:
                // Opens AppConfig.acLink through ACTION_VIEW, with the same toast fallback when no
                // app can handle it.
                Uri uri = Uri.parse(AppConfig.acLink);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        configStore = AppPrefs.getInstance(this);
        // Must come before requestInterstitial, which loads into this field.
        interstitial = createInterstitial();
        requestInterstitial();
        // Both layouts must be found before loadNativeAd and showAppPromo, which toggle their
        // visibility.
        adLayout = findViewById(R.id.llAd);
        bannerLayout = findViewById(R.id.banner_layout);
        loadNativeAd();
        showAppPromo();
        rateButton = findViewById(R.id.rate);
        privacyButton = findViewById(R.id.privacy);
        startButton = findViewById(R.id.start);
        moreButton = findViewById(R.id.more);
        shareButton = findViewById(R.id.share);
        rateButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // Assigned before the timer and loadInterstitialAd, whose callbacks hide it.
        adProgressLayout = findViewById(R.id.ll_Ad_Progress);
        // SortableFragment.exiting skips both the overlay and the Facebook interstitial. The
        // Google interstitial is still requested above.
        if (SortableFragment.exiting) {
            adProgressLayout.setVisibility(View.GONE);
        } else {
            // Progress overlay hides after 5 s at the latest, or earlier once the interstitial loads or fails
            adProgressLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    adProgressLayout.setVisibility(View.GONE);
                }
            }, 5000);
            loadInterstitialAd();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases both Facebook ads, so their listeners neither act on nor hold this screen.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }
}
