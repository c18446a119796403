/*
 * Drives the songs tab through Robolectric. Before each test, three songs are added to the host
 * media store. The last two arguments are year and length in seconds, as Bravo's "00:30" end time
 * shows. Tests read the list rows and HomeFragment's views, and check playback through
 * MusicApplication.musicService, started intents, toasts, dialogs and the saved preferences. Each
 * action is followed by idle(), which runs the main looper so that posted work and service
 * broadcasts land before the asserts.
 */
package com.norbera.musicdownloader.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.helper.MusicApplication;
import com.norbera.musicdownloader.services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.model.Playlist;
import host.AppHost;

public class TabsSongsTest extends TabsSupport {
    @Before
    public void addSongs() throws Exception {
        // Added out of title order, so the title order seen in the list comes from the app's sort.
        // Clip, at 15 s, is what the default duration filter keeps out.
        AppHost.addSong("Bravo", "Bob", "Second", 2002, 30);
        AppHost.addSong("Alpha", "Ann", "First", 2001, 20);
        AppHost.addSong("Clip", "Cid", "Third", 2000, 15);
    }

    /**
     * Pager position 0 holds the songs tab, the one shown at launch, so no tab needs selecting
     * first.
     */
    private static HomeFragment home(FirstActivity activity) {
        return (HomeFragment) activity.pagerAdapter.getFragment(0);
    }

    private static List<String> titles(FirstActivity activity) {
        return rows(home(activity).songListView, R.id.song_title);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // The songs tab: songs over the filter by title; tap plays; controls, toasts, progress, full screen.
    @Test
    public void songsTab() {
        FirstActivity activity = launch();
        HomeFragment home = home(activity);
        // Alpha comes before Bravo although it was added later, and Clip is missing from the
        // default list.
        assertEquals(Arrays.asList("Alpha", "Bravo"), titles(activity));
        assertEquals(Arrays.asList("Ann", "Bob"), rows(home.songListView, R.id.song_artist));

        // Row 1 is Bravo, and the service's current index matches the list position.
        shadowOf(home.songListView).performItemClick(1);
        idle();
        MusicService service = MusicApplication.musicService;
        assertEquals(1, service.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, home.pauseButton.getVisibility());
        assertEquals(View.GONE, home.playButton.getVisibility());

        // Advancing the clock just past a second lets the periodic update fill the end time and
        // the seek bar maximum from the 30 s song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:30", home.endTimeView.getText().toString());
        assertEquals(30000, home.seekBar.getMax());
        // Calling the listener with fromUser true stands for a user drag, so the service seeks to
        // 12000 ms.
        shadowOf(home.seekBar).getOnSeekBarChangeListener().onProgressChanged(home.seekBar, 12000, true);
        idle();
        assertEquals(12000, service.getPosition());

        home.pauseButton.performClick();
        idle();
        assertFalse(service.isPlaying());
        assertEquals(View.VISIBLE, home.playButton.getVisibility());
        home.playButton.performClick();
        idle();
        assertTrue(service.isPlaying());
        // With two songs listed, next from index 1 wraps to 0 and previous returns to 1.
        home.nextButton.performClick();
        idle();
        assertEquals(0, service.getCurrentIndex());
        home.previousButton.performClick();
        idle();
        assertEquals(1, service.getCurrentIndex());

        // Each toggle answers with a toast naming its new state.
        home.shuffleButton.performClick();
        assertEquals("Shuffle On", toast());
        home.repeatButton.performClick();
        assertEquals("Repeat On", toast());

        home.fullScreenButton.performClick();
        // The full player is started for a result and gets the current index as its position
        // extra.
        Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("com.norbera.musicdownloader.current_position", -1));
    }

    // Rule (SortableFragment): the saved sort is used; a new field starts ASC, the same one again
    // flips; album art on/off.
    @Test
    public void sortMenuFlipsOrderAndAlbumArtToggles() throws Exception {
        // Delta has length 25 s, artist Abe and year 1999, so each sort places it differently.
        AppHost.addSong("Delta", "Abe", "Zed", 1999, 25);
        // Saves duration descending before launch, which gives Bravo 30, Delta 25, Alpha 20.
        prefs().edit().putString("com.norbera.musicdownloader.sorting_option", "duration")
                .putString("com.norbera.musicdownloader.sorting_order", "DESC").commit();
        FirstActivity activity = launch();
        assertEquals(Arrays.asList("Bravo", "Delta", "Alpha"), titles(activity));
        // A new field starts ascending: Abe, Ann, Bob gives Delta, Alpha, Bravo.
        menu(activity, R.id.sortArtist);
        assertEquals(Arrays.asList("Delta", "Alpha", "Bravo"), titles(activity));
        // The same field chosen again flips to descending, and DESC is saved.
        menu(activity, R.id.sortArtist);
        assertEquals(Arrays.asList("Bravo", "Alpha", "Delta"), titles(activity));
        assertEquals("DESC", prefs().getString("com.norbera.musicdownloader.sorting_order", ""));
        // Year is a new field, so the order is ascending again: 1999, 2001, 2002.
        menu(activity, R.id.sortYear);
        assertEquals(Arrays.asList("Delta", "Alpha", "Bravo"), titles(activity));
        assertEquals("year", prefs().getString("com.norbera.musicdownloader.sorting_option", ""));
        menu(activity, R.id.sortTitle);
        assertEquals(Arrays.asList("Alpha", "Bravo", "Delta"), titles(activity));

        // With album art on, each thumbnail is an album-art content URI. Turning it off from the
        // menu saves false and leaves the thumbnail empty.
        assertTrue(home(activity).songs.get(0).getThumbnail().startsWith("content://media/external/audio/albumart/"));
        menu(activity, R.id.action_album);
        assertFalse(prefs().getBoolean("com.norbera.musicdownloader.album_art", true));
        assertEquals("", home(activity).songs.get(0).getThumbnail());
    }

    // Rule: only songs strictly longer than the saved duration filter are listed.
    @Test
    public void savedDurationFilterIsStrict() {
        // With a 20000 ms filter, Alpha at exactly 20 s is dropped along with Clip, leaving only
        // Bravo at 30 s.
        prefs().edit().putLong("com.norbera.musicdownloader.duration_filter", 20000).commit();
        assertEquals(Arrays.asList("Bravo"), titles(launch()));
    }

    // Rule: search keeps titles containing the text (any case), narrows further and hands the
    // result to the service; Show All restores the full list.
    @Test
    public void searchFiltersAndShowAllRestores() throws Exception {
        // Bravado shares "brav" with Bravo and sorts before it by title.
        AppHost.addSong("Bravado", "Bea", "Fourth", 2003, 40);
        FirstActivity activity = launch();
        HomeFragment home = home(activity);
        menu(activity, R.id.action_search);
        assertEquals("Search Songs", promptTitle());
        answer("BRAV");
        assertEquals(Arrays.asList("Bravado", "Bravo"), titles(activity));
        assertEquals(View.VISIBLE, home.showAllButton.getVisibility());
        menu(activity, R.id.action_search);
        // "vo" keeps Bravo but not Bravado, and the narrowed list of one becomes the service's
        // playlist.
        answer("vo");
        assertEquals(Arrays.asList("Bravo"), titles(activity));
        assertEquals(1, MusicApplication.musicService.getPlaylistSize());
        // Show All brings back three songs, not four, because Clip is still under the duration
        // filter; the service playlist grows back to match.
        home.showAllButton.performClick();
        assertEquals(Arrays.asList("Alpha", "Bravado", "Bravo"), titles(activity));
        assertEquals(View.GONE, home.showAllButton.getVisibility());
        assertEquals(3, MusicApplication.musicService.getPlaylistSize());
    }

    // Long press on a song: add to playlist, share, edit (track info), delete only after YES.
    @Test
    public void longPressActions() throws Exception {
        FirstActivity activity = launch();
        HomeFragment home = home(activity);
        // Row 0 is Alpha. The pick dialog lists "My Favorite" first, and clicking it adds Alpha's
        // audio id to that playlist.
        longPress(home.songListView, 0, R.id.action_add_to_playlist);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("My Favorite", pick.getListView().getAdapter().getItem(0));
        shadowOf(pick).clickOnItem(0);
        long favorites = Playlist.findIdByName(activity, "My Favorite");
        assertTrue(Playlist.containsSong(activity.getContentResolver(), home.songs.get(0).getAudioId(), favorites));

        longPress(home.songListView, 1, R.id.action_share_file);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, with the
        // song's URI as its stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(home.songs.get(1).getUri(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        longPress(home.songListView, 1, R.id.action_edit);
        // Edit opens the track info dialog, filled with Bravo's title, artist and album.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Bravo", "Bob", "Second"), Arrays.asList(text(info, R.id.editTitle),
                text(info, R.id.editArtist), text(info, R.id.editAlbum)));

        // Overwriting the file with eight bytes leaves nothing readable as tags, so edit shows a
        // toast instead of the dialog.
        java.nio.file.Files.write(new File(home.songs.get(1).getPath()).toPath(), new byte[8]);
        longPress(home.songListView, 1, R.id.action_edit);
        assertEquals("Cannot read this song's file", toast());

        // The path is taken before the delete, since the row goes away with it.
        File file = new File(home.songs.get(0).getPath());
        longPress(home.songListView, 0, R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete Alpha?", shadowOf(confirm).getMessage().toString());
        // Answering no keeps both rows.
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, home.songListView.getAdapter().getCount());
        longPress(home.songListView, 0, R.id.action_delete);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Bravo"), titles(activity));
        assertFalse(file.exists());
        // A fresh launch still shows only Bravo, so the delete reached the media store and not
        // just the adapter.
        assertEquals(Arrays.asList("Bravo"), titles(launch()));
    }

    // With the music controls hidden, a tap opens the full player on that song instead.
    @Test
    public void hiddenControlsOpenTheFullPlayer() {
        // Saved before launch, so the fragment builds with both control layouts hidden.
        prefs().edit().putBoolean("com.norbera.musicdownloader.show_music_control", false).commit();
        FirstActivity activity = launch();
        HomeFragment home = home(activity);
        assertEquals(View.GONE, home.playerControlLayout.getVisibility());
        assertEquals(View.GONE, home.musicControlLayout.getVisibility());
        shadowOf(home.songListView).performItemClick(1);
        Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("com.norbera.musicdownloader.current_position", -1));
        assertTrue(player.getBooleanExtra("com.norbera.musicdownloader.play_now", false));
        // The service is not playing here; the full player gets play_now and is left to start
        // playback itself.
        assertFalse(MusicApplication.musicService.isPlaying());
    }

    // Full screen needs a playing song; Play with nothing loaded starts the first; the buttons follow
    // the service's state broadcasts (the notification's pause) and resync on return to the screen.
    @Test
    public void buttonsFollowTheService() {
        // The controller is kept so that the test can pause, resume and destroy the screen later.
        ActivityController<FirstActivity> screen = Robolectric.buildActivity(FirstActivity.class).setup();
        idle();
        HomeFragment home = home(screen.get());
        // Nothing has played yet, so full screen refuses with a toast.
        home.fullScreenButton.performClick();
        assertEquals("First play song", toast());
        // Play with nothing loaded starts index 0.
        home.playButton.performClick();
        idle();
        MusicService service = MusicApplication.musicService;
        assertEquals(0, service.getCurrentIndex());
        assertTrue(service.isPlaying());
        // The service is paused directly, as the notification would do it, and its broadcast flips
        // the buttons once the looper runs.
        service.pause();
        idle();
        assertEquals(View.VISIBLE, home.playButton.getVisibility());
        assertEquals(View.GONE, home.pauseButton.getVisibility());
        // The change made while paused is not seen until resume, which resyncs the selected row
        // and the buttons to index 1 playing.
        screen.pause();
        service.playNext();
        idle();
        screen.resume();
        assertEquals(1, home.songAdapter.getSelectedPosition());
        assertEquals(View.VISIBLE, home.pauseButton.getVisibility());
        assertEquals(View.GONE, home.playButton.getVisibility());
        shadowOf(screen.get()).setIsTaskRoot(false); // opened from the main screen: back leaves playback on
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        // After destroy, the single service connection has been unbound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    // Filter extras narrow the songs tab: an album (titles with dots shown whole), a folder, or a
    // playlist, whose removal takes that song out of it.
    @Test
    public void filterExtrasNarrowTheList() throws Exception {
        // Mr. Blue is in album Second at 40 s, and its dotted title must show whole.
        AppHost.addSong("Mr. Blue", "Ed", "Second", 2005, 40);
        String p = "com.norbera.musicdownloader.";
        // The album extra keeps both songs of album Second.
        assertEquals(Arrays.asList("Bravo", "Mr. Blue"), titles(launch(new Intent().putExtra(p + "album_name", "Second"))));
        // Alpha's file lies under Music/First on external storage, so this folder extra keeps only
        // Alpha.
        String first = Environment.getExternalStorageDirectory() + "/Music/First";
        assertEquals(Arrays.asList("Alpha"), titles(launch(new Intent().putExtra(p + "folder_path", first))));
        long favorites = Playlist.findIdByName(RuntimeEnvironment.getApplication(), "My Favorite");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // In the default title order Alpha, Bravo, Mr. Blue, index 2 is Mr. Blue.
        int blue = home(launch()).songs.get(2).getAudioId();
        Playlist.addSongToPlaylist(resolver, blue, favorites);
        // The playlist extra lists only that playlist's members.
        FirstActivity activity = launch(new Intent().putExtra(p + "playlist_id", favorites));
        assertEquals(Arrays.asList("Mr. Blue"), titles(activity));
        longPress(home(activity).songListView, 0, R.id.action_remove_from_playlist);
        assertFalse(Playlist.containsSong(resolver, blue, favorites));
    }

    /**
     * Like the base launch(), but passes an intent so that filter extras reach the screen.
     */
    private static FirstActivity launch(Intent intent) {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class, intent).setup().get();
        idle();
        return activity;
    }
}
