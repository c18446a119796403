/*
 * Checks, under Robolectric, the helpers behind the full player and the playback service. These
 * cover MusicUtils duration text and colour scaling, and ShakeDetector's threshold and the spacing
 * between shakes. They also cover SwipeTouchListener's distance and speed rules, fed by synthetic
 * touch streams, and how Playlist.addSongAndTrim caps Recently Played. The host is set up and torn
 * down around each test.
 */
package com.norbera.musicdownloader.helper;

import static org.junit.Assert.*;

import android.content.*;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.*;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import app.model.Playlist;
import host.AppHost;

/**
 * The rules under the full player and the playback service: durations, colours, shake and swipe thresholds,
 * Recently Played.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    @Test
    public void formatDurationAndScaleColor() {
        // 59999 ms is cut to 59 s, not rounded up to a minute; past an hour the text gains an
        // hours field, so 3725000 ms is 1 h 2 min 5 s.
        assertEquals("00:59", MusicUtils.formatDuration(59999));
        assertEquals("01:02:05", MusicUtils.formatDuration(3725000));
        // 360000000 ms is 100 h, and the hours field is not capped at two digits.
        assertEquals("100:00:00", MusicUtils.formatDuration(360000000L));
        assertEquals("0", MusicUtils.formatDuration(-1));
        // Each channel is multiplied by 1.5: 0x40 becomes 0x60, 0x20 becomes 0x30, 0x10 becomes
        // 0x18. The 0x80 alpha of the #AARRGGBB form does not carry into the result.
        assertEquals(Color.rgb(0x60, 0x30, 0x18), MusicUtils.scaleColor("#402010", 1.5));
        assertEquals(Color.rgb(0x60, 0x30, 0x18), MusicUtils.scaleColor("#80402010", 1.5));
        // 0xff times 3 is clamped to 255, 0x40 times 3 is 0xc0, and 0 stays 0.
        assertEquals(Color.rgb(255, 0xc0, 0), MusicUtils.scaleColor("#ff4000", 3));
    }

    /**
     * Builds an accelerometer event from components given in g, scaled to m/s² by Earth's gravity.
     */
    SensorEvent accelerate(float gx, float gy, float gz) {
        float g = SensorManager.GRAVITY_EARTH;
        return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[]{gx * g, gy * g, gz * g}).build();
    }

    @Test
    public void shakeCountsOnlyAccelerationsAboveTheThresholdHalfASecondApart() {
        final List<Integer> shakes = new ArrayList<>();
        ShakeDetector.ShakeListener listener = new ShakeDetector.ShakeListener() {
            public void onShake(int count) {
                shakes.add(count);
            }
        };
        ShakeDetector detector = new ShakeDetector();
        detector.setListener(listener);
        // shakeThreshold is static, so setting it affects every detector, including the one made
        // below.
        ShakeDetector.shakeThreshold = 3.0f;
        // Magnitude is sqrt(3 × 1.7²) ≈ 2.94 g, below 3.0, so no shake; the proximity event after
        // it is ignored too.
        detector.onSensorChanged(accelerate(1.7f, 1.7f, 1.7f)); // 2.94 g
        detector.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY), new float[]{50, 0, 0}).build());
        assertTrue(shakes.isEmpty());
        // 3.1 g is over the threshold and counts as shake 1, while the next event comes within
        // half a second and does not count.
        detector.onSensorChanged(accelerate(0, 0, -3.1f));
        detector.onSensorChanged(accelerate(0, 3.1f, 0)); // too soon
        assertEquals(Arrays.asList(1), shakes);
        ShakeDetector.shakeThreshold = 2.0f;
        // A new detector has no earlier shake to be too close to, so 2.1 g over a 2.0 threshold
        // counts at once.
        ShakeDetector other = new ShakeDetector();
        other.setListener(listener);
        other.onSensorChanged(accelerate(2.1f, 0, 0));
        assertEquals(2, shakes.size());
    }

    @Test
    public void swipesNeedDistanceAndSpeedAlongTheirMainAxis() {
        final StringBuilder seen = new StringBuilder();
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnTouchListener(new SwipeTouchListener(view.getContext()) {
            public void onSwipeLeft() { seen.append("L"); }
            public void onSwipeRight() { seen.append("R"); }
            public void onSwipeUp() { seen.append("U"); }
            public void onSwipeDown() { seen.append("D"); }
            public void onSingleTap() { seen.append("T"); }
        });
        // Each swipe below moves 150 px along its main axis in 50 ms, and the sideways drift of 40
        // or 20 px does not change the direction.
        drag(view, 400, 100, 250, 100, 50);
        drag(view, 100, 100, 250, 140, 50);
        drag(view, 200, 400, 180, 250, 50);
        drag(view, 200, 100, 220, 250, 50);
        drag(view, 200, 100, 290, 100, 50); // 90 px: too short
        drag(view, 100, 100, 250, 100, 2000); // 75 px/s: too slow
        // A drag with no movement counts as a tap.
        drag(view, 200, 200, 200, 200, 50);
        assertEquals("LRUDT", seen.toString());
    }

    /** Drags from one point to another in the given time, a sample every 10 ms. */
    public static void drag(View view, float x0, float y0, float x1, float y1, int ms) {
        // Every event shares the down time t and carries its own event time, so the listener
        // measures speed from these timestamps rather than from the clock.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Samples fall every 10 ms strictly before ms, and the up event lands at exactly ms.
        for (int i = 10; i < ms; i += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / ms, y0 + (y1 - y0) * i / ms, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, y1, 0));
        // Running the main looper lets anything the listener posted finish before the next drag.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void recentlyPlayedKeepsTheNewestFiftyAndMovesAReplayedSongToTheEnd() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // Creates the playlist so that findIdByName can find it.
        Playlist.createRecentlyPlayed(app);
        long id = Playlist.findIdByName(app, "Recently Played");
        int[] songs = new int[52];
        for (int i = 0; i < 52; i++) {
            songs[i] = (int) ContentUris.parseId(AppHost.addSong("S" + i, "A", "B", 2000, 1));
            // 52 additions overflow the 50-song cap by two, so S0 and S1, the oldest, are trimmed.
            Playlist.addSongAndTrim(resolver, songs[i], id);
        }
        // Re-adding S10 moves it to the end without leaving a second copy.
        Playlist.addSongAndTrim(resolver, songs[10], id);
        List<Integer> members = new ArrayList<>();
        // Ordered by play_order, so index 0 is the oldest song kept and index 49 the newest.
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                new String[]{"audio_id"}, null, null, "play_order");
        while (cursor.moveToNext()) {
            members.add(cursor.getInt(0));
        }
        cursor.close();
        assertEquals(50, members.size());
        assertEquals(songs[2], (int) members.get(0));
        assertEquals(songs[10], (int) members.get(49));
        assertEquals(1, Collections.frequency(members, songs[10]));
    }
}
