/*
 * Lists songs for one album, artist, playlist, the recently added set or a folder, read from the
 * MediaStore and filtered by a minimum duration, and drives a shared music service from on-screen
 * controls. onCreate reads the intent extras and saved preferences, and onCreateView then uses
 * them to build the views, optionally attach a global equalizer and bass boost, load the matching
 * songs and give them to the adapter. onStart binds and starts the service; its connection
 * callback stores the service in the static MusicApplication.musicService and gives it the same
 * song list. While the fragment is resumed, two broadcast receivers keep the seek bar, time
 * labels, play/pause buttons and highlighted row in step with playback. The songs list is shared
 * by the adapter, the service and the long-click actions, so removing or deleting a song updates
 * all three.
 */
package com.norbera.musicdownloader.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.helper.MusicApplication;
import com.norbera.musicdownloader.helper.MusicUtils;
import com.norbera.musicdownloader.services.MusicService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.model.Playlist;
import app.model.SongInfo;
import tags.TagEditor;
import app.ui.SongAdapter;

/**
    The fragment to list songs.
    Shows the player controls.
 */

@SuppressLint("NewApi")
public class PlayMusicFragment extends Fragment implements OnClickListener, OnItemClickListener {
    /** Songs to list */
    private ArrayList<SongInfo> songs;

    /**
     * Stays null until onStart builds it. It acts as a flag, so the service is bound and started
     * at most once per fragment instance, and onDestroy unbinds only when the bind happened.
     */
    private Intent serviceIntent;

    /** Adapter to supply the list an item view */
    private SongAdapter songAdapter;

    /** The list to show songs info */
    private ListView songList;

    /** Pause button of the player controls */
    private ImageView btnPause;

    /** Play button of the player controls */
    private ImageView btnPlay;

    /** Next button of the player controls */
    private ImageView btnNext;

    /** Previous button of the player controls */
    private ImageView btnPrevious;

    /** Full screen player button */
    private ImageView btnFullScreen;

    /**
     * Shows the current playback position, formatted by MusicUtils.formatDuration from the service
     * position.
     */
    private TextView startTimeText;

    /**
     * Shows the total length of the current song, formatted from the service duration.
     */
    private TextView endTimeText;

    /** The seek bar */
    public SeekBar seekBar;

    /** View to show the toast message on shuffle/repeat */
    private View toastView;

    /** Reference to the shuffle/repeat toast message */
    private TextView toastText;

    /**
     * Each tap toggles shuffle in the service and shows the new state in the shared toast view.
     */
    private ImageView btnShuffle;

    /**
     * Each tap toggles repeat in the service. The listener is an anonymous class set up in
     * onCreateView.
     */
    private ImageView btnRepeat;

    /** Intent parameters */
    private String albumName;
    /**
     * Read from the launching activity's intent. onCreateView picks the song source in the order
     * album, artist, playlist, folder, so only the first non-empty extra is used.
     */
    private String artistName;
    /**
     * Set to -1 when the extra is missing. Both onCreateView and the long-click menu treat -1 as
     * meaning no playlist.
     */
    private long playlistId;
    /**
     * Used only as the action bar title when songs come from a playlist.
     */
    private String playlistName;
    /**
     * Root folder for the folder view. Songs match only when their path starts with this value and
     * a separator.
     */
    private String folderPath;
    /**
     * Used only together with folderPath: the song with this path is played as soon as the view is
     * built.
     */
    private String selectedSongPath;

    /** Shared preference parameters */
    private SharedPreferences preferences;
    /**
     * Songs whose duration is not greater than this value are left out of every list. It is
     * compared with the MediaStore duration in milliseconds, and the default is 15000.
     */
    private long durationFilter;
    /**
     * Decides whether each loaded song gets an album-art thumbnail URI or an empty string. It is
     * also passed to the adapter.
     */
    private boolean showAlbumArt;
    /**
     * Joined with sortingOrder as "column order" to form the sort clause of the artist and folder
     * queries. loadRecentSongs overwrites both fields with date-added descending.
     */
    private String sortingOption;
    private String sortingOrder;
    /**
     * When true, the folder view also lists songs in nested folders under folderPath, not only its
     * direct children.
     */
    private boolean includeSubfolders;
    /**
     * When true, onCreateView creates the equalizer and bass boost. It is also passed to
     * setEnabled.
     */
    private boolean equalizerEnabled;
    /**
     * Created only together with the equalizer, so onDestroy releases it under the equalizer's
     * null check.
     */
    private BassBoost bassBoost = null;
    /**
     * Saved strength; 0 leaves bass boost disabled. The value is cast to short before it reaches
     * BassBoost.setStrength.
     */
    private int bassBoostStrength;
    /**
     * When false, the control layouts are hidden, and tapping a row opens the full-screen player
     * instead of playing in place.
     */
    private boolean showMusicControl;

    /** Layout containing player control buttons and SeekBar */
    private LinearLayout playerControlLayout;

    /**
     * Shown or hidden together with playerControlLayout by updateControlVisibility.
     */
    private RelativeLayout musicControlLayout;
    
    /** Equalizer band levels */
    private int band1;
    /**
     * Like band1, each saved band level is a percentage from 0 to 100 of the device's level range,
     * with a default of 50 (the middle). onCreateView maps them to millibels.
     */
    private int band2;
    private int band3;
    private int band4;
    private int band5;
    private int band6;
    private int band7;
    private int band8;

    /**
     * Stays 0 until an equalizer is created, then holds the number of bands the device reports.
     * Bands past the eighth get percentage 0, which is the lowest level.
     */
    private int bandCount;

    /** Equalizer to apply the saved band levels */
    private Equalizer equalizer = null;
    
    /**
     * Placeholder range bounds that are replaced by the equalizer's real range in millibels once
     * it exists.
     */
    private int maxBandLevel = 100;
    private int minBandLevel = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the fragment as contributing to the host activity's options menu.
        setHasOptionsMenu(true);

        // getting parameters from intent
        albumName = getActivity().getIntent().getStringExtra("com.norbera.musicdownloader.album_name");
        artistName = getActivity().getIntent().getStringExtra("com.norbera.musicdownloader.artist");
        // -1 is the "no playlist" value tested later.
        playlistId = getActivity().getIntent().getLongExtra("com.norbera.musicdownloader.playlist_id", -1);
        playlistName = getActivity().getIntent().getStringExtra("com.norbera.musicdownloader.playlist_name");
        folderPath = getActivity().getIntent().getStringExtra("com.norbera.musicdownloader.folder_path");
        selectedSongPath = getActivity().getIntent().getStringExtra("com.norbera.musicdownloader.selected_song_path");

        // reading saved preferences
        preferences = getActivity().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Minimum song length in milliseconds; shorter or equal songs are skipped by every loader.
        durationFilter = preferences.getLong("com.norbera.musicdownloader.duration_filter", 15000);
        showAlbumArt = preferences.getBoolean("com.norbera.musicdownloader.album_art", true);
        // Titles are the default sort column for artist and folder lists.
        sortingOption = preferences.getString("com.norbera.musicdownloader.sorting_option", MediaStore.Audio.Media.TITLE);
        sortingOrder = preferences.getString("com.norbera.musicdownloader.sorting_order",
                getResources().getString(R.string.default_sorting_order));
        includeSubfolders = preferences.getBoolean("com.norbera.musicdownloader.include_subfolder", false);
        equalizerEnabled = preferences.getBoolean("com.norbera.musicdownloader.is_equalizer", false);
        bassBoostStrength = preferences.getInt("com.norbera.musicdownloader.bass_boost", 0);
        showMusicControl = preferences.getBoolean("com.norbera.musicdownloader.show_music_control", true);
        band1 = preferences.getInt("com.norbera.musicdownloader.band1", 50);
        band2 = preferences.getInt("com.norbera.musicdownloader.band2", 50);
        band3 = preferences.getInt("com.norbera.musicdownloader.band3", 50);
        band4 = preferences.getInt("com.norbera.musicdownloader.band4", 50);
        band5 = preferences.getInt("com.norbera.musicdownloader.band5", 50);
        band6 = preferences.getInt("com.norbera.musicdownloader.band6", 50);
        band7 = preferences.getInt("com.norbera.musicdownloader.band7", 50);
        band8 = preferences.getInt("com.norbera.musicdownloader.band8", 50);

        // Reset here; the real count comes from the device in onCreateView, and only when the
        // equalizer is enabled.
        bandCount = 0;
    }

    /**
     * Opens the full-screen player with the whole list and the adapter's selected row. It uses
     * request code 2, the same as the row-click path.
     */
    private void openPlayerActivity() {
        Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
        intent.putExtra("com.norbera.musicdownloader.current_songs", songs);
        intent.putExtra("com.norbera.musicdownloader.current_position", songAdapter.getSelectedPosition());
        startActivityForResult(intent, 2);
    }
    /** Shows or hides the player controls according to the saved preference */
    @SuppressLint("WrongConstant")
	private void updateControlVisibility() {
        // One visibility value is applied to both layouts, so they are always shown or hidden
        // together.
        int visibility = showMusicControl ? View.VISIBLE : View.GONE;
        playerControlLayout.setVisibility(visibility);
        musicControlLayout.setVisibility(visibility);
    }

    /** Scrolls the list to current playing song */
    private void scrollToCurrentSong() {
        // Keeps the playing row on screen. Example: rows 10 to 17 visible and song 17 playing, so
        // the list scrolls smoothly to 18 if a row 18 exists. If song 25 is playing, it jumps
        // straight to 25. Needs a connected service.
        int lastVisiblePosition = songList.getLastVisiblePosition();
        int firstVisiblePosition = songList.getFirstVisiblePosition();

        // When the playing song is the last visible row, scroll one row further so the next song
        // shows too. This happens only when a following row exists.
        if (lastVisiblePosition == MusicApplication.musicService.getCurrentIndex()) {
            if (songs.size() > lastVisiblePosition && lastVisiblePosition + 1 < songs.size()) {
                songList.smoothScrollToPosition(lastVisiblePosition + 1);
            }
        }
        // A current index past the last visible row, or at or before the first visible row, jumps
        // the list to that row instead of scrolling smoothly.
        if (MusicApplication.musicService.getCurrentIndex() > lastVisiblePosition ||
                MusicApplication.musicService.getCurrentIndex() <= firstVisiblePosition) {
            songList.setSelection(MusicApplication.musicService.getCurrentIndex());
        }
        // The highlight always follows the service's current index, whatever scrolling happened.
        songAdapter.setSelectedPosition(MusicApplication.musicService.getCurrentIndex());
    }

    /** Refreshes the UI on SeekBar/State progress */
    @SuppressLint("WrongConstant")
	private void refreshPlayerState(Intent intent) {
        // A missing "is_playing" extra counts as playing.
        boolean isPlaying = intent.getBooleanExtra("is_playing", true);

        // Refresh
        startTimeText.setText(MusicUtils.formatDuration(MusicApplication.musicService.getPosition()));
        // The duration and position both come from the service at the moment the broadcast is
        // handled.
        endTimeText.setText(MusicUtils.formatDuration(MusicApplication.musicService.getDuration()));
        // The max is set before the progress, because SeekBar clamps progress to the current max.
        // A new, longer song would otherwise show a cut-off position.
        seekBar.setMax(MusicApplication.musicService.getDuration());
        // Setting progress in code reaches onProgressChanged with fromUser false, so it does not
        // seek the service back.
        seekBar.setProgress(MusicApplication.musicService.getPosition());


        // play/pause controller
        if (isPlaying) {
            // The buttons change only when the visible one disagrees with the playing state, so
            // repeated broadcasts leave them as they are.
            if (btnPlay.getVisibility() == View.VISIBLE) {
                btnPause.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
            }
        } else {
            if (btnPlay.getVisibility() == View.GONE) {
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Updates the UI on a new song played from Folder flat view. */
    @SuppressLint("WrongConstant")
	private void playSongByPath(String filePath) {
        // Linear search over the loaded list. The first match plays and the method returns, so
        // with duplicate paths the earliest one wins.
        for (int i=0; i<songs.size(); i++) {
            // Compares the file path with selectedSongPath, ignoring case. If nothing matches,
            // nothing plays and the buttons are left unchanged.
            if (songs.get(i).getPath().equalsIgnoreCase(filePath)) {
                // The playlist is handed over before playAt, so index i refers to this fragment's
                // list and not to whatever list the service held before.
                MusicApplication.musicService.setPlaylist(songs);
                MusicApplication.musicService.playAt(i, MusicService.notificationId);

                // The row is highlighted and pause is shown right away, without waiting for a
                // state broadcast.
                songAdapter.setSelectedPosition(i);
                btnPlay.setVisibility(View.GONE);
                btnPause.setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    /** Inflating layout, initializing UI elements, adding listeners, initializing playlist */
    @SuppressLint("WrongConstant")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view
        // itself.
        final View rootView = inflater.inflate(R.layout.fragment_play_music, container, false);

        playerControlLayout = (LinearLayout) rootView.findViewById(R.id.player_control_layout);
        musicControlLayout = (RelativeLayout) rootView.findViewById(R.id.musicControlLayout);

        // Must run after both layouts are found, since it sets their visibility.
        updateControlVisibility();

        // Initializing Equalizer
        if (equalizerEnabled && equalizer == null) {
            // Session 0 attaches the equalizer to the global output mix rather than to one player.
            // It is made once per fragment, not per view, and onDestroy releases it.
            equalizer = new Equalizer(0, 0);
            if (equalizer != null) {
                equalizer.setEnabled(equalizerEnabled);
                // The band count depends on the device, so the loop below adapts to it instead of
                // assuming eight bands.
                bandCount = equalizer.getNumberOfBands();
                final short[] bandLevelRange = equalizer.getBandLevelRange();

                // The range is in millibels, for example -1500 to 1500. It replaces the
                // placeholder bounds 0 and 100.
                minBandLevel = bandLevelRange[0];
                maxBandLevel = bandLevelRange[1];

                // Initializing BassBoost
                bassBoost = new BassBoost(0, 0);
                if (bassBoost != null) {
                    // A zero strength leaves the effect disabled even though it is created.
                    bassBoost.setEnabled(bassBoostStrength > 0);
                    bassBoost.setStrength((short) bassBoostStrength);
                }

                // Each band's saved percentage is picked by index; indexes past 7 fall to the
                // default case.
                int bandLevel;
                for (int i=0; i<bandCount; i++) {
                    switch (i) {
                        case 0:
                            bandLevel = band1;
                            break;
                        case 1:
                            bandLevel = band2;
                            break;
                        case 2:
                            bandLevel = band3;
                            break;
                        case 3:
                            bandLevel = band4;
                            break;
                        case 4:
                            bandLevel = band5;
                            break;
                        case 5:
                            bandLevel = band6;
                            break;
                        case 6:
                            bandLevel = band7;
                            break;
                        case 7:
                            bandLevel = band8;
                            break;
                        default:
                            // Percentage 0 maps to minBandLevel, the lowest level in the range.
                            bandLevel = 0;
                    }
                    // Maps a percentage into the device range, multiplying before dividing so
                    // integer division keeps precision. Example: range -1500 to 1500 and 50 gives
                    // -1500 + 3000 * 50 / 100 = 0. With 100 it gives 1500, and with 25 it gives
                    // -750.
                    equalizer.setBandLevel((short) i, (short) (minBandLevel + (maxBandLevel - minBandLevel) * bandLevel / 100));
                }
            }
        }
        songList = (ListView) rootView.findViewById(R.id.list_songs);

        // The long-click menu offers edit, share, playlist and delete actions for the pressed row.
        songList.setOnItemLongClickListener(new SongLongClickListener());

        btnPause = (ImageView) rootView.findViewById(R.id.btnPause);
        btnPause.setOnClickListener(new PauseClickListener());
        // Pause starts hidden and play shows, until a broadcast or onResume reports that playback
        // is running.
        btnPause.setVisibility(View.GONE);
        btnPlay = (ImageView) rootView.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new PlayClickListener());

        // The adapter is built on an empty list first, so it exists even when no source extra is
        // set. The loaded list is passed to it later through setSongs.
        songs = new ArrayList<>();

        songAdapter = new SongAdapter(getActivity(), songs, showAlbumArt);
        songList.setAdapter(songAdapter);

        // Loading songs of the selected album, artist, playlist or folder
        if (albumName != null && !albumName.isEmpty()) {
            // An album takes priority: if albumName is set, the other extras are ignored.
            songs = loadAlbumSongs(albumName);
            ((PlayMusicActivity) getActivity()).setActionBarTitle(albumName);
        } else if (artistName != null && !artistName.isEmpty()) {
            songs = loadArtistSongs(artistName);
            ((PlayMusicActivity) getActivity()).setActionBarTitle(artistName);
        } else if (playlistId != -1) {
            // The recently added entry has its own id and is loaded by date-added order instead of
            // from playlist members.
            if (playlistId == Playlist.RECENTLY_ADDED_ID) {
                songs = loadRecentSongs();
            } else {
                songs = loadPlaylistSongs(playlistId);
            }

            ((PlayMusicActivity) getActivity()).setActionBarTitle(playlistName);
        } else if (folderPath != null && !folderPath.isEmpty()) {
            // The action bar shows only the last path segment of the folder, via getFileName.
            songs = loadFolderSongs(folderPath);
            ((PlayMusicActivity) getActivity()).setActionBarTitle(getFileName(folderPath));
        }

        // Set songs to the adapter.
        songAdapter.setSongs(songs);

        // For opening any Folder flat view item
        if (folderPath != null && !folderPath.isEmpty() && selectedSongPath != null &&
                !selectedSongPath.isEmpty() && MusicApplication.musicService != null) {
            // Runs only when a service reference already exists in MusicApplication. Otherwise
            // nothing plays here, and the later connection only hands over the list.
            playSongByPath(selectedSongPath);
        }

        btnNext = (ImageView) rootView.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new NextClickListener());

        btnPrevious = (ImageView) rootView.findViewById(R.id.btnPrevious);
        btnPrevious.setOnClickListener(new PreviousClickListener());

        songList.setOnItemClickListener(new SongItemClickListener());

        btnFullScreen = (ImageView) rootView.findViewById(R.id.btnFullScreen);
        btnFullScreen.setOnClickListener(new FullScreenClickListener());

        startTimeText = (TextView) rootView.findViewById(R.id.txtStart);

        endTimeText = (TextView) rootView.findViewById(R.id.txtEnd);

        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        // Only drags by the user seek the service; updates made in code are ignored by the
        // listener.
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

        // Initiating Shuffle/Repeat Toast Message and its view
        // One toast view is inflated and reused by the shuffle and repeat toasts. Only its text
        // changes between them.
        toastView = getActivity().getLayoutInflater().inflate(R.layout.toast, (ViewGroup) rootView.findViewById(R.id.toast_layout_root));
        // The text view inside the reused toast layout; shuffle and repeat both set its text
        // before showing.
        toastText = (TextView) toastView.findViewById(R.id.toastText);

        btnShuffle = (ImageView) rootView.findViewById(R.id.btnShuffle);
        btnShuffle.setOnClickListener(new ShuffleClickListener());

        btnRepeat = (ImageView) rootView.findViewById(R.id.btnRepeat);
        btnRepeat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a service, nothing toggles and the toast reports "Repeat Off".
                boolean on = false;
                if (MusicApplication.musicService != null) {
                    on = MusicApplication.musicService.toggleRepeat();
                }
                String text = on?"Repeat On":"Repeat Off";
                toastText.setText(text);

                // A new Toast is made on each tap but shows the same shared view, whose text was
                // just replaced.
                Toast toast = new Toast(getActivity().getApplicationContext());
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastView);
                toast.show();
            }
        });

        // Hide player control buttons if there are no songs.
        if (songs.isEmpty()) {
            // Every playback control is hidden for an empty list, while the full-screen button
            // stays visible; that button then toasts because nothing plays.
            btnPause.setVisibility(View.GONE);
            btnPlay.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
            btnPrevious.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            btnShuffle.setVisibility(View.GONE);
            btnRepeat.setVisibility(View.GONE);
            startTimeText.setVisibility(View.GONE);
            endTimeText.setVisibility(View.GONE);
        }

        return rootView;
    }

    /** Loads selected playlist songs info into an Arraylist<SongInfo> */
    public ArrayList<SongInfo> loadPlaylistSongs(long playlistId) {
        // Reads the members of one playlist. Each row gets a fallback for a missing title or zero
        // duration, is filtered by durationFilter, and is added at the front of the list.
        ArrayList<SongInfo> songList = new ArrayList<>();

        String[] projection = new String[] {
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.DURATION,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID
        };

        // With no sort order, rows come in the provider's default order, which add(0, …) below
        // reverses.
        String sortOrder = null;

        Cursor musicCursor = getActivity().getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                projection,
                null,
                null,
                sortOrder,
                null);

        // A null cursor leaves the list empty.
        if(musicCursor!=null) {
            if(musicCursor.moveToFirst()){
                do {
                    SongInfo s1 = new SongInfo();
                    // The stored title is kept whole, dots included. An empty title triggers the
                    // fallback below.
                    String songTitle = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.TITLE));
                    // The file path doubles as the data source for the metadata fallback below.
                    s1.setPath(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA)));
                    // Removing a song from a playlist passes the audio id back as the member to
                    // remove.
                    s1.setAudioId(musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
                    s1.setAlbum(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM)));
                    s1.setArtist(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST)));
                    s1.setUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID))));

                    // Duration is read three ways: as formatted text, as the raw value and, when
                    // the fallback runs, from the file itself.
                    String durationString = MusicUtils.formatDuration(musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION)));
                    String songPath = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                    Long songDuration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DURATION));

                    // When the provider's duration formats as "00:00" or the title is empty, the
                    // file is opened to read its own duration and title.
                    if (durationString.equals("00:00") || songTitle == null || songTitle.isEmpty()) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            // Any failure here, such as an unreadable file or a missing duration
                            // tag that makes parseLong throw, is ignored. Values already set
                            // before the failure stay.
                            retriever.setDataSource(songPath);
                            songDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            durationString = MusicUtils.formatDuration(songDuration);
                            // The title becomes whatever the file metadata holds, which replaces
                            // the provider's value even when it holds nothing.
                            songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        } catch (Exception e) {}
                        // Release sits in its own try, so the retriever is freed even after a
                        // failed read.
                        try { retriever.release(); } catch (Exception e) {}
                    }
                    s1.setDuration(durationString);
                    s1.setTitle(songTitle);

                    String albumId = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID));
                    // Songs without an album id get 0.
                    Long id = 0L;
                    if (albumId != null && !albumId.isEmpty()) {
                        id = Long.parseLong(albumId);
                    }
                    s1.setAlbumId(id);

                    // Title and duration are set before this check, but a song too short for the
                    // filter is simply not added.
                    if (songDuration > durationFilter) {
                        try {
                            if (showAlbumArt) {
                                s1.setThumbnail(MusicUtils.getAlbumArtUri(id, getActivity()));
                            } else {
                                s1.setThumbnail("");
                            }
                        } catch (NumberFormatException e) {
                            s1.setThumbnail("");
                        }
                        // Inserting at the front reverses cursor order: members A, B, C are listed
                        // as C, B, A.
                        songList.add(0, s1);
                    }
                } while (musicCursor.moveToNext());
            }
            // The cursor is closed once every row has been read.
            musicCursor.close();
        }

        return  songList;
    }

    /** Loads recently added songs into an Arraylist<SongInfo> */
    public ArrayList<SongInfo> loadRecentSongs(){
        // Lists the newest songs across the whole library, filtered by duration and capped just
        // above 200 entries.
        ArrayList<SongInfo> songList = new ArrayList<>();

        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID
        };

        // Overwrites the fragment-wide sort fields, so any later artist or folder load in this
        // instance also sorts by date added, newest first.
        sortingOption = MediaStore.Audio.Media.DATE_ADDED;
        sortingOrder = "DESC";
        // Gives "date_added DESC", so the newest songs come first.
        String sortOrder = sortingOption + " " + sortingOrder;
        Cursor musicCursor = musicResolver.query(
                musicUri,
                projection,
                null,
                null,
                sortOrder);
        if(musicCursor!=null) {
            if(musicCursor.moveToFirst()){
                do {
                    // The same title and duration fallback as the other loaders runs before the
                    // duration filter, even for songs the filter then drops.
                    String songTitle = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String songPath = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    Long songDuration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String durationString = MusicUtils.formatDuration(songDuration);

                    if (durationString.equals("00:00") || songTitle == null || songTitle.isEmpty()) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(songPath);
                            songDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            durationString = MusicUtils.formatDuration(songDuration);
                            songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        } catch (Exception e) {}
                        try { retriever.release(); } catch (Exception e) {}
                    }

                    // The song is built only after it passes the filter, so short files never
                    // become list entries.
                    if (songDuration > durationFilter) {
                        SongInfo s1 = new SongInfo();
                        s1.setTitle(songTitle);
                        s1.setPath(songPath);
                        // The MediaStore row id serves as the audio id and as the last segment of
                        // the song's content URI.
                        s1.setAudioId(musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                        s1.setAlbum(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                        s1.setArtist(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                        s1.setUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID))));
                        s1.setDuration(durationString);

                        String albumId = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        Long id = 0L;
                        if (albumId != null && !albumId.isEmpty()) {
                            id = Long.parseLong(albumId);
                        }
                        s1.setAlbumId(id);

                        try {
                            if (showAlbumArt) {
                                s1.setThumbnail(MusicUtils.getAlbumArtUri(id, getActivity()));
                            } else {
                                s1.setThumbnail("");
                            }
                        } catch (NumberFormatException e) {
                            s1.setThumbnail("");
                        }

                        // Kept in cursor order, which is newest first.
                        songList.add(s1);

                        // The check runs after adding, so the loop stops once the list holds 201
                        // songs. The cursor is still closed after the break.
                        if (songList.size() > 200) {
                            break;
                        }
                    }
                } while (musicCursor.moveToNext());
            }
            musicCursor.close();
        }

        return  songList;
    }

    /** Loads selected album songs info into an Arraylist<SongInfo> */
    public ArrayList<SongInfo> loadAlbumSongs(String albumName){
        // Queries every audio row sorted by album and keeps those whose album equals albumName
        // exactly, case included. Fields are set on every match before the duration filter decides
        // whether it is added.
        ArrayList<SongInfo> songList = new ArrayList<>();

        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID
        };

        // Only the album column is named, so the provider's default ascending order applies.
        String sortOrder = MediaStore.Audio.Media.ALBUM;
        Cursor musicCursor = musicResolver.query(
                musicUri,
                projection,
                null,
                null,
                sortOrder);
        if(musicCursor!=null) {
            if(musicCursor.moveToFirst()){
                do {
                    // A null album is skipped before equals is called. Albums that differ only in
                    // case do not match.
                    if (musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)) != null &&
                            musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)).equals(albumName)) {
                        SongInfo s1 = new SongInfo();
                        String songTitle = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        s1.setPath(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                        s1.setAudioId(musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                        s1.setAlbum(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                        s1.setArtist(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                        s1.setUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID))));

                        String durationString = MusicUtils.formatDuration(musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        String songPath = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        Long songDuration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                        // The same fallback: a zero formatted duration or an empty title reads
                        // both from the file.
                        if (durationString.equals("00:00") || songTitle == null || songTitle.isEmpty()) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(songPath);
                                songDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                durationString = MusicUtils.formatDuration(songDuration);
                                songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            } catch (Exception e) {}
                            try { retriever.release(); } catch (Exception e) {}
                        }
                        s1.setDuration(durationString);
                        s1.setTitle(songTitle);

                        String albumId = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        Long id = 0L;
                        if (albumId != null && !albumId.isEmpty()) {
                            id = Long.parseLong(albumId);
                        }
                        s1.setAlbumId(id);

                        // Only songs longer than durationFilter are added; the built SongInfo is
                        // otherwise dropped.
                        if (songDuration > durationFilter) {
                            try {
                                if (showAlbumArt) {
                                    s1.setThumbnail(MusicUtils.getAlbumArtUri(id, getActivity()));
                                } else {
                                    s1.setThumbnail("");
                                }
                            } catch (NumberFormatException e) {
                                s1.setThumbnail("");
                            }
                            songList.add(s1);
                        }
                    }
                } while (musicCursor.moveToNext());
            }
            musicCursor.close();
        }

        return  songList;
    }

    /** Loads selected artist songs info into an Arraylist<SongInfo> */
    public ArrayList<SongInfo> loadArtistSongs(String artistName){
        // Like the album loader, but it matches the artist column exactly and sorts by the saved
        // sort preference.
        ArrayList<SongInfo> songList = new ArrayList<>();

        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID
        };

        // Built from the saved sort preferences, which loadRecentSongs may have overwritten in
        // this instance.
        String sortOrder = sortingOption + " " + sortingOrder;
        Cursor musicCursor = musicResolver.query(
                musicUri,
                projection,
                null,
                null,
                sortOrder);
        if(musicCursor!=null) {
            if(musicCursor.moveToFirst()){
                do {
                    // Exact, case-sensitive match; rows with a null artist are skipped.
                    if (musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)) != null &&
                            musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)).equals(artistName)) {
                        String songTitle = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String songPath = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        Long songDuration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        String durationString = MusicUtils.formatDuration(songDuration);

                        if (durationString.equals("00:00") || songTitle == null || songTitle.isEmpty()) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(songPath);
                                songDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                durationString = MusicUtils.formatDuration(songDuration);
                                songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                            } catch (Exception e) {}
                            try { retriever.release(); } catch (Exception e) {}
                        }

                        // Only songs longer than durationFilter become entries, in the query's
                        // sort order.
                        if (songDuration > durationFilter) {
                            SongInfo s1 = new SongInfo();
                            s1.setTitle(songTitle);
                            s1.setPath(songPath);
                            s1.setAudioId(musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                            s1.setAlbum(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                            s1.setArtist(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                            s1.setUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID))));
                            s1.setDuration(durationString);

                            String albumId = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                            Long id = 0L;
                            if (albumId != null && !albumId.isEmpty()) {
                                id = Long.parseLong(albumId);
                            }
                            s1.setAlbumId(id);
                            try {
                                if (showAlbumArt) {
                                    s1.setThumbnail(MusicUtils.getAlbumArtUri(id, getActivity()));
                                } else {
                                    s1.setThumbnail("");
                                }
                            } catch (NumberFormatException e) {
                                s1.setThumbnail("");
                            }

                            songList.add(s1);
                        }
                    }
                } while (musicCursor.moveToNext());
            }
            musicCursor.close();
        }

        return  songList;
    }

    /** Loads selected folder songs info into an Arraylist<SongInfo> */
    public ArrayList<SongInfo> loadFolderSongs(String folderPath){
        // Scans every audio row and keeps files under folderPath, either only direct children or
        // any depth when includeSubfolders is set, then applies the fallback and duration filter.
        ArrayList<SongInfo> songList = new ArrayList<>();

        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID
        };

        // Sorted by the saved preferences, so folder contents follow the same order as other
        // lists.
        String sortOrder = sortingOption + " " + sortingOrder;
        Cursor musicCursor = musicResolver.query(
                musicUri,
                projection,
                null,
                null,
                sortOrder);
        if(musicCursor!=null) {
            if(musicCursor.moveToFirst()){
                do {
                    String songTitle = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String songPath = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // Only paths inside folderPath, which start with it and a separator, match.
                    if (songPath != null && !songPath.isEmpty() && songPath.startsWith(folderPath + "/")) {
                        // The substring keeps the leading separator, so the first part is empty.
                        // "/music/a.mp3" under "/music" gives ["", "a.mp3"], two parts, a direct
                        // child. "/music/rock/b.mp3" gives three parts.
                        String[] subFolders = songPath.substring(folderPath.length()).split("/");
                        // && binds tighter than ||: direct children (two parts) always match, and
                        // deeper files (three or more parts) match only with includeSubfolders.
                        if (subFolders.length == 2 || includeSubfolders && subFolders.length >= 2) {
                            Long songDuration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                            String durationString = MusicUtils.formatDuration(songDuration);

                            // The metadata fallback runs only for files that passed the folder
                            // test, so files outside the folder are never opened.
                            if (durationString.equals("00:00") || songTitle == null || songTitle.isEmpty()) {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                try {
                                    retriever.setDataSource(songPath);
                                    songDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                    durationString = MusicUtils.formatDuration(songDuration);
                                    songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                                } catch (Exception e) {}
                                try { retriever.release(); } catch (Exception e) {}
                            }

                            if (songDuration > durationFilter) {
                                SongInfo s1 = new SongInfo();
                                s1.setTitle(songTitle);
                                s1.setPath(songPath);
                                s1.setAudioId(musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                                s1.setAlbum(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                                s1.setArtist(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                                s1.setUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID))));
                                s1.setDuration(durationString);

                                String albumId = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                                Long id = 0L;
                                if (albumId != null && !albumId.isEmpty()) {
                                    id = Long.parseLong(albumId);
                                }
                                s1.setAlbumId(id);

                                try {
                                    if (showAlbumArt) {
                                        s1.setThumbnail(MusicUtils.getAlbumArtUri(id, getActivity()));
                                    } else {
                                        s1.setThumbnail("");
                                    }
                                } catch (NumberFormatException e) {
                                    s1.setThumbnail("");
                                }

                                // Added in the query's sort order, without reversing.
                                songList.add(s1);
                            }
                        }
                    }
                } while (musicCursor.moveToNext());
            }
            musicCursor.close();
        }

        return  songList;
    }

    /**
     * Returns the last path segment. Example: "/storage/music" gives "music", and "a/b/" gives "b"
     * because split drops trailing empty parts. A path made only of separators splits into no
     * parts and returns "".
     */
    public String getFileName(String path) {
        String[] parts = path.split("/");
        String name = "";
        if (parts.length >= 1) {
            name = parts[parts.length - 1];
        }
        return name;
    }

    /** Click listener class for the ShuffleButton */
    class ShuffleClickListener implements OnClickListener {
        @Override
        @SuppressLint("WrongConstant")
		public void onClick(View v) {
            // Without a service, shuffle is not toggled and the toast reports "Shuffle Off".
            boolean on = false;
            if (MusicApplication.musicService != null) {
                // toggleShuffle returns the new state, which picks the toast text.
                on = MusicApplication.musicService.toggleShuffle();
            }
            String text = on?"Shuffle On":"Shuffle Off";
            toastText.setText(text);

            // A fresh Toast shows the shared view, whose text was just set for this toggle.
            Toast toast = new Toast(getActivity().getApplicationContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(toastView);
            toast.show();
        }
    }

    /** Change listener class for the SeekBar */
    class SeekBarChangeListener implements OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (MusicApplication.musicService != null) {
                if (fromUser) {
                    // Seeks only on user drags; programmatic progress updates from broadcasts pass
                    // fromUser false.
                    MusicApplication.musicService.seekTo(progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /** Click listener class for the FullScreenButton */
    class FullScreenClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (MusicApplication.musicService != null) {
                if (MusicApplication.musicService.isPlaying()) {
                    openPlayerActivity();
                } else {
                    Toast.makeText(getActivity(), "First play song", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Plaese select any one song", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Click listener class for the ItemList */
    class SongItemClickListener implements OnItemClickListener {
        @SuppressLint("WrongConstant")
		@Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Open MusicPlayerActivity if the music controls are hidden. Otherwise
            // play the song in the music service
            if (!showMusicControl) {
                Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
                intent.putExtra("com.norbera.musicdownloader.current_songs", songs);
                intent.putExtra("com.norbera.musicdownloader.current_position", position);
                // "play_now" asks the player activity to start the tapped song instead of only
                // showing it.
                intent.putExtra("com.norbera.musicdownloader.play_now", true);
                startActivityForResult(intent, 2);
            } else {
                if (MusicApplication.musicService != null) {
                    // The index refers to the service's current playlist, which onServiceConnected
                    // or playSongByPath set to this list.
                    MusicApplication.musicService.playAt(position, MusicService.notificationId);
                    btnPlay.setVisibility(View.GONE);
                    btnPause.setVisibility(View.VISIBLE);
                }
                // The row is highlighted even when no service is connected.
                songAdapter.setSelectedPosition(position);
            }

        }
    }

    /** Click listener class for the PreviousButton */
    class PreviousClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Without a service the tap does nothing. Button and highlight changes come later from
            // the state broadcast.
            if (MusicApplication.musicService != null) {
                MusicApplication.musicService.playPrevious();
            }
        }
    }

    /** Click listener class for the NextButton */
    class NextClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (MusicApplication.musicService != null) {
                MusicApplication.musicService.playNext();
            }
        }
    }

    /** Click listener class for the PlayButton */
    class PlayClickListener implements OnClickListener {
        @SuppressLint("WrongConstant")
		@Override
        public void onClick(View v){
            // The buttons swap before the service is called, so the UI shows playing even when no
            // service exists.
            btnPause.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.GONE);

            if (MusicApplication.musicService != null) {
                MusicApplication.musicService.play();
            }
        }
    }

    /** Click listener class for the PauseButton */
    class PauseClickListener implements OnClickListener {
        @SuppressLint("WrongConstant")
		@Override
        public void onClick(View v){
            // Swaps to the play button first, then pauses the service if one is connected.
            btnPause.setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);

            if (MusicApplication.musicService != null) {
                MusicApplication.musicService.pause();
            }
        }
    }

    /** Shows the options menu of a long-clicked song */
    class SongLongClickListener implements OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
            PopupMenu popup = new PopupMenu(parent.getContext(), view);
            popup.getMenuInflater().inflate(R.menu.menu_list_options, popup.getMenu());

            // Inside a real playlist, only "remove from playlist" is offered. In the other views,
            // including recently added, only "add to playlist" is offered.
            if (playlistId != -1 && playlistId != Playlist.RECENTLY_ADDED_ID) {
                popup.getMenu().removeItem(R.id.action_add_to_playlist);
            } else {
                popup.getMenu().removeItem(R.id.action_remove_from_playlist);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_edit:
                            // The path, artist, album and title come from the list entry, not from
                            // the file's tags.
                            File file = new File(songs.get(position).getPath());

                            String artist = songs.get(position).getArtist();
                            String album = songs.get(position).getAlbum();
                            String title = songs.get(position).getTitle();

                            try {
                                TagEditor tagEditor = new TagEditor();
                                // Reading the tags can throw IOException, which skips the dialog
                                // and shows a toast instead.
                                tagEditor.read(file);
                                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_NoTitleBar_Fullscreen);
                                dialog.setContentView(R.layout.dialog_edit_track_info);
                                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                                        android.graphics.Color.TRANSPARENT));
                                dialog.setTitle("Track Info");
                                // Cancelable, so back or an outside tap also closes it, as the
                                // cancel button does.
                                dialog.setCancelable(true);

                                Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
                                TextView editTitle = (TextView) dialog.findViewById(R.id.editTitle);
                                TextView editArtist = (TextView) dialog.findViewById(R.id.editArtist);
                                TextView editAlbum = (TextView) dialog.findViewById(R.id.editAlbum);

                                // The fields show the list's stored values for the song.
                                editTitle.setText(title);
                                editArtist.setText(artist);
                                editAlbum.setText(album);

                                btnCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Cannot read this song's file", Toast.LENGTH_SHORT).show();
                            }

                            break;
                        case R.id.action_share_file:
                            // The content URI built from the audio id is shared as the stream,
                            // with an audio MIME type.
                            Uri uri = songs.get(position).getUri();
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("audio/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            getActivity().startActivity(Intent.createChooser(shareIntent, "Share File"));
                            break;
                        case R.id.action_add_to_playlist:
                            // Hands the whole list and the row position to the shared playlist
                            // dialog helper.
                            MusicUtils.showPlaylistDialog(getActivity(), songs, position);
                            break;
                        case R.id.action_remove_from_playlist:
                            // The audio id identifies the playlist member.
                            Playlist.removeSongFromPlaylist(getActivity().getContentResolver(), songs.get(position).getAudioId(), playlistId);
                            // The entry is removed from the provider playlist, the local list, the
                            // adapter view and the service playlist, in that order, to keep them
                            // aligned.
                            songs.remove(position);
                            songAdapter.notifyDataSetChanged();
                            // The service gets the shortened list again, so its indexes match the
                            // rows.
                            MusicApplication.musicService.setPlaylist(songs);
                            break;
                        case R.id.action_delete:
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Asks first; the provider row is deleted only when YES is chosen.
                            builder.setMessage("Are you sure you want to delete " + songs.get(position).getTitle() + "?");
                            builder.setPositiveButton("YES", new DeleteConfirmListener());
                            builder.setNegativeButton("NO", new CancelClickListener());
                            builder.show();
                            break;
                    }

                    // Every menu choice, handled or not, reports the click as consumed.
                    return true;
                }

                class DeleteConfirmListener implements DialogInterface.OnClickListener {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the song's MediaStore row by its content URI, then drops it from
                        // the list, the adapter and the service playlist.
                        getActivity().getContentResolver().delete(songs.get(position).getUri(), null, null);
                        songs.remove(position);
                        songAdapter.notifyDataSetChanged();
                        MusicApplication.musicService.setPlaylist(songs);
                        dialog.dismiss();
                    }
                }

                class CancelClickListener implements DialogInterface.OnClickListener {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog without changing anything.
                        dialog.dismiss();
                    }
                }
            });

            popup.show();
            // Returning true consumes the long press, so the row's normal click does not also
            // fire.
            return true;
        }
    }
    @SuppressLint("WrongConstant")
	@Override
    public void onStart() {
        super.onStart();
        // Binds and starts the service only once per fragment instance. BIND_AUTO_CREATE creates
        // it if needed, and startService keeps it running after this fragment unbinds.
        if(serviceIntent == null) {
            serviceIntent = new Intent(getActivity(), MusicService.class);
            getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            getActivity().startService(serviceIntent);
        }
    }

    @Override
    public void onClick(View view) {

    }

    @SuppressLint("WrongConstant")
	@Override
    public void onItemClick(AdapterView<?> view, View selectedView, int position, long id) {

        if(MusicApplication.musicService!=null){
            MusicApplication.musicService.playAt(position, MusicService.notificationId);

            btnPlay.setVisibility(View.GONE);
            btnPause.setVisibility(View.VISIBLE);
        }
        songAdapter.setSelectedPosition(position);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered each time the fragment resumes and paired with unregistering in onPause; the
        // flags record that it happened.
        getActivity().registerReceiver(seekReceiver,
                new IntentFilter("com.norbera.musicdownloader.seekprogress"));
        seekReceiverRegistered = true;
        getActivity().registerReceiver(stateReceiver,
                new IntentFilter("com.norbera.musicdownloader.state"));
        stateReceiverRegistered = true;

        // Resyncs the list with a service that may have changed songs while this fragment was in
        // the background.
        if (songAdapter != null && MusicApplication.musicService != null) {
            // Check for current playing song.
            if (songAdapter.getSelectedPosition() >= 0) {
                songAdapter.setSelectedPosition(MusicApplication.musicService.getCurrentIndex());
                songAdapter.notifyDataSetChanged();

                scrollToCurrentSong();
                startTimeText.setText(MusicUtils.formatDuration(MusicApplication.musicService.getPosition()));
                endTimeText.setText(MusicUtils.formatDuration(MusicApplication.musicService.getDuration()));
                seekBar.setMax(MusicApplication.musicService.getDuration());
                seekBar.setProgress(MusicApplication.musicService.getPosition());

                if (MusicApplication.musicService.isPlaying()) {
                    if (btnPlay.getVisibility() == View.VISIBLE) {
                        btnPause.setVisibility(View.VISIBLE);
                        btnPlay.setVisibility(View.GONE);
                    }
                } else {
                    if (btnPlay.getVisibility() == View.GONE) {
                        btnPause.setVisibility(View.GONE);
                        btnPlay.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // With nothing selected yet, the service index is highlighted only if it fits this
                // list and is not the idle default. Example: an idle service at index 0 highlights
                // nothing, while playing index 3 of 10 songs highlights row 3.
                if (songAdapter.getCount() > MusicApplication.musicService.getCurrentIndex() &&
                        (MusicApplication.musicService.getCurrentIndex() != 0 || MusicApplication.musicService.isPlaying())) {
                    songAdapter.setSelectedPosition(MusicApplication.musicService.getCurrentIndex());
                }
            }
        }
    }

    /**
     * Let onPause and onDestroy unregister only receivers that are registered, so the call in
     * onDestroy after onPause is skipped.
     */
    boolean seekReceiverRegistered = false;
    boolean stateReceiverRegistered = false;

    @Override
    public void onPause() {
        // Failures while unregistering are logged rather than thrown, so the pause always reaches
        // super.onPause.
        if(seekReceiverRegistered) {
            try {
                getActivity().unregisterReceiver(seekReceiver);
                seekReceiverRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(stateReceiverRegistered) {
            try {
                getActivity().unregisterReceiver(stateReceiver);
                stateReceiverRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(seekReceiverRegistered) {
            try {
                getActivity().unregisterReceiver(seekReceiver);
                seekReceiverRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(stateReceiverRegistered) {
            try {
                getActivity().unregisterReceiver(stateReceiver);
                stateReceiverRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The bass boost is released under the equalizer check because both are always created
        // together.
        if (equalizer != null) {
            equalizer.release();
            bassBoost.release();
        }
        if (serviceIntent != null) {
            // Unbinds only if onStart bound. The started service keeps running afterward.
            getActivity().unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * Each "seekprogress" broadcast refreshes the time labels, seek bar and play/pause buttons
     * through refreshPlayerState.
     */
    private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlayerState(intent);
        }
    };

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @SuppressLint("WrongConstant")
		@Override
        public void onReceive(Context context, Intent intent) {
            // A true "show_playing" (also the default) shows the play button and hides pause;
            // false does the opposite.
            boolean showPlaying = intent.getBooleanExtra("show_playing", true);
            // Marks the current service song as checked in the list before scrolling to it.
            songList.setItemChecked(MusicApplication.musicService.getCurrentIndex(), true);
            if (showPlaying) {
                btnPause.setVisibility(View.GONE);
                btnPlay.setVisibility(View.VISIBLE);
            } else {
                btnPause.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
            }
            // The list follows the playing song after each state change.
            scrollToCurrentSong();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Stores the bound service in the static field that every listener checks, then gives it
        // this fragment's songs so its indexes match the rows.
        public void onServiceConnected(ComponentName className, IBinder service) {
            //get service
            MusicApplication.musicService = ((MusicService.LocalBinder)service).getService();
            // pass list
            MusicApplication.musicService.setPlaylist(songs);
        }

        // Nothing is cleared on disconnect; the static reference stays as it was.
        public void onServiceDisconnected(ComponentName name) {
        }
    };

}
