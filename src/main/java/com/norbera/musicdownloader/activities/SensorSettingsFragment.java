/*
 * Sensor settings screen backed by a private SharedPreferences file, with a master switch in the
 * options menu plus shake and proximity switches and a shake-level bar in the layout. onCreateView
 * reads the stored values and sets the widgets; onCreateOptionsMenu then adds the master switch
 * and applies updateControls. Each listener commits its new value at once and updates the matching
 * field. The shake and proximity switches are enabled only while the master switch is on, and the
 * bar only while shake is on as well.
 */
package com.norbera.musicdownloader.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import com.norbera.musicdownloader.R;

public class SensorSettingsFragment extends Fragment {

    /**
     * Set in onCreateView and shared by every listener, each of which commits through this one
     * editor.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Switch sensorSwitch;
    Switch proximitySwitch;
    Switch shakeSwitch;
    SeekBar shakeLevelBar;
    /**
     * In-memory copies of the stored flags, used to decide which controls are enabled without
     * reading prefs again.
     */
    boolean sensorOn;
    boolean shakeOn;
    boolean proximityOn;
    float shakeLevel;


    /**
     * Acts only when the master switch is off: clears the shake and proximity flags in memory,
     * then disables the bar and unchecks and disables both switches. Unchecking a switch that was
     * checked runs its listener, which stores false and shows a toast.
     */
    private void updateControls() {
        if (!sensorOn) {
            shakeOn = false;
            proximityOn = false;
            shakeLevelBar.setEnabled(sensorOn && shakeOn);
            shakeSwitch.setChecked(sensorOn);
            shakeSwitch.setEnabled(sensorOn);
            proximitySwitch.setChecked(sensorOn);
            proximitySwitch.setEnabled(sensorOn);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sensor, container, false);

        prefs = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        editor = prefs.edit();
        sensorOn = prefs.getBoolean("com.norbera.musicdownloader.sensor_on", false);
        // Defaults when nothing is stored: master off, shake and proximity on, shake level 3.0.
        shakeOn = prefs.getBoolean("com.norbera.musicdownloader.sensor_shake_on", true);
        proximityOn = prefs.getBoolean("com.norbera.musicdownloader.sensor_proximity_on", true);
        shakeLevel = prefs.getFloat("com.norbera.musicdownloader.sensor_shake_level", 3f);
        shakeSwitch = rootView.findViewById(R.id.sensorShakeSwitch);
        shakeSwitch.setChecked(shakeOn);
        shakeSwitch.setOnCheckedChangeListener(new ShakeToggleListener());
        proximitySwitch = rootView.findViewById(R.id.sensorProximitySwitch);
        proximitySwitch.setChecked(proximityOn);
        proximitySwitch.setOnCheckedChangeListener(new ProximityListener());
        shakeLevelBar = rootView.findViewById(R.id.seek_shake_sensor_level);
        // The listener is attached before setProgress, so a progress different from the bar's
        // current one is written back through it: the default 3.0 gives progress 20, stored again
        // as (20 + 10) / 10 = 3.0.
        shakeLevelBar.setOnSeekBarChangeListener(new ShakeLevelListener());
        // Progress 0..n maps to shake level 1.0 + progress / 10
        shakeLevelBar.setProgress(Math.round((shakeLevel * 10) - 10));
        shakeLevelBar.setEnabled(sensorOn && shakeOn);
        shakeSwitch.setEnabled(sensorOn);
        proximitySwitch.setEnabled(sensorOn);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_switch, menu);
        // The master switch is the action view of the menu item, so it exists only once the menu
        // has been built.
        sensorSwitch = (Switch) menu.findItem(R.id.menu_switch).getActionView();
        // Checked before its listener is attached, so restoring the saved state neither rewrites
        // prefs nor shows a toast.
        sensorSwitch.setChecked(sensorOn);
        updateControls();
        sensorSwitch.setOnCheckedChangeListener(new SensorSwitchListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the master switch
        // never appears.
        setHasOptionsMenu(true);
    }

    class SensorSwitchListener implements CompoundButton.OnCheckedChangeListener {
        @SuppressLint("WrongConstant")
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            editor.putBoolean("com.norbera.musicdownloader.sensor_on", isChecked);
            editor.commit();
            sensorOn = isChecked;
            shakeSwitch.setEnabled(sensorOn);
            proximitySwitch.setEnabled(sensorOn);
            shakeLevelBar.setEnabled(sensorOn && shakeOn);
            if (sensorOn) {
                Toast.makeText(getActivity(), "Sensor On", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Sensor Off", Toast.LENGTH_SHORT).show();
            }
            // Turning the master switch off also unchecks both sub-switches through
            // updateControls; turning it on again enables them but leaves them unchecked.
            updateControls();
        }
    }

    class ShakeToggleListener implements CompoundButton.OnCheckedChangeListener {
        @SuppressLint("WrongConstant")
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            editor.putBoolean("com.norbera.musicdownloader.sensor_shake_on", isChecked);
            editor.commit();
            shakeOn = isChecked;
            if (shakeOn) {
                Toast.makeText(getActivity(), "Shake Sensor On", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Shake Sensor Off", Toast.LENGTH_SHORT).show();
            }
            shakeLevelBar.setEnabled(sensorOn && shakeOn);
        }
    }

    class ProximityListener implements CompoundButton.OnCheckedChangeListener {
        @SuppressLint("WrongConstant")
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            editor.putBoolean("com.norbera.musicdownloader.sensor_proximity_on", isChecked);
            editor.commit();
            proximityOn = isChecked;
            if (proximityOn) {
                Toast.makeText(getActivity(), "Hover & Wave Sensor On", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Hover & Wave Sensor Off", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class ShakeLevelListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Inverse of the mapping in onCreateView: progress 5 stores 1.5 and progress 0 stores
            // 1.0. Every change is committed, including each step of a drag.
            editor.putFloat("com.norbera.musicdownloader.sensor_shake_level", (float) ((progress + 10.0) / 10));
            editor.commit();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

}
