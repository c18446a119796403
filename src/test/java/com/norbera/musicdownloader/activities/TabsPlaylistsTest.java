/*
 * Drives the playlists tab of the main screen through Robolectric, using the TabsSupport steps to
 * tap, long-press, answer prompt dialogs and read row text. The base class resets the host before
 * each test, and openTab launches a new screen, so every test starts from the three smart lists. A
 * playlist made in one test does not carry into another. Results are checked against the rows on
 * screen and against the media store, through Playlist lookups and a direct query.
 */
package com.norbera.musicdownloader.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norbera.musicdownloader.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import app.model.Playlist;

public class TabsPlaylistsTest extends TabsSupport {
    /**
     * The smart lists in the order the tab first shows them, which is also the list expected after
     * a user playlist is deleted again.
     */
    private static final List<String> SMART = Arrays.asList("Recently Added", "My Favorite", "Recently Played");
    private FirstActivity activity;
    private View page;
    private ListView list;

    @Before
    public void openTab() {
        activity = launch();
        // Index 1 is the playlists tab; tab() selects it as a user would before taking the
        // fragment's view.
        page = tab(activity, 1).getView();
        list = page.findViewById(R.id.list_playlist);
    }

    private List<String> names() {
        return rows(list, R.id.playlist_name);
    }

    /**
     * Opens the create prompt with the floating button, checks that the prompt is the create one,
     * then types the name and confirms.
     */
    private void create(String name) {
        page.findViewById(R.id.fab).performClick();
        assertEquals("Create Playlist", promptTitle());
        answer(name);
    }

    // The playlists tab: playlists plus "Recently Added"; create, rename, delete after YES; tap opens its songs.
    @Test
    public void playlistsTab() {
        assertEquals(SMART, names());
        create("Road");
        assertEquals(Arrays.asList("Recently Added", "My Favorite", "Recently Played", "Road"), names());
        // The id is kept to prove later that rename keeps the same row rather than making a new
        // playlist.
        long road = Playlist.findIdByName(activity, "Road");
        // Reads the new row's timestamps straight from the playlists table instead of going
        // through the app.
        android.database.Cursor dates = activity.getContentResolver().query(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{"date_added", "date_modified"}, "_id=" + road, null, null);
        dates.moveToFirst();
        // Both stored dates, read as seconds since the epoch, must not lie in the future.
        assertTrue(dates.getLong(0) <= System.currentTimeMillis() / 1000 && dates.getLong(1) <= System.currentTimeMillis() / 1000);
        dates.close();

        // Row 3 is the first row after the three smart lists, here "Road".
        longPress(list, 3, R.id.action_rename);
        // The rename prompt opens already filled with the current name.
        assertEquals("Road", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.userInput)).getText().toString());
        answer("Trip");
        assertEquals("Trip", names().get(3));
        assertEquals(road, Playlist.findIdByName(activity, "Trip"));

        // Tapping the renamed row starts the songs screen with the playlist's id and its new name
        // as extras.
        shadowOf(list).performItemClick(3);
        android.content.Intent songs = started(activity, PlayMusicActivity.class);
        assertEquals(road, songs.getLongExtra("com.norbera.musicdownloader.playlist_id", 0));
        assertEquals("Trip", songs.getStringExtra("com.norbera.musicdownloader.playlist_name"));

        longPress(list, 3, R.id.action_delete);
        // The negative button cancels, so all four rows remain.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(4, names().size());
        longPress(list, 3, R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete Trip?", shadowOf(confirm).getMessage().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(SMART, names());
        // findIdByName gives 0 here, as no playlist is left with that name.
        assertEquals(0, Playlist.findIdByName(activity, "Trip"));
    }

    // Rule: the three smart lists refuse rename and delete with a toast, asking nothing; "Recently
    // Added" opens as the list of id -2.
    @Test
    public void smartListsRefuseRenameAndDelete() {
        for (int i = 0; i < 3; i++) {
            // Cleared on each pass so that the null check below covers only this row's presses.
            ShadowAlertDialog.reset();
            longPress(list, i, R.id.action_rename);
            assertEquals("Smartlist cannot be renamed!", toast());
            longPress(list, i, R.id.action_delete);
            assertEquals("Smartlist cannot be deleted!", toast());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        assertEquals(SMART, names());
        shadowOf(list).performItemClick(0);
        assertEquals(-2, started(activity, PlayMusicActivity.class).getLongExtra("com.norbera.musicdownloader.playlist_id", 0));
    }

    // Rule: search keeps names containing the text (any case) and narrows further; Show All reloads.
    @Test
    public void searchAndShowAll() {
        // A non-matching user playlist, for the search to drop and for Show All to bring back.
        create("Party Mix");
        menu(activity, R.id.action_search);
        assertEquals("Search Playlists", promptTitle());
        // Upper-case text still matches "Recently Added" and "Recently Played".
        answer("RECENTLY");
        assertEquals(Arrays.asList("Recently Added", "Recently Played"), names());
        View showAll = page.findViewById(R.id.btnShowAllPlaylists);
        assertEquals(View.VISIBLE, showAll.getVisibility());
        menu(activity, R.id.action_search);
        answer("played");
        assertEquals(Arrays.asList("Recently Played"), names());
        // Show All lists all four again and hides itself.
        showAll.performClick();
        assertEquals(Arrays.asList("Recently Added", "My Favorite", "Recently Played", "Party Mix"), names());
        assertEquals(View.GONE, showAll.getVisibility());
    }
}
