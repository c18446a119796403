/*
 * Tests of MusicPlayerActivity against the MusicService held in MusicApplication.musicService.
 * setUp adds three songs of album Alpha, creates the favorites playlist and plays the first song
 * from the album list. It then builds the full player from the intent the full-screen button
 * started. Tests drive the player with drags on the album art, buttons and menu items, and check
 * the service's index and playing state, toasts, dialogs and the favorites playlist. They use
 * static helpers from PlayerSongListTest and TabsSupport.
 */
package com.norbera.musicdownloader.activities;

import static com.norbera.musicdownloader.activities.PlayerSongListTest.*;
import static com.norbera.musicdownloader.activities.TabsSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.*;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.helper.MusicApplication;
import com.norbera.musicdownloader.helper.PlayerRulesTest;
import com.norbera.musicdownloader.services.MusicService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import app.model.Playlist;
import host.AppHost;

/** The full player, and its sleep timer and add-to-playlist dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PlayerFullTest {
    /**
     * URI of the first song, used to check favorites, the shared stream and deletion.
     */
    Uri one;
    /**
     * Read after the tap, this reference lets tests still inspect the service after the static
     * field is cleared.
     */
    MusicService service;
    MusicPlayerActivity player;

    /** Plays the first song of album Alpha from its list, then opens the full player by its button. */
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // Clearing the static field first means the service read after the tap is the one this
        // test's playback set.
        MusicApplication.musicService = null;
        one = AppHost.addSong("One", "Ann", "Alpha", 2001, 60);
        AppHost.addSong("Two", "Bob", "Alpha", 2002, 70);
        AppHost.addSong("Three", "Cy", "Alpha", 2003, 80);
        Playlist.createFavorites(RuntimeEnvironment.getApplication());
        PlayMusicActivity list = open(album("Alpha"));
        tap(list, 0);
        service = MusicApplication.musicService;
        click(list, R.id.btnFullScreen);
        // Built from the exact intent the full-screen button started, the player receives the
        // list's extras.
        player = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    @Test
    public void showsTheSongWithItsArtistAndTheHintOnlyOnFirstUse() {
        assertEquals("One", text(player.findViewById(R.id.txtSongTitle)));
        assertEquals("Ann", text(player.findViewById(R.id.txtSongTitle2)));
        assertEquals("Ann", player.getSupportActionBar().getSubtitle());
        // The swipe hint is toasted on first use only; a second player built from the same intent
        // shows no toast.
        assertTrue(toast().startsWith("Swipe left & right on image"));
        ShadowToast.reset();
        Robolectric.buildActivity(MusicPlayerActivity.class, player.getIntent()).setup();
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void swipesTapsAndButtonsControlPlayback() {
        View art = player.findViewById(R.id.image_album_art);
        // Dragging from x 400 to 50 at the same height is a left swipe to the next song, index 1;
        // the title and subtitle are checked after a second of looper time.
        PlayerRulesTest.drag(art, 400, 100, 50, 100, 60);
        assertEquals(1, service.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Two", text(player.findViewById(R.id.txtSongTitle)));
        assertEquals("Bob", player.getSupportActionBar().getSubtitle());
        PlayerRulesTest.drag(art, 50, 100, 400, 100, 60);
        assertEquals(0, service.getCurrentIndex());
        // A drag that starts and ends at the same point acts as a tap, toggling between paused and
        // playing.
        PlayerRulesTest.drag(art, 200, 100, 200, 100, 60);
        assertFalse(service.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.btnPlay).getVisibility());
        PlayerRulesTest.drag(art, 200, 100, 200, 100, 60);
        assertTrue(service.isPlaying());

        player.findViewById(R.id.btnNext).performClick();
        assertEquals(1, service.getCurrentIndex());
        player.findViewById(R.id.btnPause).performClick();
        assertFalse(service.isPlaying());
        player.findViewById(R.id.btnShuffle).performClick();
        assertEquals("Shuffle On", toast());
        player.findViewById(R.id.btnRepeat).performClick();
        assertEquals("Repeat On", toast());
    }

    @Test
    public void withoutTheServiceTheControlsAndSleepTimerDoNothingAndTheMenuStillOpensTheEqualizer() {
        // The test keeps its own reference while clearing the static field. It shows the player's
        // controls go through MusicApplication.musicService: the service is still playing at index
        // 0 after the tap and clicks.
        MusicApplication.musicService = null;
        View art = player.findViewById(R.id.image_album_art);
        PlayerRulesTest.drag(art, 200, 100, 200, 100, 60);
        for (int id : new int[]{R.id.btnPause, R.id.btnPlay, R.id.btnShuffle}) {
            player.findViewById(id).performClick();
        }
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentIndex());
        shadowOf(player).clickMenuItem(R.id.action_equalizer);
        assertEquals(EqualizerActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        shadowOf(player).clickMenuItem(R.id.action_timer);
        // With no service, OK on the timer dialog only closes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void opensWithoutACurrentSongInTheServiceOrTheListOrWithoutAList() {
        // These two launches, one with no selected row and one with the service's list emptied,
        // have no assertion: they only have to set up without throwing.
        Intent unselected = new Intent(player.getIntent()).putExtra(P + "current_position", -1); // the list had no row selected
        Robolectric.buildActivity(MusicPlayerActivity.class, unselected).setup();
        service.setPlaylist(new ArrayList<>());
        service.playPrevious(); // with no songs the service is left at index -1
        Robolectric.buildActivity(MusicPlayerActivity.class, player.getIntent()).setup();

        // Built with no intent at all, the player hides the play button, and its share item starts
        // nothing.
        MusicPlayerActivity bare = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, bare.findViewById(R.id.btnPlay).getVisibility());
        shadowOf(bare).clearNextStartedActivities();
        shadowOf(bare).clickMenuItem(R.id.action_share_file);
        assertNull(shadowOf(bare).getNextStartedActivity());
    }

    @Test
    public void menuTogglesFavoriteWithItsIconSharesEditsDeletesAndOpensEqualizer() {
        MenuItem favorite = shadowOf(player).getOptionsMenu().findItem(R.id.action_favorites);
        shadowOf(player).clickMenuItem(R.id.action_favorites);
        assertEquals("Added to My Favorite", toast());
        assertTrue(inFavorites(one));
        // After adding, the item shows ic_favorites; after removing, it shows ic_favorites_remove.
        assertEquals(R.drawable.ic_favorites, shadowOf(favorite.getIcon()).getCreatedFromResId());
        shadowOf(player).clickMenuItem(R.id.action_favorites);
        assertEquals("Removed from My Favorite", toast());
        assertFalse(inFavorites(one));
        assertEquals(R.drawable.ic_favorites_remove, shadowOf(favorite.getIcon()).getCreatedFromResId());

        shadowOf(player).clickMenuItem(R.id.action_share_file);
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(one, share.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(player).clickMenuItem(R.id.action_edit);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("One", text(edit.findViewById(R.id.editTitle)));
        assertEquals("Ann", text(edit.findViewById(R.id.editArtist)));
        // With the song's file deleted, edit cannot read its track info and toasts instead of
        // opening the dialog.
        new File(Environment.getExternalStorageDirectory(), "Music/Alpha/One.wav").delete();
        shadowOf(player).clickMenuItem(R.id.action_edit);
        assertEquals("Cannot read the track info", ShadowToast.getTextOfLatestToast());
        shadowOf(player).clickMenuItem(R.id.action_equalizer);
        assertEquals(EqualizerActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        shadowOf(player).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming deletion removes the song's row from the content resolver and shrinks the
        // service's list from three songs to two.
        assertFalse(RuntimeEnvironment.getApplication().getContentResolver().query(one, null, null, null, null).moveToFirst());
        assertEquals(2, service.getPlaylistSize());
    }

    @Test
    public void playlistDialogAddsTheSongAndSleepTimerPausesAfterTheChosenDelay() {
        shadowOf(player).clickMenuItem(R.id.action_add_to_playlist);
        ShadowAlertDialog choose = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int index = 0;
        // No dialog order is assumed; the loop finds the position of "My Favorite" before clicking
        // it.
        while (!"My Favorite".equals(choose.getAdapter().getItem(index))) {
            index++;
        }
        choose.clickOnItem(index);
        assertTrue(inFavorites(one));

        shadowOf(player).clickMenuItem(R.id.action_timer);
        Dialog timer = ShadowDialog.getLatestDialog();
        timer.findViewById(R.id.minutes_30).performClick();
        timer.findViewById(R.id.btnOK).performClick();
        assertEquals("Music will be paused in 30 Minutes", ShadowToast.getTextOfLatestToast());
        // After 29 minutes the song still plays; the 30th minute pauses it, pinning the delay to
        // the chosen option.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(service.isPlaying());
    }
}
