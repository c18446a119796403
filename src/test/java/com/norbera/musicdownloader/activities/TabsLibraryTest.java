/*
 * Robolectric tests of the artists, albums and folders tabs of FirstActivity. Each test adds four
 * songs: Alpha by Ann on First (20 s), Bravo and Brisk by Bob on Second (30 s and 25 s), and Clip
 * by Cid on Third (15 s). Rows are read through TabsSupport's rows, a search goes through menu,
 * promptTitle and answer, and started returns the intent of the screen a tap opens. The folder
 * tests walk from the storage root down to Music by tapping rows, then check browsing, song taps,
 * the FAB, the include-subfolder toggle, search and the default folder.
 */
package com.norbera.musicdownloader.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.helper.MusicApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppHost;

public class TabsLibraryTest extends TabsSupport {
    @Before
    public void addSongs() throws Exception {
        AppHost.addSong("Alpha", "Ann", "First", 2001, 20);
        AppHost.addSong("Bravo", "Bob", "Second", 2002, 30);
        AppHost.addSong("Brisk", "Bob", "Second", 2002, 25);
        // Clip is 15 s, so Third holds only a short song and is left out of the folder list.
        AppHost.addSong("Clip", "Cid", "Third", 2000, 15);
    }

    // The artists tab: artists with track counts; search, show all; tap opens the artist's songs.
    @Test
    public void artistsTab() {
        FirstActivity activity = launch();
        View page = tab(activity, 2).getView();
        ListView list = page.findViewById(R.id.list_artists);
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), rows(list, R.id.artist_name));
        // The count text reads "1 songs" for a single song as well.
        assertEquals(Arrays.asList("1 songs", "2 songs", "1 songs"), rows(list, R.id.artist_count));
        menu(activity, R.id.action_search);
        assertEquals("Search Artists", promptTitle());
        // Only Bob contains "B".
        answer("B");
        assertEquals(Arrays.asList("Bob"), rows(list, R.id.artist_name));
        // After the search, row 0 is Bob.
        shadowOf(list).performItemClick(0);
        assertEquals("Bob", started(activity, PlayMusicActivity.class).getStringExtra("com.norbera.musicdownloader.artist"));
        page.findViewById(R.id.btnShowAllArtists).performClick();
        // Show All restores all three artists and hides its own button.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, page.findViewById(R.id.btnShowAllArtists).getVisibility());
    }

    // The albums tab: albums with song counts; search, show all; tap opens the album's songs.
    @Test
    public void albumsTab() {
        FirstActivity activity = launch();
        View page = tab(activity, 3).getView();
        ListView list = page.findViewById(R.id.list_albums);
        assertEquals(Arrays.asList("First", "Second", "Third"), rows(list, R.id.album_title));
        assertEquals(Arrays.asList("1 songs", "2 songs", "1 songs"), rows(list, R.id.album_count));
        menu(activity, R.id.action_search);
        assertEquals("Search Albums", promptTitle());
        // The lowercase "sec" finds Second, so the match ignores case.
        answer("sec");
        assertEquals(Arrays.asList("Second"), rows(list, R.id.album_title));
        shadowOf(list).performItemClick(0);
        assertEquals("Second", started(activity, PlayMusicActivity.class).getStringExtra("com.norbera.musicdownloader.album_name"));
        page.findViewById(R.id.btnShowAllAlbums).performClick();
        assertEquals(3, list.getAdapter().getCount());
    }

    private static String storage() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /** From the storage root, opens each folder down to Music in turn, as the user taps them. */
    private static void openMusic(ListView list) {
        // indexOf('/', 1) finds the second slash, so the first path segment is dropped. For a root
        // of "/a/b" this gives "/b/Music", and the loop taps "b" and then "Music". The tab's root
        // is therefore expected to list the second path segment.
        String below = storage().substring(storage().indexOf('/', 1)) + "/Music";
        for (String name : below.substring(1).split("/")) {
            open(list, name);
        }
    }

    private static void open(ListView list, String name) {
        int row = rows(list, R.id.folder_name).indexOf(name);
        // Fails with the folder's name when the row is missing, instead of clicking row -1.
        assertTrue(name + " not listed", row >= 0);
        shadowOf(list).performItemClick(row);
        idle();
    }

    private static List<String> folderSongs(Intent intent) {
        // A separate song-list screen is built from the intent to check which songs it would list.
        PlayMusicActivity songs = Robolectric.buildActivity(PlayMusicActivity.class, intent).setup().get();
        idle();
        return rows((ListView) songs.findViewById(R.id.list_songs), R.id.song_title);
    }

    // The folders tab: browse from the root, open folders, back up, tap a song (plays it in its folder), FAB.
    @Test
    public void foldersTab() {
        FirstActivity activity = launch();
        View page = tab(activity, 4).getView();
        ListView list = page.findViewById(R.id.list_folders);
        View back = page.findViewById(R.id.btnBack);
        // Back is hidden at the root.
        assertEquals(View.GONE, back.getVisibility());
        openMusic(list);
        assertEquals(View.VISIBLE, back.getVisibility());
        // Third is absent because its only song is 15 s long.
        assertEquals(Arrays.asList("Second", "First"), rows(list, R.id.folder_name));
        open(list, "Second");
        assertEquals(Arrays.asList("Bravo.wav", "Brisk.wav"), rows(list, R.id.folder_name));
        back.performClick();
        assertEquals(Arrays.asList("Second", "First"), rows(list, R.id.folder_name));
        open(list, "Second");

        // Row 1 of Second's list is Brisk.wav.
        shadowOf(list).performItemClick(1);
        Intent tapped = started(activity, PlayMusicActivity.class);
        String folder = storage() + "/Music/Second";
        assertEquals(folder, tapped.getStringExtra("com.norbera.musicdownloader.folder_path"));
        assertEquals(folder + "/Brisk.wav", tapped.getStringExtra("com.norbera.musicdownloader.selected_song_path"));
        assertEquals(Arrays.asList("Bravo", "Brisk"), folderSongs(tapped));
        // Index 1 is Brisk within the folder's list of Bravo and Brisk.
        assertEquals(1, MusicApplication.musicService.getCurrentIndex());
        assertTrue(MusicApplication.musicService.isPlaying());

        page.findViewById(R.id.fab).performClick();
        Intent whole = started(activity, PlayMusicActivity.class);
        assertEquals(folder, whole.getStringExtra("com.norbera.musicdownloader.folder_path"));
        // The FAB opens the whole folder with no selected song.
        assertNull(whole.getStringExtra("com.norbera.musicdownloader.selected_song_path"));
    }

    // Rules: folders first, one per name, then the folder's own songs; folders holding only short
    // songs are left out; the include-subfolders toggle (in this tab's menu only) decides what the FAB plays.
    @Test
    public void folderSplittingAndIncludeSubfolders() throws Exception {
        // An empty album puts Loose directly in Music. Deep sits in Music/Deep/Inner, so Deep is
        // listed as a folder even though it only holds a subfolder.
        AppHost.addSong("Loose", "Lou", "", 2005, 40);
        AppHost.addSong("Deep", "Dee", "Deep/Inner", 2006, 50);
        FirstActivity activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The include-subfolder item is shown only while the folders tab is open.
        assertFalse(toolbar.getMenu().findItem(R.id.action_include_subfolder).isVisible());
        View page = tab(activity, 4).getView();
        assertTrue(toolbar.getMenu().findItem(R.id.action_include_subfolder).isVisible());
        ListView list = page.findViewById(R.id.list_folders);
        openMusic(list);
        // Folders come before the folder's own files, so Loose.wav is last.
        assertEquals(Arrays.asList("Deep", "Second", "First", "Loose.wav"), rows(list, R.id.folder_name));
        List<Boolean> folders = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // getView with a null convertView builds a fresh row. A visible folder_kind marks the
            // row as a folder.
            folders.add(list.getAdapter().getView(i, null, list).findViewById(R.id.folder_kind).getVisibility() == View.VISIBLE);
        }
        assertEquals(Arrays.asList(true, true, true, false), folders);

        View fab = page.findViewById(R.id.fab);
        fab.performClick();
        // With the toggle off, the FAB plays only Music's own song.
        assertEquals(Arrays.asList("Loose"), folderSongs(started(activity, PlayMusicActivity.class)));
        menu(activity, R.id.action_include_subfolder);
        assertTrue(toast().startsWith("Include Subfolder ON"));
        assertTrue(prefs().getBoolean("com.norbera.musicdownloader.include_subfolder", false));
        fab.performClick();
        // With it on, every song below Music plays, in title order, except the 15 s Clip.
        assertEquals(Arrays.asList("Alpha", "Bravo", "Brisk", "Deep", "Loose"), folderSongs(started(activity, PlayMusicActivity.class)));
        menu(activity, R.id.action_include_subfolder);
        assertTrue(toast().startsWith("Include Subfolder OFF"));
        assertFalse(prefs().getBoolean("com.norbera.musicdownloader.include_subfolder", true));
    }

    // Rules: search narrows the folder list and hides back/default until Show All; the default
    // folder is where the next launch starts.
    @Test
    public void folderSearchAndDefaultFolder() {
        FirstActivity activity = launch();
        View page = tab(activity, 4).getView();
        ListView list = page.findViewById(R.id.list_folders);
        openMusic(list);
        menu(activity, R.id.action_search);
        assertEquals("Search Folders", promptTitle());
        // Uppercase "SEC" still matches Second.
        answer("SEC");
        assertEquals(Arrays.asList("Second"), rows(list, R.id.folder_name));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnShowAllFolders).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btnBack).getVisibility());
        // While a search is shown, back and default folder are hidden.
        assertEquals(View.GONE, page.findViewById(R.id.btnDefaultFolder).getVisibility());
        page.findViewById(R.id.btnShowAllFolders).performClick();
        assertEquals(Arrays.asList("Second", "First"), rows(list, R.id.folder_name));
        assertEquals(View.GONE, page.findViewById(R.id.btnShowAllFolders).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnBack).getVisibility());

        page.findViewById(R.id.btnDefaultFolder).performClick();
        assertEquals("Default folder set", toast());
        // The saved default is the folder open at the time, storage/Music.
        assertEquals(storage() + "/Music", prefs().getString("com.norbera.musicdownloader.default_folder", ""));
        View next = tab(launch(), 4).getView();
        assertEquals(Arrays.asList("Second", "First"), rows((ListView) next.findViewById(R.id.list_folders), R.id.folder_name));
        // The next launch opens in Music, so back is visible there.
        assertEquals(View.VISIBLE, next.findViewById(R.id.btnBack).getVisibility());
    }

    // Rule: a sibling folder whose name starts with the open folder's name puts nothing in it,
    // neither in the folder list nor in the folder's song list.
    @Test
    public void siblingFolderStaysOut() throws Exception {
        // Seconds begins with "Second". Only paths inside Second/ may count, so Brash must not
        // show up in either list below.
        AppHost.addSong("Brash", "Bo", "Seconds", 2002, 30);
        ListView list = tab(launch(), 4).getView().findViewById(R.id.list_folders);
        openMusic(list);
        open(list, "Second");
        assertEquals(Arrays.asList("Bravo.wav", "Brisk.wav"), rows(list, R.id.folder_name));
        Intent folder = new Intent().putExtra("com.norbera.musicdownloader.folder_path", storage() + "/Music/Second");
        assertEquals(Arrays.asList("Bravo", "Brisk"), folderSongs(folder));
    }
}
