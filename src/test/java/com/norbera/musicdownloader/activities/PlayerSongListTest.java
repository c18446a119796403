/*
 * Robolectric tests of PlayMusicActivity. The screen lists the songs named by one intent extra:
 * album_name, artist, playlist_id with playlist_name, or folder_path, each under prefix P. It
 * plays the list through the music service, drives that service with its buttons and follows the
 * service's broadcasts, and offers a long-press menu per row. Each test adds One and Two on album
 * Alpha and Three on Beta (Ann performs One and Three), lasting 60, 70 and 80 s. The static
 * helpers here (open, titles, tap, longPress, inFavorites) are shared with PlayerSettingsTest.
 */
package com.norbera.musicdownloader.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.norbera.musicdownloader.activities.TabsSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.helper.MusicApplication;
import com.norbera.musicdownloader.services.MusicService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import app.model.Playlist;
import app.model.SongInfo;
import host.AppHost;

/** The song list of an album, artist, playlist, Recently Added or folder. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSongListTest {
    /**
     * Prefix for every intent extra and preference key the screens read. A key without it is
     * looked up under a different name.
     */
    static final String P = "com.norbera.musicdownloader.";
    /**
     * JUnit creates a new test instance for each test method, so this is re-read every time.
     */
    Context app = RuntimeEnvironment.getApplication();
    Uri one, two, three;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        MusicApplication.musicService = null; // a fresh process
        // addSong returns the song's media Uri. Tests use it for playlist ids, date updates,
        // sharing and deletion checks.
        one = AppHost.addSong("One", "Ann", "Alpha", 2001, 60);
        two = AppHost.addSong("Two", "Bob", "Alpha", 2002, 70);
        three = AppHost.addSong("Three", "Ann", "Beta", 2003, 80);
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    static String text(View view) {
        // The cast throws if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    static Intent album(String name) {
        return new Intent().putExtra(P + "album_name", name);
    }

    static PlayMusicActivity open(Intent intent) {
        PlayMusicActivity activity = Robolectric.buildActivity(PlayMusicActivity.class, intent).setup().get();
        // The idle lets list loading and service binding finish before the caller looks at the
        // rows.
        idle();
        return activity;
    }

    static List<String> titles(Activity activity) {
        ListView list = activity.findViewById(R.id.list_songs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles are read from the adapter rather than from child views, so rows that are not
            // laid out still count.
            titles.add(((SongInfo) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    static void tap(Activity activity, int position) {
        ((ListView) activity.findViewById(R.id.list_songs)).performItemClick(null, position, position);
        idle();
    }

    /** Long-presses a row and picks the item of its popup menu. */
    static PopupMenu longPress(Activity activity, int position, int id) {
        ListView list = activity.findViewById(R.id.list_songs);
        // The listener is called directly with the list standing in as the row view, skipping
        // touch handling. ShadowPopupMenu then returns the menu that the listener built.
        list.getOnItemLongClickListener().onItemLongClick(list, list, position, position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item is looked up by id. A menu that lacks it passes null to the app's click
        // listener.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
        // The popup is returned so that callers can check which items the menu offered.
        return popup;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static boolean inFavorites(Uri song) {
        Context c = RuntimeEnvironment.getApplication();
        // parseId takes the last path segment as the song id. The playlist is found by name on
        // each call, so createFavorites must have run first.
        return Playlist.containsSong(c.getContentResolver(), (int) ContentUris.parseId(song), Playlist.findIdByName(c, "My Favorite"));
    }

    @Test
    public void albumListShowsItsSongsAndPlaysTheTappedOne() {
        PlayMusicActivity activity = open(album("Alpha"));
        assertEquals("Alpha", activity.getSupportActionBar().getTitle());
        assertEquals(2, titles(activity).size());
        // The position is found by title because the test does not assume the list's order.
        int position = titles(activity).indexOf("Two");
        tap(activity, position);
        assertTrue(MusicApplication.musicService.isPlaying());
        // The service's index equals the list position: the displayed list is what the service
        // plays.
        assertEquals(position, MusicApplication.musicService.getCurrentIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPause).getVisibility());
    }

    @Test
    public void artistPlaylistAndRecentlyAddedListTheirSongs() throws Exception {
        PlayMusicActivity byArtist = open(new Intent().putExtra(P + "artist", "Ann"));
        assertEquals("Ann", byArtist.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("One", "Three"), titles(byArtist));

        Playlist.createFavorites(app);
        // findIdByName only finds the playlist once createFavorites has made it.
        long id = Playlist.findIdByName(app, "My Favorite");
        Playlist.addSongToPlaylist(app.getContentResolver(), (int) ContentUris.parseId(three), id);
        Playlist.addSongToPlaylist(app.getContentResolver(), (int) ContentUris.parseId(one), id);
        PlayMusicActivity favorites = open(new Intent().putExtra(P + "playlist_id", id).putExtra(P + "playlist_name", "My Favorite"));
        assertEquals("My Favorite", favorites.getSupportActionBar().getTitle());
        // The playlist's order is not asserted, so the titles are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("One", "Three")), new HashSet<>(titles(favorites)));
        PopupMenu menu = longPress(favorites, titles(favorites).indexOf("One"), R.id.action_remove_from_playlist);
        // In a playlist list, remove replaces add-to-playlist in the long-press menu.
        assertNull(menu.getMenu().findItem(R.id.action_add_to_playlist));
        assertEquals(Arrays.asList("Three"), titles(favorites));
        assertFalse(inFavorites(one));

        // Recently Added: newest first; the default filter drops a song of exactly 15 s.
        Uri[] songs = {one, two, three};
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            // One, Two and Three get 100, 300 and 200. Newest first gives Two (300), Three (200),
            // One (100).
            values.put("date_added", new int[]{100, 300, 200}[i]);
            app.getContentResolver().update(songs[i], values, null, null);
        }
        AppHost.addSong("Short", "Cy", "Beta", 2004, 15);
        // A playlist id of -2 selects Recently Added.
        PlayMusicActivity recent = open(new Intent().putExtra(P + "playlist_id", -2L).putExtra(P + "playlist_name", "Recently Added"));
        assertEquals("Recently Added", recent.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Two", "Three", "One"), titles(recent));
    }

    @Test
    public void folderListsItsOwnSongsOrSubfoldersTooAndPlaysTheSelectedSong() {
        String music = Environment.getExternalStorageDirectory() + "/Music";
        PlayMusicActivity alpha = open(new Intent().putExtra(P + "folder_path", music + "/Alpha"));
        assertEquals("Alpha", alpha.getSupportActionBar().getTitle());
        assertEquals(2, titles(alpha).size());
        // Without include_subfolder, Music itself holds no song directly, so its list is empty.
        assertEquals(0, titles(open(new Intent().putExtra(P + "folder_path", music))).size());

        prefs().edit().putBoolean(P + "include_subfolder", true).commit();
        PlayMusicActivity all = open(new Intent().putExtra(P + "folder_path", music)
                .putExtra(P + "selected_song_path", music + "/Beta/Three.wav"));
        assertEquals("Music", all.getSupportActionBar().getTitle());
        assertEquals(3, titles(all).size());
        assertTrue(AppHost.musicService.isPlaying());
        assertEquals(titles(all).indexOf("Three"), AppHost.musicService.getCurrentIndex());
    }

    // An empty list hides the controls; leaving the list unbinds the service.
    @Test
    public void emptyListHidesControlsAndLeavingUnbinds() {
        // The controller is kept so the test can drive destroy itself.
        org.robolectric.android.controller.ActivityController<PlayMusicActivity> screen =
                Robolectric.buildActivity(PlayMusicActivity.class, album("None")).setup();
        assertEquals(View.GONE, screen.get().findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.seekBar).getVisibility());
        screen.destroy();
        // Exactly one connection is unbound: the one the screen made to the service during setup.
        assertEquals(1, shadowOf((android.app.Application) app).getUnboundServiceConnections().size());
    }

    @Test
    public void controlsDriveTheServiceAndFollowItsBroadcasts() {
        PlayMusicActivity activity = open(album("Alpha"));
        MusicService service = MusicApplication.musicService;
        click(activity, R.id.btnFullScreen);
        // With no song loaded, full screen only shows a toast.
        assertEquals("First play song", ShadowToast.getTextOfLatestToast());
        SeekBar bar = activity.findViewById(R.id.seekBar);
        // The listener is called as a user drag to 30000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle(); // nothing was loaded: the seek starts the first song
        assertTrue(service.isPlaying() && service.getPosition() >= 30000);
        click(activity, R.id.btnPause);
        assertFalse(service.isPlaying());
        click(activity, R.id.btnPlay); // resumes where it paused
        assertTrue(service.isPlaying() && service.getPosition() >= 30000);
        click(activity, R.id.btnNext);
        // In a two-song album, next goes from 0 to 1 and previous goes back to 0.
        assertEquals(1, service.getCurrentIndex());
        click(activity, R.id.btnPrevious);
        assertEquals(0, service.getCurrentIndex());
        click(activity, R.id.btnShuffle);
        assertEquals("Shuffle On", toast());
        click(activity, R.id.btnRepeat);
        assertEquals("Repeat On", toast());

        service.pause(); // the state broadcast swaps the buttons; progress sets the times
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());
        service.play();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // Two seconds of idling let the progress updates run. "01:00" is the 60 s length of One,
        // at index 0.
        assertEquals("01:00", text(activity.findViewById(R.id.txtEnd)));
        assertTrue(bar.getProgress() > 0);
    }

    @Test
    public void longPressEditsSharesAddsToPlaylistAndDeletes() throws Exception {
        PlayMusicActivity activity = open(album("Alpha"));
        int position = titles(activity).indexOf("One");
        // In an album list the long-press menu has no remove-from-playlist item.
        assertNull(longPress(activity, position, R.id.action_edit).getMenu().findItem(R.id.action_remove_from_playlist));
        Dialog edit = ShadowDialog.getLatestDialog();
        // The edit dialog is filled from the song's tags.
        assertEquals("One", text(edit.findViewById(R.id.editTitle)));
        assertEquals("Ann", text(edit.findViewById(R.id.editArtist)));
        assertEquals("Alpha", text(edit.findViewById(R.id.editAlbum)));

        // Replacing Two.wav with eight zero bytes leaves a file whose tags cannot be read, so
        // editing shows a toast instead of the dialog.
        java.nio.file.Files.write(new java.io.File(Environment.getExternalStorageDirectory(), "Music/Alpha/Two.wav").toPath(), new byte[8]);
        longPress(activity, titles(activity).indexOf("Two"), R.id.action_edit);
        assertEquals("Cannot read this song's file", ShadowToast.getTextOfLatestToast());

        longPress(activity, position, R.id.action_share_file);
        // Sharing starts a chooser, and the real send intent travels inside it as EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(one, share.getParcelableExtra(Intent.EXTRA_STREAM));

        Playlist.createFavorites(app);
        longPress(activity, position, R.id.action_add_to_playlist);
        // Item 0 of the playlist picker is expected to be My Favorite, which inFavorites then
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(inFavorites(one));

        longPress(activity, position, R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete One?", shadowOf(confirm).getMessage().toString());
        // Confirming removes both the row and the media entry, so the query finds nothing.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Two"), titles(activity));
        assertFalse(app.getContentResolver().query(one, null, null, null, null).moveToFirst());
    }
}
