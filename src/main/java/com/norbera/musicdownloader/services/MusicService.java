/*
 * Runs music playback as an Android service around one MediaPlayer, walking an in-memory list of
 * songs by index with shuffle, repeat and wrap-around. Bound clients call the playback methods
 * directly through LocalBinder, while the notification's buttons send action intents that
 * onStartCommand routes to the same methods. A song starts through playAt, which builds the custom
 * notification, prepares the source asynchronously, starts it in onPrepared and adds it to a
 * playlist named Recently Played; onCompletion then picks the following song. A handler ticker
 * broadcasts progress, play-state changes are broadcast too, and proximity, shake and phone-call
 * listeners pause, resume or skip on their own. All these paths share playState and currentIndex,
 * and playAt returns at once until setPlaylist has supplied a list.
 */
package com.norbera.musicdownloader.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import app.model.Playlist;
import app.model.SongInfo;
import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.activities.FirstActivity;
import com.norbera.musicdownloader.helper.ShakeDetector;

import java.util.ArrayList;
import java.util.Random;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Index into playlist of the song playing or about to play; the skip methods wrap or clamp it,
     * and playAt checks it against the list size before use.
     */
    int currentIndex = 0;
    /**
     * Song length in milliseconds as last read by reportProgress; it keeps its previous value, 0
     * at first, until a tick runs while the player is playing.
     */
    int duration;
    /**
     * Static, so every instance shares it; playAt overwrites it with the id it is given, and every
     * notify and cancel call uses the latest value.
     */
    public static int notificationId = 11;
    boolean proximityEnabled;
    boolean shakeEnabled;

    final Handler handler = new Handler();
    /**
     * 0 until a song is first started, 1 after pause, 2 while playing or preparing; play and
     * seekTo start the list at index 0 while it is still 0.
     */
    int playState = 0;

    final IBinder binder = new LocalBinder();

    SharedPreferences prefs;
    MediaPlayer player;
    Uri songUri;
    ArrayList<SongInfo> playlist;
    Notification notification;
    NotificationCompat.Builder notificationBuilder;
    RemoteViews notificationView;
    NotificationManager notificationManager;
    boolean shuffle;
    boolean repeat;
    Random random;

    Intent progressIntent;
    Intent stateIntent;
    boolean pausedByCall;
    boolean inCall;
    Sensor proximitySensor;
    Sensor accelerometer;
    boolean sensorEnabled;
    SensorManager sensorManager;
    ShakeDetector shakeDetector;
    float shakeLevel;
    /**
     * Holds the System.currentTimeMillis difference for the proximity gesture; it, nearTime and
     * farTime go back to 0 after each uncover.
     */
    long nearDuration;
    long nearTime;
    long farTime;
    boolean wasNear;
    /**
     * Count of consecutive songs whose data source could not be set; prepareSong resets it on
     * success and stops skipping once it reaches the playlist size.
     */
    int failedSongs;

    SensorEventListener proximityListener = new ProximityListener();
    PhoneStateListener callStateListener = new CallStateListener();
    Runnable progressRunnable = new ProgressTicker();

    /**
     * Posted by delayPause so the pause runs after the requested delay.
     */
    class PauseTask implements Runnable {
        public void run() {
            pause();
        }
    }

    /**
     * This ticker re-posts itself every 1000 ms until onDestroy removes it.
     */
    class ProgressTicker implements Runnable {
        public void run() {
            reportProgress();
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Rewrites the song name in the already built notification and reposts it under the same id so
     * it replaces the visible one. Before showNotification has run there is nothing to update, so
     * the main activity is opened instead.
     */
    private void updateNotificationTitle(String songName) {

        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null) {
            // Set the info for the views that show in the notification panel.
            notification.contentView.setTextViewText(R.id.notify_song_name,songName);
            manager.notify(notificationId, notification);
        } else {
            openMainActivity();
        }
    }


    /**
     * One intent object is reused, so each broadcast overwrites both extras with the flag as
     * passed and the current index.
     */
    private void broadcastState(boolean isPlaying) {
        stateIntent.putExtra("show_playing", isPlaying);
        stateIntent.putExtra("song_pos", currentIndex);
        sendBroadcast(stateIntent);
    }

    /**
     * A result of 0 is taken as no such playlist, so it is created and its id looked up again
     * before the current song's audio id is added.
     */
    private void recordRecentlyPlayed(int index) {
        long id = Playlist.findIdByName(this, "Recently Played");
        if (id == 0) {
            Playlist.createRecentlyPlayed(this);
            id=Playlist.findIdByName(this, "Recently Played");
        }
        Playlist.addSongAndTrim(getContentResolver(), playlist.get(index).getAudioId(), id);
    }

    /**
     * The flag picks the visible button: pause() passes true, which shows play and hides pause,
     * while the playback paths pass false, which shows pause. The same flag goes out as the
     * show_playing extra, but only when a notification exists to repost.
     */
    private void updateNotificationPlayState(boolean isPlaying) {
        if (isPlaying) {
            notificationView.setViewVisibility(R.id.notify_btn_play, View.VISIBLE);
            notificationView.setViewVisibility(R.id.notify_btn_pause, View.GONE);
        } else {
            notificationView.setViewVisibility(R.id.notify_btn_play, View.GONE);
            notificationView.setViewVisibility(R.id.notify_btn_pause, View.VISIBLE);
        }
        if (notification != null) {
            notificationManager.notify(notificationId, notification);
            broadcastState(isPlaying);
        } else {
            Log.d("restart_updateRemote", "mNotification = null");
            openMainActivity();
        }
    }

    /**
     * Redraws until the index differs: with three songs and current 1, a draw of 1 is redrawn and
     * 0 or 2 is kept. With one song or an empty list the loop never runs and the current index
     * comes back.
     */
    private int randomIndex(int currentIndex) {
        int newIndex = currentIndex;
        if (playlist.size() > 1) {
            //generate a random number that is not the index of the current song
            while (newIndex == currentIndex) {
                newIndex = random.nextInt(playlist.size());
            }
        }

        return newIndex;
    }

    /**
     * Channels exist only from Android O on; the id my_channel must match the one the builder in
     * onCreate uses.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel", "channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private void configurePlayer() {
        // A partial wake lock keeps the CPU running while playing with the screen off; it needs
        // the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    private void startProgressUpdates() {
        // Removing any pending tick first keeps a single ticker chain; without it each song start
        // would add another self-reposting chain and multiply the broadcasts.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 1000L);
    }

    /**
     * Broadcasts only while playing, so a paused or preparing player sends nothing. MediaPlayer
     * throws IllegalStateException when queried in a state it rejects; dropping it here lets the
     * ticker go on reposting.
     */
    private void reportProgress() {
        try {
            if (player.isPlaying()) {
                duration = player.getDuration();
                progressIntent.putExtra("is_playing", player.isPlaying());
                sendBroadcast(progressIntent);
            }
        } catch (Exception ignored) {
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void seekTo(int position) {
        // A service that has never played starts the first song before seeking, so the seek
        // reaches a player that is still preparing.
        if (playState == 0) {
            playAt(0, notificationId);
        }
        try {
            // MediaPlayer rejects seeks in idle or preparing states; the exception is ignored and
            // the call then has no effect.
            player.seekTo(position);
        } catch (Exception ignored) {
        }
    }

    /**
     * The index and notification id are stored even when no playlist is set. An index past the end
     * or an empty list opens the main activity instead of playing.
     */
    public void playAt(int index, int notificationId) {
        currentIndex = index;
        MusicService.notificationId = notificationId;
        if (playlist == null) {
            return;
        }
        if (currentIndex > playlist.size() - 1 || playlist.size() <= 0) {
            openMainActivity();
        } else {
            // showNotification must run before prepareSong, because prepareSong calls
            // updateNotificationTitle, which opens the main activity when no notification has been
            // built.
            setSongUri(playlist.get(currentIndex).getUri());
            showNotification();
            prepareSong(playlist.get(currentIndex).getUri(), playlist.get(currentIndex).getTitle());
            // false shows the pause button, since the song starts by itself once prepared.
            updateNotificationPlayState(false);
            recordRecentlyPlayed(currentIndex);
        }

    }

    /**
     * The new Handler binds to the calling thread's looper, so the caller needs a thread that has
     * one; nothing cancels the posted pause once it is queued.
     */
    public void delayPause(long delay) {

        new Handler().postDelayed(new PauseTask(), delay);
    }

    public void setSongUri(Uri newUri) {
        songUri = newUri;
    }

    /**
     * State 2 is set before preparation, so the proximity toggle treats a preparing song as
     * playing. If setting the source fails, the service moves on to the next song, until every
     * song of the playlist has failed in a row.
     */
    public void prepareSong(Uri uri, String songName) {
        playState = 2;
        songUri = uri;
        try {
            // reset returns the player to its idle state, the only one in which setDataSource is
            // accepted, whatever was loaded before.
            player.reset();
            player.setDataSource(getApplicationContext(), songUri);
            player.setOnPreparedListener(this);
            // Preparation runs in the background; onPrepared starts playback, and the following
            // lines run before it finishes.
            player.prepareAsync();
            updateNotificationTitle(songName);
            startProgressUpdates();
            failedSongs = 0;
        } catch (Exception e) {
            Log.e("MUSIC SERVICE", "Error setting data source", e);
            // Each failure skips through playNext, which comes back here. Without shuffle and with
            // three songs all failing, counts 1 and 2 each move on, and at 3 the chain stops after
            // three songs were tried.
            if (++failedSongs < playlist.size()) playNext();
        }
    }

    /**
     * The list is kept by reference and currentIndex is left as it is, so the skip methods wrap or
     * clamp it if the new list is shorter.
     */
    public void setPlaylist(ArrayList<SongInfo> playlist) {
        this.playlist = playlist;

    }

    /**
     * Reads the live player, unlike getDuration, which returns the value cached by the progress
     * ticker.
     */
    public int getPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getPlaylistSize() {
        return playlist.size();
    }

    /**
     * Re-reads the sensor preferences and registers or unregisters each listener to match, so
     * changed settings take effect in a running service; defaults are sensors off, shake and
     * proximity on, level 3.
     */
    public void loadSensorSettings() {
        sensorEnabled = prefs.getBoolean("com.norbera.musicdownloader.sensor_on", false);
        shakeEnabled = prefs.getBoolean("com.norbera.musicdownloader.sensor_shake_on", true);
        proximityEnabled = prefs.getBoolean("com.norbera.musicdownloader.sensor_proximity_on", true);
        shakeLevel = prefs.getFloat("com.norbera.musicdownloader.sensor_shake_level", 3);
        // shakeThreshold is static, so the new level applies to every ShakeDetector.
        ShakeDetector.shakeThreshold = shakeLevel;
        if (sensorEnabled && proximityEnabled) {
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            sensorManager.unregisterListener(proximityListener);
        }
        if (sensorEnabled && shakeEnabled) {
            sensorManager.registerListener(shakeDetector, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.unregisterListener(shakeDetector);
        }
    }

    /**
     * Flips the flag and writes it with commit, which saves synchronously, under the key onCreate
     * reads at the next start; the new state is returned. toggleRepeat does the same for its own
     * key.
     */
    public boolean toggleShuffle() {
        if (shuffle) {
            shuffle = false;
        } else {
            shuffle = true;
        }
        SharedPreferences sharePref = this.getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putBoolean("com.norbera.musicdownloader.is_shuffle", shuffle);
        editor.commit();
        return shuffle;
    }

    public boolean toggleRepeat() {
        if (repeat) {
            repeat = false;
        } else {
            repeat = true;
        }
        SharedPreferences sharePref = this.getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePref.edit();
        editor.putBoolean("com.norbera.musicdownloader.is_repeat", repeat);
        editor.commit();
        return repeat;
    }

    /**
     * Stops playback and removes the notification before System.exit ends the whole app process,
     * activities included.
     */
    @SuppressLint("WrongConstant")
    public void stopAndExit() {
        player.stop();
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        System.exit(0);
    }

    /**
     * Restarts the current song from the beginning; onCompletion calls this when repeat is on.
     */
    public void replay() {
        if (playlist != null) {
            playAt(currentIndex, notificationId);
            updateNotificationPlayState(false);
        } else {
            openMainActivity();
        }
    }

    /**
     * Without shuffle the last song wraps to 0. The second bound check covers an index left past
     * the end by a shorter list: index 5 with three songs becomes 6, then 0.
     */
    public void playNext() {
        if (playlist != null) {
            if (shuffle) {
                currentIndex = randomIndex(currentIndex);
            } else if (currentIndex == playlist.size() - 1) {
                currentIndex = 0;
            } else {
                currentIndex++;
                if (currentIndex >= playlist.size()) {
                    currentIndex = 0;
                }
            }
            playAt(currentIndex, notificationId);
            updateNotificationPlayState(false);
        } else {
            openMainActivity();
        }
    }

    /**
     * Mirrors playNext: index 0 wraps to the last song, and index 7 with three songs becomes 6,
     * then is clamped to 2. On an empty list the target is -1 and playAt opens the main activity.
     */
    public void playPrevious() {
        if (playlist != null) {
            if (shuffle) {
                currentIndex = randomIndex(currentIndex);
            } else if (currentIndex == 0) {
                currentIndex = playlist.size() - 1;
            } else {
                currentIndex--;
                if (currentIndex >= playlist.size()) {
                    currentIndex = playlist.size() - 1;
                }
            }
            playAt(currentIndex, notificationId);
            updateNotificationPlayState(false);
        } else {
            openMainActivity();
        }
    }

    @SuppressLint("WrongConstant")
    public void openMainActivity() {
        Intent mainIntent = new Intent(this, FirstActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(mainIntent);
    }

    /**
     * Setting state 1 makes the next near reading of the proximity sensor resume with play rather
     * than pause again.
     */
    public void pause() {
        if (player != null) {
            player.pause();
            updateNotificationPlayState(true);
            playState = 1;
        } else {
            Log.d("restart_pauseSong", "mPlayer = null");
            openMainActivity();
        }
    }

    /**
     * After a pause or a call this resumes from the player's current position; only a service that
     * never started a song begins the list at index 0.
     */
    public void play() {
        if (playState == 0) {
            playAt(0, notificationId);
        } else {
            player.seekTo(player.getCurrentPosition());
            player.start();
            playState = 2;
        }
        updateNotificationPlayState(false);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeat) {
            replay();
        } else {
            playNext();
        }


    }

    @Override
    @SuppressLint({"WrongConstant", "NewApi"})
    public void onCreate() {
        super.onCreate();
        // Shuffle, repeat and sensor settings come from the same preference file that the toggles
        // and loadSensorSettings use.
        prefs = getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);
        shuffle = prefs.getBoolean("com.norbera.musicdownloader.is_shuffle", false);
        repeat = prefs.getBoolean("com.norbera.musicdownloader.is_repeat", false);
        sensorEnabled = prefs.getBoolean("com.norbera.musicdownloader.sensor_on", false);
        shakeEnabled = prefs.getBoolean("com.norbera.musicdownloader.sensor_shake_on", true);
        proximityEnabled = prefs.getBoolean("com.norbera.musicdownloader.sensor_proximity_on", true);
        shakeLevel = prefs.getFloat("com.norbera.musicdownloader.sensor_shake_level", 3);


        random = new Random();
        progressIntent = new Intent("com.norbera.musicdownloader.seekprogress");
        stateIntent = new Intent("com.norbera.musicdownloader.state");
        pausedByCall = false;
        inCall = false;
        //create player
        player = new MediaPlayer();
        configurePlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // On Android O and later the channel has to exist before notifications built for it are
        // posted.
        createNotificationChannel();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this, "my_channel");
        notificationView = new RemoteViews(getPackageName(), R.layout.notification_mediacontroller);
        // The background takes the colour value that colorPrimaryDark names, not its resource id.
        if (notificationView != null) {
            notificationView.setInt(R.id.notification_layout, "setBackgroundColor", android.support.v4.content.ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }


        //sensor
        wasNear = false;
        nearDuration = 0;
        nearTime = 0;
        farTime = 0;
        // getDefaultSensor returns null on a device without that sensor.
        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shakeDetector = new ShakeDetector();
        // Each shake the detector reports skips to the next song through ShakeCallback.
        shakeDetector.setListener(new ShakeCallback());
        ShakeDetector.shakeThreshold = shakeLevel;
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensorEnabled && proximityEnabled) {
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (sensorEnabled && shakeEnabled) {
            sensorManager.registerListener(shakeDetector, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);
        }

        final TelephonyManager manager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        // Call-state changes go to CallStateListener until onDestroy switches the listening off.
        manager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        // Sensor listeners are unregistered under the same flags that registered them; the ticker,
        // call listener and player are torn down in every case.
        if (sensorEnabled && proximityEnabled) {
            sensorManager.unregisterListener(proximityListener);
        }
        if (sensorEnabled && shakeEnabled) {
            sensorManager.unregisterListener(shakeDetector);
        }
        handler.removeCallbacks(progressRunnable);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        player.release();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        player.start();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    /**
     * A long cover of the sensor toggles pause and play, and a short one also skips to the next
     * song.
     */
    class ProximityListener implements SensorEventListener {

        public void onSensorChanged(SensorEvent event) {
            // get the sensor type
            int sensorType = event.sensor.getType();

            // ensure we have the proximity sensor
            if (sensorType != Sensor.TYPE_PROXIMITY) {
                return;
            }

            // A reading of 0 counts as near and toggles at once: state 2 pauses, any other state
            // plays, including a first start from index 0.
            if (event.values[0] == 0) {
                nearTime = System.currentTimeMillis();
                if (playState == 2) {
                    pause();
                } else {
                    play();
                }
                // we are getting closer
                wasNear = true;

            } else {
                // distant
                if (event.values[0] == event.sensor.getMaximumRange()) {
                    // moving away
                    if (wasNear) {
                        farTime = System.currentTimeMillis();
                        // we have moved away
                        nearDuration = farTime - nearTime;
                        // Covered at 10000 ms and uncovered at 10500 ms gives 500, under 800, so
                        // the pause from the near reading is followed by playNext and the next
                        // song plays. Covered for 1000 ms leaves only the pause or resume.
                        if (nearDuration < 800) {
                            playNext();
                        }
                        wasNear = false;
                        nearTime = 0;
                        farTime = 0;
                        nearDuration = 0;
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /*******************************************
     * Sensor Controls
     *****************************************/
    class ShakeCallback implements ShakeDetector.ShakeListener {
        @Override
        public void onShake(int count) {
            // Every shake skips forward whatever count the detector reports; with shuffle on the
            // target is random.
            playNext();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions match the intents that showNotification gives the notification buttons; a null
        // intent and an empty or unknown action are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("com.norbera.musicdownloader.PLAY")) {
                    play();
                } else if (action.equals("com.norbera.musicdownloader.PAUSE")) {
                    pause();
                } else if (action.equals("com.norbera.musicdownloader.NEXT")) {
                    playNext();
                } else if (action.equals("com.norbera.musicdownloader.STOP")) {
                    stopAndExit();
                    stopSelf();
                } else if (action.equals("com.norbera.musicdownloader.PREVIOUS")) {
                    playPrevious();
                }
            }
        }
        // Service's default return value sets how the system restarts the service after killing
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The player keeps playing for the started service; onDestroy releases it. Returning false
     * means onRebind will not be called for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Same-process clients get this binder, and getService hands back the running service so they
     * call its methods directly.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @SuppressLint({"WrongConstant", "NewApi"})
    public void showNotification() {
        notificationView.setTextViewText(R.id.notify_song_name, playlist.get(currentIndex).getTitle());
        notificationView.setTextViewText(R.id.notify_artist, playlist.get(currentIndex).getArtist());
        notificationView.setOnClickPendingIntent(R.id.notify_btn_stop, PendingIntent.getService(
                getApplicationContext(), 104,
                new Intent("com.norbera.musicdownloader.STOP", null, this, MusicService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        notificationView.setOnClickPendingIntent(R.id.notify_btn_previous, PendingIntent.getService(
                getApplicationContext(), 102,
                new Intent("com.norbera.musicdownloader.PREVIOUS", null, this, MusicService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        notificationView.setOnClickPendingIntent(R.id.notify_btn_next, PendingIntent.getService(
                getApplicationContext(), 103,
                new Intent("com.norbera.musicdownloader.NEXT", null, this, MusicService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        notificationView.setOnClickPendingIntent(R.id.notify_btn_pause, PendingIntent.getService(
                getApplicationContext(), 101,
                new Intent("com.norbera.musicdownloader.PAUSE", null, this, MusicService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        notificationView.setOnClickPendingIntent(R.id.notify_btn_play, PendingIntent.getService(
                getApplicationContext(), 105,
                new Intent("com.norbera.musicdownloader.PLAY", null, this, MusicService.class), PendingIntent.FLAG_UPDATE_CURRENT));


        Intent notificationIntent = new Intent(this, FirstActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification body opens the launcher activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        // setOngoing keeps the notification from being swiped away.
        notification = notificationBuilder.setSmallIcon(R.drawable.main_logo)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setContent(notificationView)
                .setDefaults(Notification.FLAG_NO_CLEAR)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Pauses only music that was playing when a call began, and resumes only what it paused.
     */
    private class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Back to idle: resume only if this listener paused, then clear both flags for
                    // the next call.
                    if (pausedByCall) {
                        play();
                    }
                    pausedByCall = false;
                    inCall = false;
                    //Not in call: Play music
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // Ringing pauses and sets inCall, so the offhook state that follows an
                    // answered call changes nothing.
                    if (player.isPlaying()) {
                        pause();
                        pausedByCall = true;
                    } else {
                        pausedByCall = false;
                    }
                    inCall = true;
                    //Incoming call is ringing
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Offhook without ringing first, as for an outgoing call, pauses here instead.
                    if (!inCall) {
                        //Call started without ringing first: Pause music
                        if (player.isPlaying()) {
                            pause();
                            pausedByCall = true;
                        } else {
                            pausedByCall = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


}
