/*
 * Checks MusicService under Robolectric: notification buttons, the recently played playlist, state
 * broadcasts, unreadable files, unbinding, stop with exit, wrap and shuffle, completion with
 * repeat, phone calls and motion sensors. setUp builds the device through AppHost, adds three
 * 60-second songs and gives them to the service as its playlist, so indices 0 to 2 are S0 to S2.
 * Each test drives the service directly or through the pending intents its notification holds. It
 * then advances the main looper with idle so that posted work and playback timing run.
 */
package com.norbera.musicdownloader.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.hardware.*;
import android.net.Uri;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.norbera.musicdownloader.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;

import app.model.Playlist;
import app.model.SongInfo;
import host.AppHost;

/** The playback service. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * Prefix for the action names, broadcast action and preference keys the service uses, as in P
     * + "PAUSE" or P + "sensor_on".
     */
    static final String P = "com.norbera.musicdownloader.";
    Application app = RuntimeEnvironment.getApplication();
    MusicService service;
    ArrayList<SongInfo> songs = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        service = AppHost.musicService;
        for (int i = 0; i < 3; i++) {
            Uri uri = AppHost.addSong("S" + i, "Art" + i, "Alb", 2000, 60);
            songs.add(new SongInfo()); // as the song lists load it: the artist in path
            songs.get(i).setTitle("S" + i);
            songs.get(i).setArtist("Art" + i);
            songs.get(i).setUri(uri);
            // The audio id is the media store row id parsed from the uri, which lets
            // Playlist.containsSong find the song later.
            songs.get(i).setAudioId((int) ContentUris.parseId(uri));
        }
        service.setPlaylist(songs);
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    /**
     * Runs main-looper tasks due within millis of Robolectric's clock; idle(0) runs only work that
     * is already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses a notification button: hands the intent its pending intent starts to the service. */
    void press(String action, int requestCode) {
        // With FLAG_NO_CREATE, getService returns null unless the service has already built a
        // pending intent with the same request code and intent, so a button exists here only once
        // the notification is posted.
        PendingIntent button = PendingIntent.getService(app, requestCode, new Intent(P + action, null, app, MusicService.class), PendingIntent.FLAG_NO_CREATE);
        service.onStartCommand(shadowOf(button).getSavedIntent(), 0, 1);
        idle(0);
    }

    View notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(MusicService.notificationId);
        // Inflates the notification's RemoteViews so its text views and buttons can be read; null
        // when nothing is posted under notificationId.
        return shown == null ? null : shown.contentView.apply(app, null);
    }

    @Test
    public void playingShowsTheNotificationRecordsRecentlyPlayedAndBroadcastsState() {
        service.playAt(1, MusicService.notificationId);
        idle(0);
        assertTrue(service.isPlaying());
        View panel = notification();
        assertEquals("S1", ((TextView) panel.findViewById(R.id.notify_song_name)).getText().toString());
        assertEquals("Art1", ((TextView) panel.findViewById(R.id.notify_artist)).getText().toString());
        assertTrue(Playlist.containsSong(app.getContentResolver(), songs.get(1).getAudioId(),
                Playlist.findIdByName(app, "Recently Played")));
        // Index 0 means the state broadcast must be the first one sent; here it carries
        // show_playing false and song_pos 1.
        Intent state = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(P + "state", state.getAction());
        assertFalse(state.getBooleanExtra("show_playing", true));
        assertEquals(1, state.getIntExtra("song_pos", -1));

        // Request codes as used here: 101 pause, 102 previous, 103 next, 104 stop, 105 play.
        press("PAUSE", 101);
        assertFalse(service.isPlaying());
        assertEquals(View.VISIBLE, notification().findViewById(R.id.notify_btn_play).getVisibility());
        press("PLAY", 105);
        assertTrue(service.isPlaying());
        press("NEXT", 103);
        assertEquals(2, service.getCurrentIndex());
        press("PREVIOUS", 102);
        assertEquals(1, service.getCurrentIndex());
    }

    @Test
    public void aSongThatCannotBeReadEndsTheAttemptInsteadOfLooping() {
        songs.get(0).setUri(Uri.withAppendedPath(songs.get(0).getUri(), "gone")); // a file the decoder no longer finds
        // A one-song playlist leaves no other song to move to, and the assertion follows without
        // idle, so the failure must be settled by the time playAt returns.
        service.setPlaylist(new ArrayList<>(songs.subList(0, 1)));
        service.playAt(0, MusicService.notificationId);
        assertFalse(service.isPlaying());
    }

    @Test
    public void unbindingKeepsPlayingAndDestroyingStopsTheTickerAndTheCallListener() {
        service.playAt(0, MusicService.notificationId);
        idle(0);
        service.onUnbind(new Intent(app, MusicService.class));
        assertTrue(service.isPlaying());
        service.onDestroy();
        // After onDestroy, no progress callback may remain queued on the service's handler, and
        // the telephony listener must be unregistered.
        assertFalse(service.handler.hasCallbacks(service.progressRunnable));
        assertEquals(PhoneStateListener.LISTEN_NONE,
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());
    }

    @Test
    public void stopActionClearsTheNotificationAndExits() {
        service.playAt(0, MusicService.notificationId);
        idle(0);
        // The stop action calls System.exit(0); this security manager throws from checkExit with
        // the status instead. checkPermission allows everything, so the finally block may put the
        // previous manager back.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() { // ends the exit, not the test run
            public void checkPermission(Permission permission) { }
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            press("STOP", 104);
            fail("no exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        assertFalse(service.isPlaying());
        assertNull(notification());
    }

    @Test
    public void nextAndPreviousWrapAndShuffleNeverRepeatsTheSong() {
        // From index 2 of 3, next wraps to 0 and previous from 0 wraps back to 2.
        service.playAt(2, MusicService.notificationId);
        service.playNext();
        assertEquals(0, service.getCurrentIndex());
        service.playPrevious();
        assertEquals(2, service.getCurrentIndex());
        assertTrue(service.toggleShuffle());
        // With shuffle on, each of 20 alternating moves must land on a different index; with one
        // song, next stays on 0.
        for (int i = 0; i < 20; i++) {
            int before = service.getCurrentIndex();
            if (i % 2 == 0) service.playNext(); else service.playPrevious();
            assertNotEquals(before, service.getCurrentIndex());
        }
        service.setPlaylist(new ArrayList<>(songs.subList(0, 1)));
        service.playAt(0, MusicService.notificationId);
        service.playNext();
        assertEquals(0, service.getCurrentIndex());
    }

    @Test
    public void completionGoesOnOrRepeatsAndTheTogglesAreSaved() {
        service.playAt(2, MusicService.notificationId);
        // 61000 ms passes the 60-second song's end, so completion at index 2 without repeat wraps
        // on to 0 and keeps playing; with repeat, it stays on 0.
        idle(61000);
        assertEquals(0, service.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.toggleRepeat());
        idle(61000);
        assertEquals(0, service.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.toggleShuffle();
        // A newly created service reads the saved toggles, which are both on, so the first toggle
        // of each must turn it off and return false; || calls toggleShuffle only when toggleRepeat
        // returned false.
        MusicService restarted = Robolectric.buildService(MusicService.class).create().get();
        assertFalse(restarted.toggleRepeat() || restarted.toggleShuffle());
    }

    @Test
    public void phoneCallsPauseAndResumeOnlyMusicTheyPaused() {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        service.playAt(0, MusicService.notificationId);
        idle(0);
        int[] calls = {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK};
        // On pass i = 0 the state goes ringing then offhook, as in an incoming call; on i = 1 it
        // goes offhook only, as in an outgoing call. Going back to idle must resume playback each
        // time.
        for (int i = 0; i < 2; i++) {
            for (int j = i; j < 2; j++) { // an incoming call rings first; an outgoing one does not
                phone.setCallState(calls[j]);
                assertFalse(service.isPlaying());
            }
            phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
            assertTrue(service.isPlaying());
        }
        // After a manual pause, a call followed by idle must leave the music paused.
        service.pause();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(service.isPlaying());
    }

    void sense(Sensor sensor, float... values) {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
        idle(0);
    }

    @Test
    public void shakeAndProximityControlPlaybackOnlyWhenSwitchedOn() throws Exception {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        // With the sensor setting still off, a shake of 4 g on x leaves the song at index 0.
        float g = SensorManager.GRAVITY_EARTH;
        service.playAt(0, MusicService.notificationId);
        sense(accelerometer, 4 * g, 0, 0);
        assertEquals(0, service.getCurrentIndex());

        SharedPreferences prefs = app.getSharedPreferences(P + "PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        // Turns the sensor on with shake level 2.0, after which a reading of 2.5 g on y moves to
        // index 1.
        prefs.edit().putBoolean(P + "sensor_on", true).putFloat(P + "sensor_shake_level", 2.0f).commit();
        service.loadSensorSettings();
        sense(accelerometer, 0, 2.5f * g, 0);
        assertEquals(1, service.getCurrentIndex());
        // Proximity 0 reads as near and pauses playback; the maximum range of 5 set above makes 5
        // read as far.
        sense(proximity, 0);
        assertFalse(service.isPlaying());
        Thread.sleep(1000); // the sensor times go by the wall clock
        sense(proximity, 5);
        assertEquals(1, service.getCurrentIndex()); // a long hover only paused
        sense(proximity, 0);
        assertTrue(service.isPlaying());
        sense(proximity, 5);
        assertEquals(2, service.getCurrentIndex()); // a quick wave goes on

        // With proximity switched off and sensor_on still true, a near reading no longer pauses
        // playback.
        prefs.edit().putBoolean(P + "sensor_proximity_on", false).commit();
        service.loadSensorSettings();
        sense(proximity, 0);
        assertTrue(service.isPlaying());
    }
}
