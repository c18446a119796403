/*
 * Lists audio files from the MediaStore and drives the shared music service held in
 * MusicApplication.musicService. onCreate reads the album, artist, playlist or folder filter from
 * the host activity's intent and the display, sort and equalizer settings from preferences.
 * onCreateView builds the controls, optionally applies the equalizer, loads the songs and hands
 * them to the adapter. onStart binds and starts MusicService, and its connection passes the same
 * list on as the playlist. Every later change to the list (search, removal, delete, show all) is
 * passed to the service again. Two broadcast receivers, registered from onResume to onPause, keep
 * the seek bar, times, highlighted row and play/pause buttons in step with playback.
 */
package com.norbera.musicdownloader.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.helper.MusicApplication;
import com.norbera.musicdownloader.helper.MusicUtils;
import com.norbera.musicdownloader.services.MusicService;

import app.model.Playlist;
import app.model.SongInfo;
import app.ui.SongAdapter;
import tags.TagEditor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class HomeFragment extends SortableFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    SongAdapter songAdapter;
    ArrayList<SongInfo> songs;
    ListView songListView;
    /**
     * Minimum song length in milliseconds, 15000 by default; only songs strictly longer than this
     * are listed.
     */
    long durationFilter;
    boolean showAlbumArt;
    String albumName;
    /**
     * MediaStore column used as the ORDER BY column; sortOrder is appended to it with a space.
     */
    String sortOption;
    boolean includeSubfolders;
    boolean equalizerEnabled;
    int bassBoostStrength;
    boolean showMusicControl;
    LinearLayout playerControlLayout;
    RelativeLayout musicControlLayout;
    /**
     * -1 means no playlist filter, Playlist.RECENTLY_ADDED_ID lists every song newest first, and
     * any other value is a MediaStore playlist id whose members are listed.
     */
    long playlistId;
    String sortOrder;
    String folderPath;
    String artistName;
    /**
     * Path of a song to start at once; used only in onCreateView, and only when a folder filter is
     * set and the service is already connected.
     */
    String selectedSongPath;
    ImageView shuffleButton;
    ImageView repeatButton;
    ImageView previousButton, pauseButton, playButton, nextButton, fullScreenButton, showAllButton;
    TextView toastText;

    /**
     * One inflated toast view reused by both the shuffle and repeat toasts; toastText inside it is
     * overwritten before each show.
     */
    View customToast;

    /**
     * True from registerReceiver in onResume until a successful unregister, so onPause and
     * onDestroy each unregister only what is still registered.
     */
    boolean progressReceiverRegistered;
    boolean stateReceiverRegistered;

    /**
     * Created right after the equalizer in onCreateView and released together with it in
     * onDestroy.
     */
    BassBoost bassBoost = null;


    @Override
    @SuppressLint("WrongConstant")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_mp3_player, container, false);

        playerControlLayout = (LinearLayout) rootView.findViewById(R.id.player_control_layout);
        musicControlLayout = (RelativeLayout) rootView.findViewById(R.id.musicControlLayout);


        // When the controls are hidden, tapping a song opens MusicPlayerActivity instead of
        // playing in place (see SongItemClickListener).
        if (showMusicControl) {
            playerControlLayout.setVisibility(View.VISIBLE);
            musicControlLayout.setVisibility(View.VISIBLE);
        } else {
            playerControlLayout.setVisibility(View.GONE);
            musicControlLayout.setVisibility(View.GONE);
        }


        if (equalizerEnabled && equalizer == null) {
            // Session 0 attaches the effect to the global output mix rather than to one player.
            // Made once per fragment, not per view; onDestroy releases it.
            equalizer = new Equalizer(0, 0);

            if (equalizer != null) {
                equalizer.setEnabled(equalizerEnabled);
                // The band count and the level range come from the device's equalizer, so they can
                // differ between phones.
                bandCount = equalizer.getNumberOfBands();
                short[] bandRange = equalizer.getBandLevelRange();
                bandMinLevel = bandRange[0];
                bandMaxLevel = bandRange[1];

                bassBoost = new BassBoost(0, 0);
                if (bassBoost != null) {
                    // A saved strength of 0 leaves the effect disabled; the value is cast to
                    // short, and BassBoost accepts strengths from 0 to 1000.
                    bassBoost.setEnabled(bassBoostStrength > 0);
                    bassBoost.setStrength((short) bassBoostStrength);
                }

                //applying saved equalizer levels
                for (int i = 0; i < bandCount; i++) {
                    short band = (short) i;
                    int percentage = 0;

                    if (i == 0) {
                        percentage = band1Level;
                    } else if (i == 1) {
                        percentage = band2Level;
                    } else if (i == 2) {
                        percentage = band3Level;
                    } else if (i == 3) {
                        percentage = band4Level;
                    } else if (i == 4) {
                        percentage = band5Level;
                    } else if (i == 5) {
                        percentage = band6Level;
                    } else if (i == 6) {
                        percentage = band7Level;
                    } else if (i == 7) {
                        percentage = band8Level;
                    }

                    //scale the saved percentage into the band level range
                    int equalizedValue = bandMinLevel + (((bandMaxLevel - bandMinLevel) * percentage) / 100);
                    // With a device range of -1500 to 1500 and the default of 50, the level is
                    // -1500 + (3000 * 50) / 100 = 0; integer division truncates before the cast to
                    // short.
                    equalizer.setBandLevel(band, (short) equalizedValue);
                }
            }
        }


        songListView = (ListView) rootView.findViewById(R.id.list_songs);
        // A long press opens the per-song popup menu built in SongLongClickListener.
        songListView.setOnItemLongClickListener(new SongLongClickListener());

        pauseButton = (ImageView) rootView.findViewById(R.id.btnPause);
        pauseButton.setOnClickListener(new PauseClickListener());
        // Pause starts hidden; the two buttons are swapped whenever playback starts or stops, so
        // only one is visible at a time.
        pauseButton.setVisibility(View.GONE);

        playButton = (ImageView) rootView.findViewById(R.id.btnPlay);
        playButton.setOnClickListener(new PlayClickListener());


        songs = new ArrayList<>();
        songAdapter = new SongAdapter(getActivity(), songs, showAlbumArt);
        songListView.setAdapter(songAdapter);

        // This replaces the field with a new list, so the adapter still holds the empty one until
        // setSongs below gives it the loaded list.
        songs = loadSongsFromMediaStore();

        showAllButton = (ImageView) rootView.findViewById(R.id.btnShowAllSongs);
        showAllButton.setVisibility(View.GONE);
        showAllButton.setOnClickListener(new ShowAllClickListener());

        songAdapter.setSongs(songs);

        // An auto-start request is honoured only for a folder listing with a connected service;
        // otherwise the path is ignored and nothing plays.
        if (folderPath != null && !folderPath.isEmpty()) {
            if (selectedSongPath != null && !selectedSongPath.isEmpty() && MusicApplication.musicService != null) {
                playSongByPath(selectedSongPath);
            }
        }

        nextButton = (ImageView) rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new NextClickListener());

        previousButton = (ImageView) rootView.findViewById(R.id.btnPrevious);
        previousButton.setOnClickListener(new PreviousClickListener());

        songListView.setOnItemClickListener(new SongItemClickListener());

        fullScreenButton = (ImageView) rootView.findViewById(R.id.btnFullScreen);
        fullScreenButton.setOnClickListener(new FullScreenClickListener());

        startTimeView = (TextView) rootView.findViewById(R.id.txtStart);
        endTimeView = (TextView) rootView.findViewById(R.id.txtEnd);

        seekBar = rootView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekChangeListener());

        customToast = getActivity().getLayoutInflater().inflate(R.layout.toast, (ViewGroup) rootView.findViewById(R.id.toast_layout_root));
        toastText = customToast.findViewById(R.id.toastText);

        shuffleButton = rootView.findViewById(R.id.btnShuffle);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View view) {

                // Stays false when no service is connected, so the toast then reports "Shuffle
                // Off" without changing anything.
                boolean shuffleOn = false;

                if (MusicApplication.musicService != null) {
                    shuffleOn = MusicApplication.musicService.toggleShuffle();
                }
                String msg = shuffleOn ? "Shuffle On" : "Shuffle Off";

                toastText.setText(msg);
                // A new Toast is made on each click, but it shows the same customToast view with
                // the updated text.
                Toast customToastObject = new Toast(getActivity().getApplicationContext());
                customToastObject.setDuration(Toast.LENGTH_SHORT);
                customToastObject.setView(customToast);
                customToastObject.show();
            }
        });

        repeatButton = rootView.findViewById(R.id.btnRepeat);

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with shuffle, stays false without a service, so the toast then reports
                // "Repeat Off".
                boolean repeatOn = false;

                if (MusicApplication.musicService != null) {
                    repeatOn = MusicApplication.musicService.toggleRepeat();
                }

                String msg = repeatOn ? "Repeat On" : "Repeat Off";

                toastText.setText(msg);
                Toast customToastObject = new Toast(getActivity().getApplicationContext());
                customToastObject.setDuration(Toast.LENGTH_SHORT);
                customToastObject.setView(customToast);
                customToastObject.show();
            }
        });

        if (songs == null) {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            shuffleButton.setVisibility(View.GONE);
            repeatButton.setVisibility(View.GONE);
            startTimeView.setVisibility(View.GONE);
            endTimeView.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Passes the whole current list and the highlighted row; request code 2 is what
     * onActivityResult checks on return.
     */
    private void openMusicPlayer() {
        Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
        intent.putExtra("com.norbera.musicdownloader.current_songs", songs);
        intent.putExtra("com.norbera.musicdownloader.current_position", songAdapter.getSelectedPosition());
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A count mismatch between the visible list and the service's playlist triggers a reload
        // from the MediaStore; a change that keeps the same count is not detected here.
        if (requestCode == 2) {
            //check for playlist status (if modified)
            if (MusicApplication.musicService != null && songListView != null)
                if (songListView.getCount() != MusicApplication.musicService.getPlaylistSize()) {
                    refreshSongList();
                }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {

            // These entries only ask the host activity to rebuild; this fragment reads its sort
            // column and order from preferences when it loads songs.
            case R.id.action_album:
                ((FirstActivity) getActivity()).refreshFragments();
                return true;

            case R.id.action_search:
                final View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.prompts, null);

                TextView dialogTitle = textEntryView.findViewById(R.id.textView);
                dialogTitle.setText("Search Songs");

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setView(textEntryView);
                final EditText inputTextField = textEntryView.findViewById(R.id.userInput);
                builder.setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Walks backwards so removing an item does not shift the indices
                                // still to be checked. The match is a case-insensitive substring
                                // of the title: "love" keeps "Lovely Day" and drops "Rain". Songs
                                // with a null title are kept.
                                for (int i = songs.size() - 1; i >= 0; i--) {

                                    if (songs.get(i) != null && songs.get(i).getTitle() != null && inputTextField.getText() != null && !songs.get(i).getTitle().toLowerCase().contains(String.valueOf(inputTextField.getText()).toLowerCase()))
                                        songs.remove(i);
                                }

                                songAdapter.notifyDataSetChanged();
                                // The service gets the filtered list so next, previous and tapped
                                // positions match the visible rows; Show All then reloads the full
                                // list.
                                MusicApplication.musicService.setPlaylist(songs);
                                showAllButton.setVisibility(View.VISIBLE);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
                return true;

            // Every sort entry makes the same call; nothing here records which entry was chosen.
            case R.id.sortTitle:
                ((FirstActivity) getActivity()).refreshSongsFragment();
                return true;

            case R.id.sortArtist:
                ((FirstActivity) getActivity()).refreshSongsFragment();
                return true;

            case R.id.sortAlbum:
                ((FirstActivity) getActivity()).refreshSongsFragment();
                return true;

            case R.id.sortYear:
                ((FirstActivity) getActivity()).refreshSongsFragment();
                return true;

            case R.id.sortDateAdded:
                ((FirstActivity) getActivity()).refreshSongsFragment();
                return true;

            case R.id.sortDuration:
                ((FirstActivity) getActivity()).refreshSongsFragment();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Builds and returns a new list on each call, running the query and any file metadata reads on
     * the calling thread. Uses getActivity(), so the fragment must be attached. Returns an empty
     * list when the query yields no cursor or no rows.
     */
    public ArrayList<SongInfo> loadSongsFromMediaStore() {


        ArrayList<SongInfo> tempSongs = new ArrayList<>();
        Cursor musicCursor = null;

        // The filter extras narrow the query: an album, an artist, a playlist's members (-2,
        // Recently Added, is every song newest first) or a folder's songs (with its subfolders'
        // when they are included). With none, every song is listed.
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String idColumn = MediaStore.Audio.Media._ID;
        String selection = null;
        String[] selectionArgs = null;
        // For example a sortOption of "title" gives "title " followed by the saved order string.
        String sort = sortOption + " " + sortOrder;
        if (albumName != null && !albumName.isEmpty()) {
            selection = MediaStore.Audio.AudioColumns.ALBUM + "=?";
            selectionArgs = new String[]{albumName};
        } else if (artistName != null && !artistName.isEmpty()) {
            selection = MediaStore.Audio.AudioColumns.ARTIST + "=?";
            selectionArgs = new String[]{artistName};
        } else if (playlistId == Playlist.RECENTLY_ADDED_ID) {
            sort = MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC";
        } else if (playlistId != -1) {
            // The members table is queried, and its AUDIO_ID column is read in place of _ID so
            // each id names the audio file rather than the membership row.
            musicUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            idColumn = MediaStore.Audio.Playlists.Members.AUDIO_ID;
        } else if (folderPath != null && !folderPath.isEmpty()) {
            // The paths inside the folder sort between "folder/" and "folder0", '0' following '/'.
            String data = MediaStore.Audio.AudioColumns.DATA;
            selection = data + " > ? AND " + data + " < ? AND " + data + " NOT LIKE ?";
            // With folder "/music", "/music/a.mp3" is inside the range, while "/music2/b.mp3"
            // sorts after "/music0" and "/music-x/c.mp3" sorts before "/music/", so both are
            // excluded. Without subfolders, the NOT LIKE pattern also drops "/music/live/d.mp3",
            // which has a further slash.
            selectionArgs = new String[]{folderPath + "/", folderPath + "0", includeSubfolders ? "" : folderPath + "/%/%"};
        }

        musicCursor = getActivity().getContentResolver().query(
                musicUri,
                new String[]{
                        MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.DATA,
                        MediaStore.Audio.AudioColumns.DURATION,
                        idColumn,
                        MediaStore.Audio.AudioColumns.ALBUM,
                        MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.ALBUM_ID
                },
                selection,
                selectionArgs,
                sort
        );


        // A null cursor, for example when the provider cannot answer, leaves the list empty.
        if (musicCursor != null) {

            if (musicCursor.moveToFirst()) {

                do {

                    // Column indexes are looked up by name, which works because each of these
                    // columns is in the projection above.
                    String filePath = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));


                    Long musicDuration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                    String durationString = MusicUtils.formatDuration(musicDuration);


                    // The stored title is kept whole, dots included, so "Mr. Blue" stays "Mr. Blue".
                    String songTitle = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    // The file itself is read when the store reports a zero duration (formatted
                    // "00:00") or lacks a title. Duration is parsed first, so if it is missing,
                    // parseLong throws and the title is not read; the store values then stay. If
                    // the file has no title tag, songTitle becomes null.
                    if (durationString.equals("00:00") || ((songTitle == null) || songTitle.isEmpty())) {
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        try {
                            mmr.setDataSource(filePath);
                            String strDuration = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                            musicDuration = Long.parseLong(strDuration);
                            durationString = MusicUtils.formatDuration(musicDuration);
                            songTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        } catch (Exception ex) {

                        }
                        // Release has its own try so a failing release cannot abort the loop over
                        // the cursor.
                        try { mmr.release(); } catch (Exception e) {}

                    }

                    // Strictly greater: with the default 15000, a clip of exactly 15000 ms is
                    // skipped and one of 15001 ms is kept.
                    if (musicDuration > durationFilter) {

                        SongInfo songItem = new SongInfo();

                        songItem.setTitle(songTitle);
                        songItem.setPath(filePath);
                        // Removing from a playlist passes the audio id on.
                        songItem.setAudioId(musicCursor.getInt(musicCursor.getColumnIndex(idColumn)));
                        songItem.setAlbum(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                        songItem.setArtist(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));
                        // The URI appends the id from idColumn to the general audio URI; for a
                        // playlist that is AUDIO_ID, so share and delete act on the file rather
                        // than the playlist entry.
                        songItem.setUri(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, musicCursor.getInt(musicCursor.getColumnIndex(idColumn))));
                        songItem.setDuration(durationString);
                        String id = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID));
                        // Album id stays 0 when the column is null or empty.
                        Long albumId = 0L;
                        if (id != null && !id.isEmpty())
                            albumId = Long.parseLong(id);
                        songItem.setAlbumId(albumId);

                        // The thumbnail stays empty when album art is turned off or the lookup
                        // throws NumberFormatException.
                        String songThumbnail = "";
                        if (showAlbumArt) {

                            try {

                                songThumbnail = MusicUtils.getAlbumArtUri(albumId, getActivity());
                            } catch (NumberFormatException e) {

                            }
                            songItem.setThumbnail(songThumbnail);
                        } else {
                            songItem.setThumbnail("");
                        }

                        tempSongs.add(songItem);
                    }
                }
                while (musicCursor.moveToNext());
            }

            if (musicCursor != null)
                musicCursor.close();
        }
        return (tempSongs);

    }

    /**
     * Re-reads only the sort and album-art preferences; the filters and durationFilter keep their
     * values. The adapter is rebuilt because showAlbumArt is fixed when it is constructed. The new
     * list is then passed to the service.
     */
    public void refreshSongList() {
        sortOption = prefs.getString("com.norbera.musicdownloader.sorting_option", MediaStore.Audio.AudioColumns.TITLE);
        sortOrder = prefs.getString("com.norbera.musicdownloader.sorting_order", getResources().getString(R.string.default_sorting_order));
        showAlbumArt = prefs.getBoolean("com.norbera.musicdownloader.album_art", true);

        songs.clear();
        songs = loadSongsFromMediaStore();
        songAdapter = new SongAdapter(getActivity(), songs, showAlbumArt);
        songListView.setAdapter(songAdapter);
        songAdapter.notifyDataSetChanged();
        MusicApplication.musicService.setPlaylist(songs);
    }

    /**
     * Empties all four filters so the next query lists every song: the loader treats empty strings
     * as unset and -1 as no playlist. Used by the Show All button.
     */
    @SuppressLint("WrongConstant")
    public void resetSongList() {
        albumName = "";
        artistName = "";
        playlistId = -1;
        folderPath = "";
        selectedSongPath = "";
        showAllButton.setVisibility(View.GONE);
        songs = loadSongsFromMediaStore();
        songAdapter = new SongAdapter(getActivity(), songs, showAlbumArt);
        songListView.setAdapter(songAdapter);
        songAdapter.notifyDataSetChanged();
        MusicApplication.musicService.setPlaylist(songs);
    }

    /**
     * The filters come from the host activity's intent, so they stay fixed for this fragment
     * unless resetSongList clears them. Saved band values default to 50, the middle of the
     * device's level range.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        albumName = getActivity().getIntent().getStringExtra("com.norbera.musicdownloader.album_name");
        artistName = getActivity().getIntent().getStringExtra("com.norbera.musicdownloader.artist");

        playlistId = getActivity().getIntent().getLongExtra("com.norbera.musicdownloader.playlist_id", -1);

        folderPath = getActivity().getIntent().getStringExtra("com.norbera.musicdownloader.folder_path");
        selectedSongPath = getActivity().getIntent().getStringExtra("com.norbera.musicdownloader.selected_song_path");

        prefs = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        durationFilter = prefs.getLong("com.norbera.musicdownloader.duration_filter", 15000);
        showAlbumArt = prefs.getBoolean("com.norbera.musicdownloader.album_art", true);
        sortOption = prefs.getString("com.norbera.musicdownloader.sorting_option", MediaStore.Audio.AudioColumns.TITLE);
        sortOrder = prefs.getString("com.norbera.musicdownloader.sorting_order", getResources().getString(R.string.default_sorting_order));
        includeSubfolders = prefs.getBoolean("com.norbera.musicdownloader.include_subfolder", false);
        equalizerEnabled = prefs.getBoolean("com.norbera.musicdownloader.is_equalizer", false);
        bassBoostStrength = prefs.getInt("com.norbera.musicdownloader.bass_boost", 0);
        showMusicControl = prefs.getBoolean("com.norbera.musicdownloader.show_music_control", true);

        //saved equalizer band levels
        band1Level = prefs.getInt("com.norbera.musicdownloader.band1", 50);
        band2Level = prefs.getInt("com.norbera.musicdownloader.band2", 50);
        band3Level = prefs.getInt("com.norbera.musicdownloader.band3", 50);
        band4Level = prefs.getInt("com.norbera.musicdownloader.band4", 50);
        band5Level = prefs.getInt("com.norbera.musicdownloader.band5", 50);
        band6Level = prefs.getInt("com.norbera.musicdownloader.band6", 50);
        band7Level = prefs.getInt("com.norbera.musicdownloader.band7", 50);
        band8Level = prefs.getInt("com.norbera.musicdownloader.band8", 50);


        // bandCount is filled in only when onCreateView creates the equalizer.
        bandCount = 0;
    }

    //start the service
    @SuppressLint("WrongConstant")
    @Override
    public void onStart() {
        super.onStart();
        // serviceIntent starts out null, so binding and starting happen once per fragment
        // instance. Starting as well as binding keeps the service alive after unbinding, until it
        // is stopped.
        if (serviceIntent == null) {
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Plays the tapped position in the service's current playlist without sending it the
        // visible list first.
        if (MusicApplication.musicService != null) {
            MusicApplication.musicService.playAt(position, MusicService.notificationId);
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        }
        songAdapter.setSelectedPosition(position);
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onResume() {
        super.onResume();

        // Both receivers are registered on the host activity and take the service's progress and
        // state broadcasts while the fragment is resumed.
        getActivity().registerReceiver(progressReceiver, new IntentFilter("com.norbera.musicdownloader.seekprogress"));
        progressReceiverRegistered = true;
        getActivity().registerReceiver(stateReceiver, new IntentFilter("com.norbera.musicdownloader.state"));
        stateReceiverRegistered = true;

        if (songAdapter != null && MusicApplication.musicService != null) {
            // A position of 0 or above means a row was selected before; the highlight, scroll
            // position, times, seek bar and buttons are then synced to the service.
            if (songAdapter.getSelectedPosition() >= 0) {
                songAdapter.setSelectedPosition(MusicApplication.musicService.getCurrentIndex());
                songAdapter.notifyDataSetChanged();

                scrollToCurrentSong();
                startTimeView.setText(MusicUtils.formatDuration(MusicApplication.musicService.getPosition()));
                endTimeView.setText(MusicUtils.formatDuration(MusicApplication.musicService.getDuration()));
                seekBar.setMax(MusicApplication.musicService.getDuration());
                seekBar.setProgress(MusicApplication.musicService.getPosition());

                if (MusicApplication.musicService.isPlaying()) {
                    if (playButton.getVisibility() == View.VISIBLE) {

                        pauseButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.GONE);
                    }
                } else {
                    if (playButton.getVisibility() == View.GONE) {
                        pauseButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                    }
                }

            } else if (songAdapter.getCount() > MusicApplication.musicService.getCurrentIndex()) {
                // Index 0 while not playing is skipped, so a service that has played nothing yet
                // does not highlight the first row.
                if (!(MusicApplication.musicService.getCurrentIndex() == 0 && !MusicApplication.musicService.isPlaying())) {
                    songAdapter.setSelectedPosition(MusicApplication.musicService.getCurrentIndex());
                }
            }
        }

    }

    @Override
    public void onPause() {
        // The flags guard against unregistering twice, which throws; onPause and onDestroy
        // both try to unregister.
        if (progressReceiverRegistered) {
            try {
                getActivity().unregisterReceiver(progressReceiver);
                progressReceiverRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (stateReceiverRegistered) {
            try {
                getActivity().unregisterReceiver(stateReceiver);
                stateReceiverRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onPause();
    }

    /**
     * Receivers are unregistered, effects released and the service unbound, in that order. The
     * service is then stopped only when the host activity reports no exit pending.
     */
    @Override
    public void onDestroy() {
        if (progressReceiverRegistered) {
            try {
                getActivity().unregisterReceiver(progressReceiver);
                progressReceiverRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (stateReceiverRegistered) {
            try {
                getActivity().unregisterReceiver(stateReceiver);
                stateReceiverRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (equalizer != null) {
            equalizer.release();
            bassBoost.release();
        }
        if (serviceIntent != null) {
            getActivity().unbindService(serviceConnection);
        }

        // After stopping, the static reference is cleared so every null check elsewhere skips the
        // service.
        if (!((FirstActivity) getActivity()).isExitPending()) {
            if (serviceIntent != null) {
                getActivity().stopService(serviceIntent);
            }
            if (MusicApplication.musicService != null) {
                MusicApplication.musicService.stopAndExit();
                MusicApplication.musicService.stopSelf();
                MusicApplication.musicService = null;
            }
        }

        super.onDestroy();
    }

    /**
     * Keeps the current song in view. For example, with rows 10 to 18 visible: current 18
     * smooth-scrolls to 19 so the next song shows; current 25 jumps to 25; current 10 (at or above
     * the first visible row) also jumps, putting it at the top.
     */
    private void scrollToCurrentSong() {

        int lastVisiblePosition = songListView.getLastVisiblePosition();
        int firstVisiblePosition = songListView.getFirstVisiblePosition();

        if (lastVisiblePosition == MusicApplication.musicService.getCurrentIndex() && songs.size() > lastVisiblePosition) {
            int nextPosition = lastVisiblePosition + 1;
            if (nextPosition < songs.size() )
                songListView.smoothScrollToPosition(nextPosition);
        }
        if ((MusicApplication.musicService.getCurrentIndex() > lastVisiblePosition) || (MusicApplication.musicService.getCurrentIndex() <= firstVisiblePosition) ){
            songListView.setSelection(MusicApplication.musicService.getCurrentIndex());
        }
        songAdapter.setSelectedPosition(MusicApplication.musicService.getCurrentIndex());

    }

    /**
     * The click listener set on the list. With controls shown it plays in place, resending the
     * list only when its size differs from the service's playlist. Otherwise it opens the full
     * player with play_now set.
     */
    class SongItemClickListener implements AdapterView.OnItemClickListener {

        @SuppressLint("WrongConstant")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (showMusicControl) {
                if (MusicApplication.musicService != null) {
                    if (songs.size() != MusicApplication.musicService.getPlaylistSize()) {
                        MusicApplication.musicService.setPlaylist(songs);
                    }
                    MusicApplication.musicService.playAt(position, MusicService.notificationId);
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                }
                songAdapter.setSelectedPosition(position);
            } else {
                Intent intent = new Intent(getActivity(), MusicPlayerActivity.class);
                intent.putExtra("com.norbera.musicdownloader.current_songs", songs);
                intent.putExtra("com.norbera.musicdownloader.current_position", position);
                intent.putExtra("com.norbera.musicdownloader.play_now", true);
                startActivityForResult(intent, 2);
            }
        }

    }

    /**
     * Scans the list in order and sends it to the service before playing; if no path matches,
     * nothing happens.
     */
    @SuppressLint("WrongConstant")
    private void playSongByPath(String filePath) {

        for (int i = 0; i < songs.size(); i++) {
            // The first case-insensitive match of the file path is played.
            if (songs.get(i).getPath().equalsIgnoreCase(filePath)) {
                MusicApplication.musicService.setPlaylist(songs);
                MusicApplication.musicService.playAt(i, MusicService.notificationId);
                songAdapter.setSelectedPosition(i);
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Runs for every progress broadcast and reads times straight from the service. is_playing
     * defaults to true when the extra is absent.
     */
    @SuppressLint("WrongConstant")
    private void onPlaybackStateChanged(Intent intent) {

        boolean isPlaying = intent.getBooleanExtra("is_playing", true);

        startTimeView.setText(MusicUtils.formatDuration(MusicApplication.musicService.getPosition()));
        endTimeView.setText(MusicUtils.formatDuration(MusicApplication.musicService.getDuration()));
        seekBar.setMax(MusicApplication.musicService.getDuration());
        seekBar.setProgress(MusicApplication.musicService.getPosition());

        // Buttons are swapped only when the visible one disagrees with the playing state.
        if (isPlaying) {
            if (playButton.getVisibility() == View.VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }
        } else {
            if (playButton.getVisibility() == View.GONE) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a popup for each long press; position is final so the menu actions and dialog
     * listeners below act on the row that was pressed.
     */
    class SongLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long id) {

            PopupMenu popup = new PopupMenu(parent.getContext(), view);

            MenuInflater menuInflater = popup.getMenuInflater();
            menuInflater.inflate(R.menu.menu_list_options, popup.getMenu());

            // Inside a playlist only removal is offered, elsewhere (Recently Added too) only adding.
            if (playlistId != -1 && playlistId != Playlist.RECENTLY_ADDED_ID) {
                popup.getMenu().removeItem(R.id.action_add_to_playlist);

            } else {
                popup.getMenu().removeItem(R.id.action_remove_from_playlist);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_add_to_playlist:

                            // The dialog gets the whole list plus the position, so it picks the
                            // song itself.
                            MusicUtils.showPlaylistDialog(getActivity(), songs, position);
                            break;

                        case R.id.action_share_file:
                            // Shares the song's audio URI as a stream through the system chooser.
                            Uri uri = songs.get(position).getUri();
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("audio/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            getActivity().startActivity(Intent.createChooser(shareIntent, "Share File"));
                            break;

                        case R.id.action_delete:
                            // Deletion happens only when the user confirms, in
                            // DeleteConfirmListener.
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());


                            // set dialog message
                            alertDialogBuilder.setMessage("Are you sure you want to delete " + songs.get(position).getTitle() + "?");

                            alertDialogBuilder.setPositiveButton("YES", new DeleteConfirmListener());

                            alertDialogBuilder.setNegativeButton("NO", new DeleteCancelListener());

                            // show it
                            alertDialogBuilder.show();
                            break;

                        case R.id.action_remove_from_playlist:
                            // Removal uses the audio id read from AUDIO_ID for playlist members,
                            // then drops the row locally and sends the shorter list to the
                            // service.
                            Playlist.removeSongFromPlaylist(getActivity().getContentResolver(), songs.get(position).getAudioId(), playlistId);
                            songs.remove(position);
                            songAdapter.notifyDataSetChanged();
                            MusicApplication.musicService.setPlaylist(songs);
                            break;

                        case R.id.action_edit:
                            // Values for the dialog come from the list entry, not from the tags
                            // read below.
                            File songFile = new File(songs.get(position).getPath());
                            String artistNameValue = songs.get(position).getArtist();
                            String albumNameValue = songs.get(position).getAlbum();
                            String songTitleValue = songs.get(position).getTitle();
                            try {
                                (new TagEditor()).read(songFile);
                                final Dialog dlg = new Dialog(getActivity(),
                                        android.R.style.Theme_NoTitleBar_Fullscreen);
                                dlg.setContentView(R.layout.dialog_edit_track_info);
                                dlg.getWindow().setBackgroundDrawable(
                                        new ColorDrawable(Color.TRANSPARENT));

                                dlg.setTitle("Track Info");
                                dlg.setCancelable(true);
                                Button btnCancel = (Button) dlg
                                        .findViewById(R.id.btnCancel);
                                TextView titleText = (TextView) dlg
                                        .findViewById(R.id.editTitle);
                                TextView artistText = (TextView) dlg
                                        .findViewById(R.id.editArtist);
                                TextView albumText = (TextView) dlg
                                        .findViewById(R.id.editAlbum);

                                titleText.setText(songTitleValue);
                                artistText.setText(artistNameValue);
                                albumText.setText(albumNameValue);

                                btnCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dlg.dismiss();
                                    }
                                });

                                dlg.show();

                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Cannot read this song's file", Toast.LENGTH_SHORT).show();
                            }

                            break;

                    }

                    // Returns true for every item, so the click counts as handled whatever its id.
                    return true;
                }

                // Deletes the MediaStore entry for the song's URI, then removes the row at the
                // captured position and passes the updated list to the service.
                class DeleteConfirmListener implements DialogInterface.OnClickListener {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        getActivity().getContentResolver().delete(songs.get(position).getUri(), null, null);
                        songs.remove(position);
                        songAdapter.notifyDataSetChanged();
                        MusicApplication.musicService.setPlaylist(songs);
                        dialog.dismiss();
                    }
                }

                class DeleteCancelListener implements DialogInterface.OnClickListener {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel dialog
                        dialog.dismiss();
                    }
                }
            });

            popup.show();
            return true;
        }
    }

    /**
     * The buttons are swapped before the service is asked to play.
     */
    class PlayClickListener implements ImageView.OnClickListener {

        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View v) {
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            if (MusicApplication.musicService != null) {
                MusicApplication.musicService.play();
            }
        }
    }

    /**
     * The buttons are swapped before the service is asked to pause.
     */
    class PauseClickListener implements ImageView.OnClickListener {
        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View v) {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            if (MusicApplication.musicService != null) {
                MusicApplication.musicService.pause();
            }
        }
    }

    class ShowAllClickListener implements ImageView.OnClickListener {
        @Override
        public void onClick(View v) {
            resetSongList();
        }
    }

    /**
     * Resends the visible list when its size differs from the service's playlist, then advances.
     */
    class NextClickListener implements ImageView.OnClickListener {

        @Override
        public void onClick(View v) {
            if (MusicApplication.musicService != null) {
                if (songs.size() != MusicApplication.musicService.getPlaylistSize()) {
                    MusicApplication.musicService.setPlaylist(songs);
                }
                MusicApplication.musicService.playNext();
            }
        }

    }

    /**
     * Same size check as Next, then steps back.
     */
    class PreviousClickListener implements ImageView.OnClickListener {

        @Override
        public void onClick(View v) {
            if (MusicApplication.musicService != null) {
                if (songs.size() != MusicApplication.musicService.getPlaylistSize()) {
                    MusicApplication.musicService.setPlaylist(songs);
                }
                MusicApplication.musicService.playPrevious();
            }
        }

    }

    /**
     * Opens the full player only while a song is playing; otherwise a toast explains why not.
     */
    class FullScreenClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (MusicApplication.musicService != null) {
                if (MusicApplication.musicService.isPlaying()) {
                    openMusicPlayer();
                } else {
                    Toast.makeText(getActivity(), "First play song", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), "Plaese select any one song", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Registered in onResume for the seekprogress action; every broadcast refreshes times, seek
     * bar and buttons.
     */
    BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaybackStateChanged(intent);
        }
    };


    /**
     * Registered for the state action. show_playing true shows the play button, false shows pause,
     * and either way the current row is checked and scrolled into view.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @SuppressLint("WrongConstant")
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean showPlaying = intent.getBooleanExtra("show_playing", true);
            songListView.setItemChecked(MusicApplication.musicService.getCurrentIndex(), true);

            if (showPlaying) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }
            scrollToCurrentSong();
        }
    };

    /**
     * Only user drags seek, because fromUser is false for the setProgress calls made from
     * broadcasts. Progress is in the service's duration units, since the max is set to
     * getDuration().
     */
    class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (MusicApplication.musicService != null && fromUser)
                MusicApplication.musicService.seekTo(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    }

    /**
     * Attached to the global output mix and kept across view recreation; onCreateView makes one
     * only while this is null.
     */
    Equalizer equalizer = null;


    /**
     * The default range of 0 to 100 is replaced by the device range when the equalizer is created.
     * Saved band values are treated as percentages of that range.
     */
    int bandCount, bandMaxLevel = 100, bandMinLevel = 0, band1Level, band2Level, band3Level, band4Level, band5Level, band6Level, band7Level, band8Level;

    /**
     * Non-null once the service has been bound and started; onDestroy uses it to decide whether to
     * unbind and stop.
     */
    Intent serviceIntent;
    TextView startTimeView, endTimeView;
    public SeekBar seekBar;

    /**
     * On connect, stores the service in the static field and passes it the current list, so it can
     * play what is shown. Disconnection does nothing here, leaving the static reference as it was.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast to MusicService.LocalBinder works for a service bound in the same process.
            MusicApplication.musicService = ((MusicService.LocalBinder) service).getService();
            MusicApplication.musicService.setPlaylist(songs);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

}
