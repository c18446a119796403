/*
 * Robolectric tests that work the equalizer, sensor and settings screens through their widgets.
 * Each test checks the saved shared preferences and what those settings change elsewhere: the
 * audio effects of a song list, the music service's track index after a shake, and the duration
 * filter and control layout of a song list. Every test starts from AppHost.setUp with two songs on
 * album Alpha and ends with AppHost.tearDown. The helpers launch a screen and drain the looper,
 * fetch the action-bar switch from the options menu, and read a fragment's effect fields by
 * reflection. Song-list helpers and the key prefix P are reused from PlayerSongListTest.
 */
package com.norbera.musicdownloader.activities;

import static com.norbera.musicdownloader.activities.PlayerSongListTest.*;
import static com.norbera.musicdownloader.activities.TabsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.*;
import android.media.audiofx.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.facebook.ads.InterstitialAd;
import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.helper.MusicApplication;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.Arrays;

import host.AppHost;
import host.DeviceEqualizer;

/** The equalizer, sensor settings and settings screens. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSettingsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // Clears the static service reference so that no service bound in an earlier test carries
        // over into this one.
        MusicApplication.musicService = null;
        // The durations are 60 s and 70 s. The settings test later sets a 65 s filter, which
        // leaves only "Two" on the Alpha list.
        AppHost.addSong("One", "Ann", "Alpha", 2001, 60);
        AppHost.addSong("Two", "Bob", "Alpha", 2002, 70);
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. idle() then runs the work
        // those steps posted, so the views are filled before anything is asserted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static Switch actionBarSwitch(Activity activity) {
        // The switch is not in the layout. It is the action view of the menu_switch options item,
        // so it can only be reached once the options menu exists.
        return (Switch) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_switch).getActionView();
    }

    /** The audio effect a screen's fragment holds in the named field. */
    static <T> T effect(BaseActivity screen, String field) throws Exception {
        // The effects live on the fragment inside fragment_container, not on the activity.
        Object fragment = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // getDeclaredField only sees fields declared on the fragment's own class, not inherited
        // ones, so the name must match a field of the concrete fragment class.
        java.lang.reflect.Field f = fragment.getClass().getDeclaredField(field);
        f.setAccessible(true);
        // The cast is unchecked. A wrong T surfaces as a ClassCastException where the caller
        // assigns or uses the result.
        return (T) f.get(fragment);
    }

    @Test
    public void equalizerSettingsAreSavedAndAppliedWhenASongListOpens() throws Exception {
        EqualizerActivity screen = launch(EqualizerActivity.class, null);
        SeekBar band1 = screen.findViewById(R.id.slider_1);
        SeekBar bass = screen.findViewById(R.id.bass_boost);
        Switch onOff = actionBarSwitch(screen);
        // With no is_equalizer preference saved, the screen opens with the switch off and both
        // sliders disabled.
        assertFalse(onOff.isChecked() || band1.isEnabled() || bass.isEnabled());
        // Turning the switch on enables the sliders, shows a toast and stores is_equalizer as
        // true.
        onOff.performClick();
        assertEquals("Equalizer On", ShadowToast.getTextOfLatestToast());
        assertTrue(band1.isEnabled() && bass.isEnabled());
        // The raw progress 80 is saved as band1, and the fragment's Equalizer is expected to
        // report band level 900 on band 0.
        band1.setProgress(80);
        bass.setProgress(500);
        Equalizer equalizer = effect(screen, "equalizer");
        assertEquals(900, equalizer.getBandLevel((short) 0));
        assertEquals(500, ((BassBoost) effect(screen, "bassBoost")).getRoundedStrength());
        assertTrue(prefs().getBoolean(P + "is_equalizer", false));
        assertEquals(80, prefs().getInt(P + "band1", 0));
        assertEquals(500, prefs().getInt(P + "bass_boost", 0));

        Spinner presets = screen.findViewById(R.id.spinner);
        // Position 2 of the preset spinner must be Rock.
        assertEquals("Rock", presets.getItemAtPosition(2));
        // band2 is removed first, so its return proves that choosing a preset rewrote the band
        // preferences.
        prefs().edit().remove(P + "band2").commit();
        presets.setSelection(2);
        idle();
        assertEquals(2, equalizer.getCurrentPreset());
        assertTrue(prefs().contains(P + "band2"));

        // A song list of album Alpha builds its own Equalizer and BassBoost from the saved
        // preferences. They must be enabled and carry the same band level and strength.
        PlayMusicActivity list = open(album("Alpha"));
        Equalizer applied = effect(list, "equalizer");
        BassBoost boost = effect(list, "bassBoost");
        assertTrue(applied.getEnabled() && boost.getEnabled());
        assertEquals(900, applied.getBandLevel((short) 0));
        assertEquals(500, boost.getRoundedStrength());

        onOff.performClick(); // off: the bass boost goes off with the bands, and stays off when the screen opens again
        assertFalse(((BassBoost) effect(screen, "bassBoost")).getEnabled());
        // A newly launched equalizer screen reads the saved off state rather than the effect's
        // previous state.
        assertFalse(((BassBoost) effect(launch(EqualizerActivity.class, null), "bassBoost")).getEnabled());
    }

    @Test
    public void equalizerOfTenBandsRebuiltAppliesNoPresetByItselfAndTakesTheChosenOne() throws Exception {
        // Sets the band count that DeviceEqualizer reports to ten before the screen is built.
        DeviceEqualizer.bands = 10;
        EqualizerActivity screen = launch(EqualizerActivity.class, null);
        android.support.v4.app.FragmentManager fragments = screen.getSupportFragmentManager();
        android.support.v4.app.Fragment fragment = fragments.findFragmentById(R.id.fragment_container);
        // Detaching and then attaching with commitNow rebuilds the fragment's view synchronously,
        // so the equalizer is set up a second time before the assertion runs.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        idle();
        // A value of -1 shows that the rebuild on its own applied no preset.
        assertEquals(-1, ((Equalizer) effect(screen, "equalizer")).getCurrentPreset());
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(2);
        idle();
        assertEquals(2, ((Equalizer) effect(screen, "equalizer")).getCurrentPreset());
    }

    @Test
    public void sensorSettingsAreSavedAndReloadedByTheServiceWhenTheScreenReturns() {
        FirstActivity home = launch(FirstActivity.class, null);
        // The Sensor item of the home screen starts SensorActivity for a result. Its intent is
        // kept so the result can be delivered back to home later.
        home.onItemSelected(null, "Sensor");
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        SensorActivity screen = launch(SensorActivity.class, intent);
        Switch master = actionBarSwitch(screen);
        Switch shake = screen.findViewById(R.id.sensorShakeSwitch);
        Switch proximity = screen.findViewById(R.id.sensorProximitySwitch);
        SeekBar level = screen.findViewById(R.id.seek_shake_sensor_level);
        assertFalse(master.isChecked() || shake.isEnabled() || proximity.isEnabled() || level.isEnabled());
        master.performClick();
        assertEquals("Sensor On", ShadowToast.getTextOfLatestToast());
        assertTrue(shake.isEnabled() && proximity.isEnabled());
        // The master switch only enables the two sub-switches. The level slider stays disabled
        // until shake itself is checked.
        assertFalse(shake.isChecked() || level.isEnabled()); // the master switch left them off
        shake.performClick();
        assertTrue(level.isEnabled());
        // Slider progress 5 is expected to be stored as a shake level of 1.5.
        level.setProgress(5);
        assertEquals(1.5f, prefs().getFloat(P + "sensor_shake_level", 0), 0.001);
        proximity.performClick();
        assertEquals("Hover & Wave Sensor On", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean(P + "sensor_on", false) && prefs().getBoolean(P + "sensor_proximity_on", false));

        // Delivering the canceled result to the home screen is what should make the service reload
        // the sensor settings. Only after this does the shake below take effect.
        shadowOf(home).receiveResult(intent, Activity.RESULT_CANCELED, null);
        int before = AppHost.musicService.getCurrentIndex();
        // An accelerometer reading of twice gravity on the x axis counts as a shake, and the
        // service is expected to move to the next track.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
                        new float[]{2 * SensorManager.GRAVITY_EARTH, 0, 0}).build());
        assertEquals(before + 1, AppHost.musicService.getCurrentIndex());

        master.performClick();
        // Turning the master off unchecks and disables everything below it.
        assertFalse(shake.isChecked() || shake.isEnabled() || proximity.isEnabled() || level.isEnabled());
        // The defaults are true here, so a missing key fails the check just as a stored true
        // would.
        assertFalse(prefs().getBoolean(P + "sensor_shake_on", true) || prefs().getBoolean(P + "sensor_on", true));
    }

    @Test
    public void settingsAreSavedAndApplyToTheSongLists() {
        SettingsActivity screen = launch(SettingsActivity.class, null);
        EditText duration = screen.findViewById(R.id.txt_duration);
        CheckBox subfolders = screen.findViewById(R.id.chkIncludeSubFolder);
        CheckBox controls = screen.findViewById(R.id.chkMusicControl);
        // The default filter is 15 s, shown as "15". Music controls default to on and subfolders
        // to off.
        assertEquals("15", duration.getText().toString());
        assertTrue(controls.isChecked() && !subfolders.isChecked());
        duration.setText("65");
        subfolders.performClick();
        controls.performClick();
        // The typed 65 is saved in milliseconds as 65000.
        assertEquals(65000, prefs().getLong(P + "duration_filter", 0));
        assertTrue(prefs().getBoolean(P + "include_subfolder", false));

        PlayMusicActivity list = open(album("Alpha"));
        // With songs of 60 s and 70 s, the 65 s filter keeps only "Two".
        assertEquals(Arrays.asList("Two"), titles(list));
        // Unchecking music controls hides both control layouts on the song list.
        assertEquals(View.GONE, list.findViewById(R.id.player_control_layout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.musicControlLayout).getVisibility());
        tap(list, 0); // without controls a tap opens the full player
        Intent full = shadowOf(list).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), full.getComponent().getClassName());
        // With the controls hidden, the full player is started with play_now set, so it plays on
        // arrival.
        assertTrue(full.getBooleanExtra(P + "play_now", false));
    }

    @Test
    public void settingsOverlayWaitsForTheInterstitial() {
        View overlay = launch(SettingsActivity.class, null).findViewById(R.id.ll_Ad_Progress);
        // The progress overlay covers the screen until the interstitial is either shown or fails
        // to fill.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // At 1900 ms the 2 s delay has not yet passed. The next 100 ms reach exactly 2000 ms and
        // the overlay is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, overlay.getVisibility()); // 2 s after the no-fill error
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, overlay.getVisibility());

        // With fill set to true the ad is shown, and the overlay is hidden at once instead of
        // waiting out the delay.
        InterstitialAd.fill = true;
        overlay = launch(SettingsActivity.class, null).findViewById(R.id.ll_Ad_Progress);
        assertNotNull(InterstitialAd.showing);
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
