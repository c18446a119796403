// Stand-in for the rest of the device around the app, set up as Android would have it: the media store
// provider, the decoder, the more-apps server (AppConfig.baseUrl points at it), the permissions granted
// as the user would, a connected network, and MusicService created with its binder handed to bindService
// (Robolectric does not create bound services). Ads start off serving nothing: every ad test hook is reset,
// and the equalizer reports five bands.
package host;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.norbera.musicdownloader.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import api.AppConfig;

public final class AppHost {
    /** Sample rate of the songs' files: 8-bit mono PCM, so one byte per sample. */
    private static final int SAMPLE_RATE = 1000;

    public static MoreAppsServer server;
    public static MusicService musicService;

    private AppHost() {
    }

    /** Called in a test's @Before, inside Robolectric. */
    public static void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        server = new MoreAppsServer(AppConfig.mainPath);
        AppConfig.baseUrl = server.baseUrl();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The ad hooks are static and outlive a test, so each setUp resets them; a fill left on
        // would hand the next test an ad.
        com.google.android.gms.ads.InterstitialAd.fill = false;
        com.google.android.gms.ads.InterstitialAd.showing = null;
        com.facebook.ads.InterstitialAd.fill = false;
        com.facebook.ads.InterstitialAd.showing = null;
        com.facebook.ads.InterstitialAd.unanswered = false;
        com.facebook.ads.NativeAd.nextAd = null;
        DeviceEqualizer.bands = 5;
        Intent intent = new Intent(app, MusicService.class);
        musicService = Robolectric.buildService(MusicService.class, intent).create().get();
        shadowApp.setComponentNameAndServiceForBindService(intent.getComponent(), musicService.onBind(intent));
    }

    /** Called in a test's @After. */
    public static void tearDown() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Takes the device offline (or back online), as the app's network checks see it. */
    public static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Puts a song on the device as the media scanner would: a WAV file of that length under
     * Music/<album>/ on external storage, its row in the media store, its duration known to the decoder.
     * Returns the song's media store uri.
     */
    public static Uri addSong(String title, String artist, String album, int year, int seconds) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "Music/" + album);
        dir.mkdirs();
        File file = new File(dir, title + ".wav");
        writeWav(file, seconds * SAMPLE_RATE);
        int durationMs = seconds * 1000;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.YEAR, year);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        Decoder.register(context, uri, file.getPath(), title, durationMs);
        return uri;
    }

    /** A PCM WAV file of silence: 44-byte header, then one byte per sample. */
    private static void writeWav(File file, int samples) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length less 8: a 60 s song has 60000 samples, so 60036.
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + samples).put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1);
        header.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
        header.put("data".getBytes("US-ASCII")).putInt(samples);
        byte[] silence = new byte[samples];
        java.util.Arrays.fill(silence, (byte) 0x80);
        FileOutputStream out = new FileOutputStream(file);
        out.write(header.array());
        out.write(silence);
        out.close();
    }
}
