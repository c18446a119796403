/*
 * Drives a global Equalizer and BassBoost on audio session 0 from up to eight band sliders, a bass
 * slider, a preset spinner and an on/off switch in the options menu. onCreate reads the theme
 * colour. onCreateView restores saved slider positions from shared preferences and builds the
 * preset list. onCreateOptionsMenu then wires the switch and tints the controls, using views that
 * onCreateView created. Slider moves go through onProgressChanged, which applies the value to the
 * matching effect and commits it to preferences; preset choices and the switch save their results
 * the same way, and onDestroyView releases both effects.
 */
package com.norbera.musicdownloader.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.helper.MusicUtils;

import java.util.ArrayList;

/**
 * Serves as the one listener for all nine sliders; onProgressChanged tells them apart by comparing
 * references.
 */
public class EqualizerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    private BassBoost bassBoost = null;
    private Equalizer equalizer = null;

    /**
     * Band level range in millibels as reported by the equalizer, refreshed in onCreateView and
     * after each preset; used to convert between the 0 to 100 slider scale and millibels.
     */
    private int maxLevel = 100, minLevel = 0;

    private SeekBar bassBoostSlider = null;
    /**
     * Fixed at eight slots; the band loops stop at both bandCount and 8, and slots from bandCount
     * onward are hidden in onCreateView.
     */
    private SeekBar[] bandSliders = new SeekBar[8];

    private TextView bassBoostLabel = null;
    private Switch equalizerSwitch;

    /**
     * skipNextPresetSelection is set true before the spinner listener is attached, so the
     * selection event that comes with setup is ignored.
     */
    private boolean equalizerEnabled, skipNextPresetSelection;
    /**
     * Saved slider positions per band on the 0 to 100 scale, where 50 is the centre; accentColor
     * is computed once in onCreate.
     */
    private int bassBoostStrength, band1Level, band2Level, band3Level, band4Level, band5Level, band6Level,
            band7Level, band8Level, bandCount, accentColor;
    /**
     * Kept for the fragment's lifetime; every change is written with commit, which saves
     * synchronously.
     */
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private String themeColor;
    private Spinner presetSpinner;

    @SuppressLint({"WrongConstant", "ResourceType"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_equalizer, container, false);

        // Same preference file that onCreate reads the theme colour from.
        prefs = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Get equalizer values from preferences
        equalizerEnabled = prefs.getBoolean("com.norbera.musicdownloader.is_equalizer", false);
        // Strength defaults to 0, so bass boost starts disabled until the slider is raised.
        bassBoostStrength = prefs.getInt("com.norbera.musicdownloader.bass_boost", 0);
        // Default 50 puts each band slider at its centre.
        band1Level = prefs.getInt("com.norbera.musicdownloader.band1", 50);
        band2Level = prefs.getInt("com.norbera.musicdownloader.band2", 50);
        band3Level = prefs.getInt("com.norbera.musicdownloader.band3", 50);
        band4Level = prefs.getInt("com.norbera.musicdownloader.band4", 50);
        band5Level = prefs.getInt("com.norbera.musicdownloader.band5", 50);
        band6Level = prefs.getInt("com.norbera.musicdownloader.band6", 50);
        band7Level = prefs.getInt("com.norbera.musicdownloader.band7", 50);
        band8Level = prefs.getInt("com.norbera.musicdownloader.band8", 50);

        // Set up bass boost slider
        bassBoostSlider = rootView.findViewById(R.id.bass_boost);
        // The listener is attached before the saved strength is restored, so that setProgress,
        // which notifies the listener when the value changes, also pushes the strength to
        // BassBoost through onProgressChanged.
        bassBoostSlider.setOnSeekBarChangeListener(this);
        bassBoostLabel = rootView.findViewById(R.id.txtBass);

        bandSliders[0] = rootView.findViewById(R.id.slider_1);
        bandSliders[1] = rootView.findViewById(R.id.slider_2);
        bandSliders[2] = rootView.findViewById(R.id.slider_3);
        bandSliders[3] = rootView.findViewById(R.id.slider_4);
        bandSliders[4] = rootView.findViewById(R.id.slider_5);
        bandSliders[5] = rootView.findViewById(R.id.slider_6);
        bandSliders[6] = rootView.findViewById(R.id.slider_7);
        bandSliders[7] = rootView.findViewById(R.id.slider_8);

        // Audio session 0 attaches the effect to the global output mix rather than to one player;
        // priority 0 is the normal priority.
        equalizer = new Equalizer(/*priority*/ 0, /*audioSession*/ 0);

        if (equalizer != null) {
            // Apply the saved on/off state
            equalizer.setEnabled(equalizerEnabled);
            // bandCount stays 0, as set in onCreate, until this line, so the band loops do nothing
            // before it.
            bandCount = equalizer.getNumberOfBands();

            // Two values, minimum then maximum band level in millibels.
            short[] levelRange = equalizer.getBandLevelRange();
            minLevel = levelRange[0];
            maxLevel = levelRange[1];

            // Set equalizer sliders from the saved values
            for (short i = 0; i < bandCount && i < 8; i++) {
                equalizer.getBandFreqRange(i);

                // Add event handler
                bandSliders[i].setOnSeekBarChangeListener(this);

                // Set slider values
                if (i == 0) bandSliders[i].setProgress(band1Level);
                else if (i == 1) bandSliders[i].setProgress(band2Level);
                else if (i == 2) bandSliders[i].setProgress(band3Level);
                else if (i == 3) bandSliders[i].setProgress(band4Level);
                else if (i == 4) bandSliders[i].setProgress(band5Level);
                else if (i == 5) bandSliders[i].setProgress(band6Level);
                else if (i == 6) bandSliders[i].setProgress(band7Level);
                else if (i == 7) bandSliders[i].setProgress(band8Level);
            }
        }

        // Hide the equalizer sliders that exceed the number of bands
        for (short i = (short) bandCount; i < 8; i++)
            bandSliders[i].setVisibility(View.GONE);

        // Now handle the bass boost slider
        bassBoost = new BassBoost(/*priority*/ 0, /*audioSession*/ 0);

        if (bassBoost != null) {
            bassBoostSlider.setProgress(bassBoostStrength);
        } else {
            bassBoostSlider.setVisibility(View.GONE);
            bassBoostLabel.setVisibility(View.GONE);
        }

        // Now creating spinner with names of presets
        ArrayList<String> spinnerArray = new ArrayList<>();
        // The adapter wraps spinnerArray itself; names are added before setAdapter, so the spinner
        // shows them from the start.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, spinnerArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        presetSpinner = rootView.findViewById(R.id.spinner);

        // Loops through all presets to add them to the list shown in the spinner
        for (short i = 0; i < equalizer.getNumberOfPresets(); ++i)
            spinnerArray.add(equalizer.getPresetName(i));

        presetSpinner.setAdapter(spinnerAdapter);
        // Reset for every new view, since each new listener gets an initial selection of position
        // 0 that would otherwise overwrite the saved band levels.
        skipNextPresetSelection = true;
        presetSpinner.setOnItemSelectedListener(new PresetSelectedListener());

        // Restoring slider positions above went through onProgressChanged into the effects, so
        // these calls reset the sliders from the levels and the rounded strength the effects now
        // report.
        syncBandSliders();
        syncBassBoost();

        return rootView;
    }

    /**
     * Called because onCreate sets setHasOptionsMenu(true); updateSliderEnabled here uses
     * presetSpinner and bassBoostSlider from onCreateView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu
        inflater.inflate(R.menu.menu_switch, menu);

        MenuItem item = menu.findItem(R.id.menu_switch);
        // The menu item's action view is the Switch; it is checked before its listener is
        // attached, so restoring the state shows no toast and saves nothing.
        equalizerSwitch = (Switch) item.getActionView();
        equalizerSwitch.setChecked(equalizerEnabled);
        updateSliderEnabled();
        equalizerSwitch.setOnCheckedChangeListener(new EqualizerSwitchListener());

        // applyTint ends in updateSwitchColor, which uses equalizerSwitch, so this call must stay
        // after that field is set.
        applyTint();
    }

    /**
     * Turns the equalizer on or off and saves the state
     */
    class EqualizerSwitchListener implements Switch.OnCheckedChangeListener {
        @Override
        @SuppressLint("WrongConstant")
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            equalizer.setEnabled(isChecked);
            // Bass boost runs only when the switch is on and strength is above zero, the same rule
            // onProgressChanged applies.
            bassBoost.setEnabled(isChecked && bassBoostSlider.getProgress() > 0);
            // Updated before updateSliderEnabled and updateSwitchColor, which both read this
            // field.
            equalizerEnabled = isChecked;

            if (equalizerEnabled)
                Toast.makeText(getActivity(), "Equalizer On", Toast.LENGTH_SHORT).show();
            else Toast.makeText(getActivity(), "Equalizer Off", Toast.LENGTH_SHORT).show();

            updateSliderEnabled();
            updateSwitchColor();

            prefsEditor.putBoolean("com.norbera.musicdownloader.is_equalizer", isChecked);
            prefsEditor.commit();
        }
    }

    /**
     * Greys out every control while the equalizer is off; needs the views set in onCreateView.
     */
    private void updateSliderEnabled() {
        // Enable or disable sliders based on the switch states
        for (short i = 0; i < bandCount && i < 8; i++) {
            bandSliders[i].setEnabled(equalizerEnabled);
        }

        bassBoostSlider.setEnabled(equalizerEnabled);
        presetSpinner.setEnabled(equalizerEnabled);
    }

    /**
     * Tints the sliders with the accent color
     */
    public void applyTint() {
        // Slider tinting needs API 21 or later; older devices only get the switch colour below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colour the equalizer and bass boost sliders
            for (short i = 0; i < bandCount && i < 8; i++) {
                equalizer.getBandFreqRange(i);
                // SRC_ATOP keeps the drawable's shape and transparency but replaces its colour
                // with the accent.
                bandSliders[i].getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                bandSliders[i].getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            }

            bassBoostSlider.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            bassBoostSlider.getThumb().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        }

        updateSwitchColor();
    }

    /**
     * Sets the band sliders from the current equalizer band levels
     */
    public void syncBandSliders() {
        // Maps millibels to the slider: with a range of -1500 to 1500, a level of 750 gives
        // 750*100/3000+50 = 75, and a level of 0 gives 50, the centre.
        for (short i = 0; i < bandCount && i < 8; ++i) {
            short currentLevel;

            // Without an equalizer each slider is placed at the centre.
            if (equalizer != null)
                currentLevel = equalizer.getBandLevel(i);
            else currentLevel = 0;

            bandSliders[i].setProgress(
                    ((currentLevel * 100) / (maxLevel - minLevel)) + 50);
        }
    }

    /**
     * Set the bass boost slider from the current effect strength
     */
    public void syncBassBoost() {
        if (bassBoost != null) {
            // Shows the strength as the effect reports it, rounded, rather than the value last
            // sent.
            bassBoostSlider.setProgress(bassBoost.getRoundedStrength());
        } else {
            bassBoostSlider.setProgress(0);
        }
    }

    /**
     * Set color filter for the switch
     */
    @SuppressLint("NewApi")
    public void updateSwitchColor() {
        // Accent colour when on; when off, a colour string from resources parsed with
        // Color.parseColor.
        if (equalizerEnabled) {
            equalizerSwitch.getThumbDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            equalizerSwitch.getTrackDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            equalizerSwitch.getThumbDrawable().setColorFilter(Color.parseColor(getResources().
                    getString(R.string.default_switch_off_color)), PorterDuff.Mode.SRC_ATOP);

            equalizerSwitch.getTrackDrawable().setColorFilter(Color.parseColor(getResources().
                    getString(R.string.default_switch_off_color)), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // bandCount stays 0 until onCreateView reads it from the equalizer.
        skipNextPresetSelection = true;
        bandCount = 0;

        themeColor = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString("com.norbera.musicdownloader.theme_color_body",
                        getResources().getString(R.string.default_body_color));

        // Derived from the theme body colour with MusicUtils.scaleColor and factor 3.5, before any
        // view exists, so tinting can use it later.
        accentColor = MusicUtils.scaleColor(themeColor, 3.5);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees both effects when the view goes away; the next onCreateView builds new ones.
        equalizer.release();
        bassBoost.release();
    }

    /**
     * Applies the selected preset and saves the resulting band levels
     */
    class PresetSelectedListener implements Spinner.OnItemSelectedListener {
        /**
         * Consumes the skip flag once, then applies each later selection as a preset index.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Skip the selection fired when the spinner is first set up
            if (skipNextPresetSelection) {
                skipNextPresetSelection = false;
                return;
            }

            // usePreset changes every band level on the effect; the loop below reads them back
            // into the sliders.
            equalizer.usePreset((short) position);
            short bands = equalizer.getNumberOfBands();

            short[] levelRange = equalizer.getBandLevelRange();
            minLevel = levelRange[0];
            maxLevel = levelRange[1];

            // setProgress here also re-enters onProgressChanged for each band.
            for (short i = 0; i < bands && i < 8; ++i) {
                // Uses the same millibel to slider mapping as syncBandSliders; the value saved
                // just after is read from the slider, so it is the position the slider actually
                // holds.
                bandSliders[i].setProgress(
                        ((equalizer.getBandLevel(i) * 100) / (maxLevel - minLevel)) + 50);

                if (i == 0)
                    prefsEditor.putInt("com.norbera.musicdownloader.band1", bandSliders[i].getProgress());
                else if (i == 1)
                    prefsEditor.putInt("com.norbera.musicdownloader.band2", bandSliders[i].getProgress());
                else if (i == 2)
                    prefsEditor.putInt("com.norbera.musicdownloader.band3", bandSliders[i].getProgress());
                else if (i == 3)
                    prefsEditor.putInt("com.norbera.musicdownloader.band4", bandSliders[i].getProgress());
                else if (i == 4)
                    prefsEditor.putInt("com.norbera.musicdownloader.band5", bandSliders[i].getProgress());
                else if (i == 5)
                    prefsEditor.putInt("com.norbera.musicdownloader.band6", bandSliders[i].getProgress());
                else if (i == 6)
                    prefsEditor.putInt("com.norbera.musicdownloader.band7", bandSliders[i].getProgress());
                else if (i == 7)
                    prefsEditor.putInt("com.norbera.musicdownloader.band8", bandSliders[i].getProgress());

                // Commits once per band, so each band is written as soon as its slider is set.
                prefsEditor.commit();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    }

    /**
     * Not used
     *
     * @param seekBar a reference to the seekBar that was changed
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Applies the slider value to the bass boost or equalizer band and saves it
     *
     * @param seekBar  a reference to the seekBar that was changed
     * @param progress slider value, from 0 to 100 for the equalizer bands
     * @param fromUser whether the change was from a user or not
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reference comparison picks the bass slider; any other slider is treated as a band.
        if (seekBar == bassBoostSlider) {
            bassBoost.setEnabled(equalizerEnabled && progress > 0);
            // The slider position is used directly as the effect strength.
            bassBoost.setStrength((short) progress);
            prefsEditor.putInt("com.norbera.musicdownloader.bass_boost", bassBoostSlider.getProgress());
            prefsEditor.commit();
        } else if (equalizer != null) {
            // Convert back to millibel gain
            int mappedMBVal = minLevel + ((maxLevel - minLevel) * progress) / 100;

            for (short i = 0; i < bandCount; ++i) {
                // Searches for the band whose slider fired this call; its index is the band number
                // for the equalizer and picks the preference key.
                if (bandSliders[i] == seekBar) {
                    equalizer.setBandLevel(i, (short) mappedMBVal);

                    if (i == 0)
                        prefsEditor.putInt("com.norbera.musicdownloader.band1", bandSliders[i].getProgress());
                    else if (i == 1)
                        prefsEditor.putInt("com.norbera.musicdownloader.band2", bandSliders[i].getProgress());
                    else if (i == 2)
                        prefsEditor.putInt("com.norbera.musicdownloader.band3", bandSliders[i].getProgress());
                    else if (i == 3)
                        prefsEditor.putInt("com.norbera.musicdownloader.band4", bandSliders[i].getProgress());
                    else if (i == 4)
                        prefsEditor.putInt("com.norbera.musicdownloader.band5", bandSliders[i].getProgress());
                    else if (i == 5)
                        prefsEditor.putInt("com.norbera.musicdownloader.band6", bandSliders[i].getProgress());
                    else if (i == 6)
                        prefsEditor.putInt("com.norbera.musicdownloader.band7", bandSliders[i].getProgress());
                    else if (i == 7)
                        prefsEditor.putInt("com.norbera.musicdownloader.band8", bandSliders[i].getProgress());

                    prefsEditor.commit();
                    // Stops at the first match, since each slider belongs to one band.
                    break;
                }
            }
        }
    }

    /**
     * Doesn't do anything
     *
     * @param seekBar a reference to the seekBar that was changed
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
