// Stand-in for the device's media store (the system MediaProvider behind authority "media"): audio media
// with the albums and artists derived from them, playlists and their members, and images with their
// files (taken only with the storage permission), kept in an in-memory SQLite database. Songs go in as the
// media scanner would put them (AppHost.addSong).
package host;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

public class MediaStoreProvider extends ContentProvider {
    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ARTISTS = 4, PLAYLISTS = 5, PLAYLIST_ID = 6,
            MEMBERS = 7, MEMBER_ID = 8, IMAGES = 9, IMAGE_ID = 10;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI("media", "*/audio/media", AUDIO);
        matcher.addURI("media", "*/audio/media/#", AUDIO_ID);
        matcher.addURI("media", "*/audio/albums", ALBUMS);
        matcher.addURI("media", "*/audio/artists", ARTISTS);
        matcher.addURI("media", "*/audio/playlists", PLAYLISTS);
        matcher.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        matcher.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        matcher.addURI("media", "*/audio/playlists/#/members/#", MEMBER_ID);
        matcher.addURI("media", "*/images/media", IMAGES);
        matcher.addURI("media", "*/images/media/#", IMAGE_ID);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE album_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
        db.execSQL("CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, mime_type TEXT, title TEXT, artist TEXT, artist_id INTEGER, album TEXT,"
                + " album_id INTEGER, duration INTEGER, year INTEGER, date_added INTEGER, is_music INTEGER DEFAULT 1)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, MIN(artist) AS artist,"
                + " COUNT(*) AS numsongs, NULL AS album_art FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id, m.audio_id AS audio_id,"
                + " m.play_order AS play_order, a.title AS title, a._data AS _data, a.duration AS duration,"
                + " a.album AS album, a.album_id AS album_id, a.artist AS artist, a.artist_id AS artist_id,"
                + " a.year AS year, a.date_added AS date_added FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** The table a uri names, narrowed by the ids in the uri, then by the caller's selection. */
    private static final class Target {
        String table;
        String where;
        String[] args;
    }

    private Target target(Uri uri, String selection, String[] selectionArgs, boolean forRead) {
        Target t = new Target();
        String idWhere = null;
        String[] idArgs = new String[0];
        switch (matcher.match(uri)) {
            case AUDIO_ID:
                idWhere = "_id=?";
                idArgs = new String[]{uri.getLastPathSegment()};
            case AUDIO:
                t.table = "audio";
                break;
            case ALBUMS:
                t.table = "albums";
                break;
            case ARTISTS:
                t.table = "artists";
                break;
            case PLAYLIST_ID:
                idWhere = "_id=?";
                idArgs = new String[]{uri.getLastPathSegment()};
            case PLAYLISTS:
                t.table = "playlists";
                break;
            case MEMBER_ID:
                idWhere = "playlist_id=? AND _id=?";
                idArgs = new String[]{uri.getPathSegments().get(3), uri.getLastPathSegment()};
                t.table = forRead ? "members" : "playlist_members";
                break;
            case MEMBERS:
                idWhere = "playlist_id=?";
                idArgs = new String[]{uri.getPathSegments().get(3)};
                t.table = forRead ? "members" : "playlist_members";
                break;
            case IMAGE_ID:
                idWhere = "_id=?";
                idArgs = new String[]{uri.getLastPathSegment()};
            case IMAGES:
                t.table = "images";
                break;
            default:
                throw new IllegalArgumentException("Unknown media uri " + uri);
        }
        t.where = DatabaseUtils.concatenateWhere(idWhere, selection);
        t.args = selectionArgs == null ? idArgs : DatabaseUtils.appendSelectionArgs(idArgs, selectionArgs);
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri, selection, selectionArgs, true);
        if ((sortOrder == null || sortOrder.isEmpty()) && t.table.equals("members")) {
            sortOrder = "play_order";
        }
        return db.query(t.table, projection, t.where, t.args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        int match = matcher.match(uri);
        if (match == MEMBERS) {
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
            return ContentUris.withAppendedId(uri, db.insert("playlist_members", null, row));
        }
        if (match == IMAGES && getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without the storage permission the store takes no image.
            return null;
        }
        String table = target(uri, null, null, false).table;
        if (!row.containsKey("date_added")) {
            row.put("date_added", now);
        }
        if (match == AUDIO) {
            File file = new File(row.getAsString("_data"));
            row.put("_display_name", file.getName());
            row.put("_size", file.length());
            row.put("album_id", keyId("album_ids", "album", row.getAsString("album")));
            row.put("artist_id", keyId("artist_ids", "artist", row.getAsString("artist")));
        }
        long id = db.insert(table, null, row);
        if (id < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        if (match == IMAGES) {
            // A new image gets its file under Pictures, which openOutputStream then fills.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            File file = new File(dir, row.getAsString("_display_name") + "_" + id + ".jpg");
            ContentValues data = new ContentValues();
            data.put("_data", file.getPath());
            db.update("images", data, "_id=?", new String[]{String.valueOf(id)});
            serveFile(rowUri, file);
        }
        return rowUri;
    }

    /**
     * Output streams opened on the uri write its file. They are handed to the resolver directly:
     * Robolectric can close a ParcelFileDescriptor from openFile only with java.io opened to it.
     */
    private void serveFile(Uri uri, final File file) {
        Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, new Supplier<OutputStream>() {
            @Override
            public OutputStream get() {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    return null;
                }
            }
        });
    }

    /** The id the store gives an album or artist name, as the scanner assigns album_id and artist_id. */
    private long keyId(String table, String column, String name) {
        Cursor found = db.query(table, new String[]{"_id"}, column + " IS ?", new String[]{name}, null, null, null);
        long id = found.moveToFirst() ? found.getLong(0) : -1;
        found.close();
        if (id < 0) {
            ContentValues key = new ContentValues();
            key.put(column, name);
            id = db.insert(table, null, key);
        }
        return id;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs, false);
        ContentValues row = new ContentValues(values);
        if (t.table.equals("audio")) {
            if (row.containsKey("album")) {
                row.put("album_id", keyId("album_ids", "album", row.getAsString("album")));
            }
            if (row.containsKey("artist")) {
                row.put("artist_id", keyId("artist_ids", "artist", row.getAsString("artist")));
            }
        }
        return db.update(t.table, row, t.where, t.args);
    }

    /** Deleting media also deletes their files and playlist entries; deleting a playlist, its members. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs, false);
        if (t.table.equals("audio") || t.table.equals("images") || t.table.equals("playlists")) {
            String[] columns = t.table.equals("playlists") ? new String[]{"_id"} : new String[]{"_id", "_data"};
            Cursor rows = db.query(t.table, columns, t.where, t.args, null, null, null);
            while (rows.moveToNext()) {
                String[] id = {rows.getString(0)};
                if (t.table.equals("audio")) {
                    db.delete("playlist_members", "audio_id=?", id);
                } else if (t.table.equals("playlists")) {
                    db.delete("playlist_members", "playlist_id=?", id);
                }
                if (columns.length > 1 && rows.getString(1) != null) {
                    new File(rows.getString(1)).delete();
                }
            }
            rows.close();
        }
        return db.delete(t.table, t.where, t.args);
    }

    /**
     * getType gives null for every uri in this stub, unlike the system media provider, which
     * answers the media uris it matches with a MIME type.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
