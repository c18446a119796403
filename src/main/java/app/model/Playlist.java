/*
 * Wraps media store playlists: a Playlist holds an id and a name, and static helpers query and
 * change the external playlists table and its members through a ContentResolver. getAll puts a
 * synthetic "Recently Added" entry with id -2 ahead of the stored playlists, and createAdapter
 * drops it again so only real names are listed. Songs are identified by audio id.
 * addSongToPlaylist appends a song with the next play order, and addSongAndTrim combines a remove,
 * an append and a cut to the newest fifty.
 */
package app.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * A playlist of the media store, and the calls that read and change playlists there.
 */
public class Playlist {

    /** Id of the "Recently Added" entry, which is no media store playlist. */
    public static final long RECENTLY_ADDED_ID = -2;

    /** Most songs addSongAndTrim keeps in a playlist. */
    private static final int MAX_TRIMMED_SONGS = 50;

    private long id;
    private String name;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Returns "Recently Added" followed by every playlist of the media store. */
    public static ArrayList<Playlist> getAll(Context context) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        // Added before the query so it is always at index 0, ahead of the store rows in whatever
        // order the query returns them.
        playlists.add(new Playlist(RECENTLY_ADDED_ID, "Recently Added"));
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                playlists.add(new Playlist(cursor.getLong(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return playlists;
    }

    /** Returns the id of the playlist with this name, or 0 when there is none. */
    public static long findIdByName(Context context, String name) {
        long id = 0;
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?",
                new String[]{name}, null);
        if (cursor != null) {
            // When several playlists share the name, only the first row the query returns is used.
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    public static void createFavorites(Context context) {
        create(context, "My Favorite");
    }

    public static void createRecentlyPlayed(Context context) {
        create(context, "Recently Played");
    }

    private static void create(Context context, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
    }

    /** Adds the song after the last one of the playlist. */
    public static void addSongToPlaylist(ContentResolver resolver, int audioId, long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // An empty playlist gives play order 1. Otherwise the descending sort puts the highest
        // order first and the song goes one past it: orders 1 to 7 give 8.
        int playOrder = 1;
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                playOrder = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
        resolver.insert(uri, values);
    }

    public static void removeSongFromPlaylist(ContentResolver resolver, int audioId, long playlistId) {
        // Deletes every row with that audio id in the playlist, so a song added twice disappears
        // entirely.
        resolver.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(audioId)});
    }

    public static boolean containsSong(ContentResolver resolver, int audioId, long playlistId) {
        boolean found = false;
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(audioId)}, null);
        if (cursor != null) {
            // moveToFirst succeeds only when at least one member row matches the audio id.
            found = cursor.moveToFirst();
            cursor.close();
        }
        return found;
    }

    /**
     * Moves the song to the end of the playlist, then drops the oldest songs beyond
     * MAX_TRIMMED_SONGS.
     */
    public static void addSongAndTrim(ContentResolver resolver, int audioId, long playlistId) {
        // Removing first means a song already present moves to the end instead of appearing twice.
        removeSongFromPlaylist(resolver, audioId, playlistId);
        addSongToPlaylist(resolver, audioId, playlistId);
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (cursor != null) {
            // Rows are sorted newest first, so position 50 is the 51st newest, and deleting it and
            // every lower play order keeps exactly the newest 50. With orders 1 to 53, the row at
            // position 50 holds 3, and deleting orders up to 3 leaves 4 to 53. With 50 rows or
            // fewer the move fails and nothing is deleted.
            if (cursor.moveToPosition(MAX_TRIMMED_SONGS)) {
                resolver.delete(uri, MediaStore.Audio.Playlists.Members.PLAY_ORDER + "<=?",
                        new String[]{String.valueOf(cursor.getInt(0))});
            }
            cursor.close();
        }
    }

    /** Returns an adapter of the names of the media store playlists. */
    public static ArrayAdapter<String> createAdapter(Context context) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
        for (Playlist playlist : getAll(context)) {
            // Skips the synthetic entry that getAll always puts first.
            if (playlist.getId() != RECENTLY_ADDED_ID) {
                adapter.add(playlist.getName());
            }
        }
        return adapter;
    }
}
