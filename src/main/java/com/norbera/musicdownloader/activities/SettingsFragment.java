/*
 * Shows a settings screen that reads three values from a private shared-preferences file into a
 * text field and two checkboxes, then writes each user change straight back with a synchronous
 * commit. The duration filter is stored in milliseconds but shown and typed in seconds, so loading
 * divides by 1000 and saving multiplies by 1000. On view creation it also shows a progress overlay
 * and starts loading an interstitial ad. The overlay is hidden when the ad loads, 2 s after a load
 * error, or after 5 s in any case. One editor, created in onCreateView, is shared by every
 * listener, and the listeners are attached only after it exists.
 */
package com.norbera.musicdownloader.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.helper.MusicApplication;

public class SettingsFragment extends Fragment {
    EditText durationInput;
    CheckBox includeSubfolderBox;
    CheckBox musicControlBox;
    SharedPreferences preferences;
    SharedPreferences.Editor prefsEditor;
    /**
     * Mirror the stored flags; they are read once to set the checkboxes and then kept in step by
     * the checkbox listeners.
     */
    boolean includeSubfolder;
    boolean showMusicControl;

    private InterstitialAd interstitialAd;
    private RelativeLayout adProgressLayout;
    /**
     * Creates a fresh ad object on each call, replacing the field, and the listener shows the ad
     * as soon as it reports loaded.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(getActivity(), getString(com.norbera.musicdownloader.R.string.fb_interstitial));
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // If the field was replaced or the ad is not ready, nothing is shown and the
                // overlay is left to the 5 s timer set in onCreateView.
                if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
                    return;
                }
                adProgressLayout.setVisibility(View.GONE);
                interstitialAd.show();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.i("hr", "onError:n " + adError.getErrorCode() + " " + adError.getErrorMessage());
                // Keeps the overlay up for 2 s after a failed load before hiding it.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        adProgressLayout.setVisibility(View.GONE);
                    }
                }, 2000);
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }
        };
        interstitialAd.setAdListener(interstitialAdListener);
        interstitialAd.loadAd();
    }

    @Override
    @SuppressLint("WrongConstant")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        adProgressLayout = (RelativeLayout) rootView.findViewById(R.id.ll_Ad_Progress);
        // The overlay appears at once and is hidden after 5 s even if the ad never answers, so the
        // screen cannot stay covered.
        adProgressLayout.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                adProgressLayout.setVisibility(View.GONE);
            }
        }, 5000);

        loadInterstitialAd();

        durationInput = (EditText) rootView.findViewById(R.id.txt_duration);
        includeSubfolderBox = (CheckBox) rootView.findViewById(R.id.chkIncludeSubFolder);
        musicControlBox = (CheckBox) rootView.findViewById(R.id.chkMusicControl);
        preferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Activity.MODE_PRIVATE);
        prefsEditor = preferences.edit();
        // When nothing is stored the default is 15000 ms, which the field shows as 15.
        long duration = preferences.getLong("com.norbera.musicdownloader.duration_filter", 15000);
        includeSubfolder = preferences.getBoolean("com.norbera.musicdownloader.include_subfolder", false);
        showMusicControl = preferences.getBoolean("com.norbera.musicdownloader.show_music_control", true);
        // Integer division drops partial seconds, so a stored 15500 is shown as "15".
        durationInput.setText(String.valueOf(duration / 1000));
        // The watcher is added after setText, so filling in the stored value does not write it
        // back.
        durationInput.addTextChangedListener(new DurationTextWatcher());
        // The checkbox is set before its listener is attached, so this initial state does not
        // trigger a save.
        if (showMusicControl) {
            musicControlBox.setChecked(true);
        }
        musicControlBox.setOnCheckedChangeListener(new MusicControlListener());
        if (includeSubfolder) {
            includeSubfolderBox.setChecked(true);
        }
        includeSubfolderBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Saved on every toggle, and the commit finishes before the field is
                        // updated.
                        prefsEditor.putBoolean("com.norbera.musicdownloader.include_subfolder",
                                isChecked);
                        prefsEditor.commit();
                        includeSubfolder = isChecked;
                    }
                });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 0 is acted on, and only while the shared service exists; other results
        // are ignored.
        if (requestCode == 0 && MusicApplication.musicService != null) {
            MusicApplication.musicService.loadSensorSettings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    class DurationTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Empty text is skipped, so clearing the field keeps the last saved value. Each
            // keystroke saves, so typing "30" stores 3000 and then 30000.
            if (!s.toString().isEmpty()) {
                prefsEditor.putLong("com.norbera.musicdownloader.duration_filter",
                        Long.parseLong(s.toString()) * 1000);
                prefsEditor.commit();
            }
        }

    }

    class MusicControlListener implements
            CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Written and committed on each toggle, the same way as the subfolder box.
            prefsEditor.putBoolean("com.norbera.musicdownloader.show_music_control", isChecked);
            prefsEditor.commit();
            showMusicControl = isChecked;
        }

    }
}
