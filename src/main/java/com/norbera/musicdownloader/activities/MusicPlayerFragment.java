/*
 * Runs the now-playing screen. It reads the song list, the start index and a play-now flag from
 * the host activity's intent, then wires the shared MusicService held in MusicApplication to the
 * transport buttons, the seek bar, swipe and tap gestures on the album art, and an options menu.
 * syncPlayback hands the list to the service, starts playback as the intent asks, and copies the
 * service's current track into the title, artist, art and favorite icon. A Handler reposts
 * progressRunnable every second, and each tick calls updateProgressDisplay, which runs
 * syncPlayback again when the service's index differs from currentPosition. onCreate must run
 * before onCreateView because the view setup reads the preferences that onCreate loads; onPause
 * stops the tick loop and onResume restarts it.
 */
package com.norbera.musicdownloader.activities;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.image.ImageLoader;
import app.model.Playlist;
import app.model.SongInfo;
import android.support.v4.content.ContextCompat;
import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.helper.MusicApplication;
import com.norbera.musicdownloader.helper.MusicUtils;
import com.norbera.musicdownloader.helper.SwipeTouchListener;
import com.norbera.musicdownloader.services.MusicService;
import tags.TagEditor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MusicPlayerFragment extends Fragment {

    /**
     * Set from the intent and cleared once syncPlayback has issued playAt. While it is true, the
     * pause button stays shown even if the service is not yet playing.
     */
    private boolean playNow;
    private TextView titleView;
    private TextView artistView;
    /**
     * Index of the track the screen last showed. A value of -1 makes syncPlayback call play() and
     * then reset it to 0.
     */
    private int currentPosition;
    private TextView startTimeView;
    private TextView endTimeView;
    private SeekBar seekBar;
    private ImageLoader imageLoader;
    private ImageView albumArtView;

    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView playButton;
    private ImageView pauseButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;


    /**
     * Null when the intent carries no song list. In that case the transport controls are hidden
     * and most menu actions do nothing.
     */
    private ArrayList<SongInfo> songs;
    /**
     * Tracks whether the current song is in the "My Favorite" playlist. After a menu toggle it is
     * flipped locally instead of being queried again.
     */
    private boolean isFavorite;
    private boolean trackInfoEdited;

    /**
     * Bound to the thread that constructs the fragment, so the progress ticks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself after each run, so it keeps ticking once a second until removeCallbacks stops
     * it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgressDisplay();
            handler.postDelayed(this, 1000);
        }
    };
    private SharedPreferences.Editor prefsEditor;
    /**
     * The toast, toastView and toastText below form one custom toast layout shared by every
     * message. Each message sets the text and wraps the same view in a new Toast.
     */
    private Toast toast;
    private View toastView;
    private TextView toastText;
    private SharedPreferences preferences;
    /**
     * Stays null until onCreateOptionsMenu runs, so updateFavoriteIcon does nothing before the
     * menu exists.
     */
    private Menu menu;
    private ValueAnimator titleAnimator;

    public MusicPlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Assumes the favorites action is the item at index 1 of menu_playing_options.
     */
    private void updateFavoriteIcon() {
        if (menu == null) return;
        if (isFavorite) {
            menu.getItem(1).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorites));
        } else {
            menu.getItem(1).setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorites_remove));
        }
    }

    /**
     * Scrolls the title and artist TextViews horizontally as the animator progresses.
     */
    class TitleScrollListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The offset is width/2 - width*v. With a width of 400, v=0 gives +200, v=0.5 gives 0
            // and v=1 gives -200. The text therefore slides from half a width right to half a
            // width left, then jumps back when the animation repeats.
            float width = titleView.getWidth();
            float translationX = width * (float) (animation.getAnimatedValue());
            titleView.setTranslationX(-(translationX - (width / 2.0f)));
            artistView.setTranslationX(-(translationX - (width / 2.0f)));
        }
    }

    private void startTitleScroll() {
        // Cancelling the previous animator keeps a single animator driving the two views. Two
        // listeners would otherwise set conflicting translations.
        if (titleAnimator != null) titleAnimator.cancel();
        ValueAnimator mAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
        // Repeats without end, so it runs until the next call here or onDestroyView cancels it.
        mAnim.setRepeatCount(ValueAnimator.INFINITE);
        mAnim.setInterpolator(new LinearInterpolator());
        // One full pass across the text takes 15 seconds.
        mAnim.setDuration(15000);
        mAnim.addUpdateListener(new TitleScrollListener());
        mAnim.start();
        titleAnimator = mAnim;
    }

    private void scheduleProgressUpdates() {
        // Removing the pending post first keeps repeated calls from starting parallel chains that
        // would tick more than once a second.
        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 1000);
    }

    private void syncPlayback() {
        // Does nothing until the service exists and a song list was supplied.
        if (MusicApplication.musicService == null || songs == null) return;
        
        // Ensure service has the correct playlist
        if (songs.size() != MusicApplication.musicService.getPlaylistSize()) {
            MusicApplication.musicService.setPlaylist(songs);
        }

        // The branches are checked in order and only one runs. A pending playNow wins. Next, an
        // index past the end of the list (for example 4 when only 3 songs remain) advances the
        // service. Otherwise, a currentPosition of -1 starts plain playback.
        if (playNow) {
            MusicApplication.musicService.playAt(currentPosition, MusicService.notificationId);
            playNow = false;
        } else if (songs.size() - 1 < MusicApplication.musicService.getCurrentIndex()) {
            MusicApplication.musicService.playNext();
        } else if (currentPosition == -1) {
            MusicApplication.musicService.play();
            currentPosition = 0;
        }

        // The index must lie in [0, size) before songs can be indexed. A service index of -1
        // leaves the screen unchanged.
        if (MusicApplication.musicService.getCurrentIndex() >= 0 && songs.size() > MusicApplication.musicService.getCurrentIndex()) {
            currentPosition = MusicApplication.musicService.getCurrentIndex();
            imageLoader.displayImage(songs.get(MusicApplication.musicService.getCurrentIndex()).getThumbnail(), albumArtView);
            titleView.setText(songs.get(MusicApplication.musicService.getCurrentIndex()).getTitle());
            artistView.setText(songs.get(MusicApplication.musicService.getCurrentIndex()).getArtist());
            ((MusicPlayerActivity) getActivity()).setArtist(songs.get(MusicApplication.musicService.getCurrentIndex()).getArtist());
            // Each call restarts the title scroll; startTitleScroll cancels the earlier animator.
            startTitleScroll();

            // Looks up the favorites playlist by name on every sync, so the flag follows whichever
            // track the service is on.
            isFavorite = Playlist.containsSong(getActivity().getContentResolver(), songs.get(currentPosition).getAudioId(), Playlist.findIdByName(getActivity(), "My Favorite"));
            updateFavoriteIcon();
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_music_player, container, false);
        // All three values come from intent extras. The position defaults to 0 and play-now
        // defaults to false.
        songs = getActivity().getIntent().getParcelableArrayListExtra("com.norbera.musicdownloader.current_songs");
        currentPosition = getActivity().getIntent().getIntExtra("com.norbera.musicdownloader.current_position", 0);
        playNow = getActivity().getIntent().getBooleanExtra("com.norbera.musicdownloader.play_now", false);
        imageLoader = new ImageLoader(getActivity().getApplicationContext());

        // Setup own controls
        titleView = (TextView) v.findViewById(R.id.txtSongTitle);
        artistView = (TextView) v.findViewById(R.id.txtSongTitle2);
        // Starts scrolling right away, before any text is set; syncPlayback restarts the scroll
        // once the text is filled in.
        startTitleScroll();

        nextButton = (ImageView) v.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new NextClickListener());

        previousButton = (ImageView) v.findViewById(R.id.btnPrevious);
        previousButton.setOnClickListener(new PreviousClickListener());

        pauseButton = (ImageView) v.findViewById(R.id.btnPause);
        pauseButton.setOnClickListener(new PauseClickListener());

        playButton = (ImageView) v.findViewById(R.id.btnPlay);
        playButton.setOnClickListener(new PlayClickListener());

        startTimeView = (TextView) v.findViewById(R.id.txtStart);
        endTimeView = (TextView) v.findViewById(R.id.txtEnd);

        seekBar = (SeekBar) v.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekChangeListener());

        toastView = getActivity().getLayoutInflater().inflate(R.layout.toast,
                (ViewGroup) v.findViewById(R.id.toast_layout_root));
        toastText = (TextView) toastView.findViewById(R.id.toastText);

        // preferences and prefsEditor are set in onCreate(Bundle), which must run before the view is
        // created or these calls fail.
        int count = preferences.getInt("com.norbera.musicdownloader.count_usage_play_screen", 0);
        // A count of 0 means this is the first time the screen has opened, so the gesture hint is
        // shown once.
        if (count == 0) {
            toastText.setText("Swipe left & right on image for previous/next song. Touch image for play/pause song.");
            toast = new Toast(getActivity().getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastView);
            toast.show();
        }
        // Incremented on every view creation. commit() writes synchronously, so the hint is not
        // repeated even if the app is killed soon after.
        ++count;
        prefsEditor.putInt("com.norbera.musicdownloader.count_usage_play_screen", count);
        prefsEditor.commit();

        shuffleButton = (ImageView) v.findViewById(R.id.btnShuffle);
        shuffleButton.setOnClickListener(new ShuffleClickListener());

        repeatButton = (ImageView) v.findViewById(R.id.btnRepeat);
        repeatButton.setOnClickListener(new RepeatClickListener());

        // With no list there is nothing to control, so only the album art and the menu stay
        // visible.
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

        albumArtView = (ImageView) v.findViewById(R.id.image_album_art);
        albumArtView.setOnTouchListener(new SwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                MusicApplication.musicService.playPrevious();
            }

            @Override
            public void onSwipeLeft() {
                if (MusicApplication.musicService != null) {
                    MusicApplication.musicService.playNext();
                }
            }

            // Flips the buttons at once instead of waiting for the next progress tick to correct
            // them.
            @Override
            public void onSingleTap() {
                if (MusicApplication.musicService == null) return;
                if (MusicApplication.musicService.isPlaying()) {
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    MusicApplication.musicService.pause();
                } else {
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    MusicApplication.musicService.play();
                }
            }
        });

        // Sets the initial button state. playNow counts as playing because syncPlayback, called
        // below, starts that playback.
        if (MusicApplication.musicService != null) {
            if (MusicApplication.musicService.isPlaying() || playNow) {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Evaluated before syncPlayback, which overwrites it when the service's current index lies
        // within the list.
        isFavorite = songs != null && currentPosition >= 0 && Playlist.containsSong(getActivity().getContentResolver(), songs.get(currentPosition).getAudioId(), Playlist.findIdByName(getActivity(), "My Favorite"));
        // The sync runs before the ticks are scheduled, so the first tick compares against the
        // index the sync just set.
        syncPlayback();
        scheduleProgressUpdates();
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_playing_options, menu);
        this.menu = menu;
        // The menu can be created after the view, so the icon is refreshed here from the
        // isFavorite value already computed.
        updateFavoriteIcon();
    }

    @SuppressLint("WrongConstant")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        String artist = null;
        String title = null;
        String album = null;
        Button cancelButton = null;

        // Taken from the service (currentPosition without one), and captured once so dialog
        // callbacks act on the track that was current when the menu was opened.
        final int position = MusicApplication.musicService != null ? MusicApplication.musicService.getCurrentIndex() : currentPosition;
        // Without a song list, only the timer and equalizer actions work. Every other item is
        // consumed by returning true.
        if (songs == null && item.getItemId() != R.id.action_timer && item.getItemId() != R.id.action_equalizer) return true;

        switch (item.getItemId()) {
            case R.id.action_timer: {
                MusicUtils.showSleepTimerDialog(getActivity());
                break;
            }
            case R.id.action_add_to_playlist: {
                MusicUtils.showPlaylistDialog(getActivity(), songs, position);
                break;
            }
            case R.id.action_delete: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Are you sure you want to delete " + songs.get(position).getTitle() + "?");
                builder.setPositiveButton("YES",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the media entry, drops it from the local list, then
                                // pushes the list to the service so both sides keep the same
                                // indexes.
                                getActivity().getContentResolver().delete(songs.get(position).getUri(), null, null);
                                songs.remove(position);
                                if (MusicApplication.musicService != null) MusicApplication.musicService.setPlaylist(songs);
                                dialog.dismiss();
                            }
                        });

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
            }
            case R.id.action_share_file:
                Uri uri = songs.get(position).getUri();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                getActivity().startActivity(Intent.createChooser(shareIntent, "Share File"));
                break;
            case R.id.action_edit: {
                // Pre-fills the dialog from the SongInfo fields. The TagEditor read only decides
                // whether the dialog opens: an IOException shows a toast and breaks before
                // trackInfoEdited is set.
                File audioFile = new File(songs.get(position).getPath());
                artist = songs.get(position).getArtist();
                album = songs.get(position).getAlbum();
                title = songs.get(position).getTitle();

                try {
                    TagEditor tagEditor = new TagEditor();
                    tagEditor.read(audioFile);
                    final Dialog d = new Dialog(getActivity(), android.R.style.Theme_NoTitleBar_Fullscreen);
                    d.setContentView(R.layout.dialog_edit_track_info);
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    d.setTitle("Track Info");
                    d.setCancelable(true);
                    cancelButton = (Button) d.findViewById(R.id.btnCancel);

                    TextView editTitle = (TextView) d.findViewById(R.id.editTitle);
                    TextView editArtist = (TextView) d.findViewById(R.id.editArtist);
                    TextView editAlbum = (TextView) d.findViewById(R.id.editAlbum);

                    editTitle.setText(title);
                    editArtist.setText(artist);
                    editAlbum.setText(album);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            d.dismiss();
                        }
                    });
                    d.show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Cannot read the track info", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Set only when the tags were read, and the dialog only shows the values;
                // nothing is written back here.
                trackInfoEdited = true;
                break;
            }
            case R.id.action_favorites: {
                // An id of 0 is treated as "no favorites playlist". The playlist is then created
                // and looked up again to get its id.
                long id = Playlist.findIdByName(getActivity(), "My Favorite");

                if (id == 0) {
                    Playlist.createFavorites(getActivity());
                    id = Playlist.findIdByName(getActivity(), "My Favorite");
                }

                // The current isFavorite value decides between removing and adding, and the flag
                // is flipped afterwards so the next selection does the opposite.
                if (isFavorite) {
                    Playlist.removeSongFromPlaylist(getActivity().getContentResolver(), songs.get(position).getAudioId(), id);
                    toastText.setText("Removed from My Favorite");
                    toast = new Toast(getActivity().getApplicationContext());
                } else {
                    Playlist.addSongToPlaylist(getActivity().getContentResolver(), songs.get(position).getAudioId(), id);
                    toastText.setText("Added to My Favorite");
                    toast = new Toast(getActivity().getApplicationContext());
                }
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastView);
                toast.show();
                isFavorite = !isFavorite;

                updateFavoriteIcon();
                break;
            }
            case R.id.action_equalizer: {
                Intent intent = new Intent(getActivity(), EqualizerActivity.class);
                startActivity(intent);
                break;
            }
        }
        // The handled cases fall through here, so the result always comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("WrongConstant")
    public void updateProgressDisplay() {
        if (MusicApplication.musicService != null) {
            // The service changed tracks on its own (next, previous or completion), so the sync
            // refreshes the labels, art and favorite state. Afterwards currentPosition is taken
            // from the service even when the index lies outside the list.
            if (currentPosition != MusicApplication.musicService.getCurrentIndex()) {
                syncPlayback();
                currentPosition = MusicApplication.musicService.getCurrentIndex();
            }
            startTimeView.setText(MusicUtils.formatDuration(MusicApplication.musicService.getPosition()));
            endTimeView.setText(MusicUtils.formatDuration(MusicApplication.musicService.getDuration()));
            // The max is reset on every tick because the duration changes between tracks. Both
            // values use whatever unit the service reports.
            seekBar.setMax(MusicApplication.musicService.getDuration());
            seekBar.setProgress(MusicApplication.musicService.getPosition());
            if (MusicApplication.musicService.isPlaying() || playNow) {
                // Visibility is changed only when it disagrees with the playback state, so each
                // tick does not reset views that are already correct.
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        trackInfoEdited = false;
        // These must be set before onCreateView, which reads and writes the usage counter through
        // them.
        preferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        prefsEditor = preferences.edit();
        playNow = false;
        isFavorite = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a running service the screen cannot work, so control moves to FirstActivity
        // instead.
        if (MusicApplication.musicService != null) {
            if (MusicApplication.musicService.getCurrentIndex() >= 0 && songs != null && songs.size() > MusicApplication.musicService.getCurrentIndex()) {
               ((MusicPlayerActivity)getActivity()).setArtist(songs.get(MusicApplication.musicService.getCurrentIndex()).getArtist());
            }
            updateProgressDisplay();
            scheduleProgressUpdates();
        } else {
            Intent intent = new Intent(getActivity(), FirstActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the one-second loop while the fragment is not visible; onResume() starts it again.
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the endless animator so it no longer moves the title views after they are torn
        // down.
        titleAnimator.cancel();
    }

    class NextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (MusicApplication.musicService != null) {
                MusicApplication.musicService.playNext();
            }
        }
    }

    class PreviousClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (MusicApplication.musicService != null) {
                MusicApplication.musicService.playPrevious();
            }
        }
    }

    class PlayClickListener implements View.OnClickListener {

        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View view) {
            if (MusicApplication.musicService == null) return;
            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            MusicApplication.musicService.play();
        }
    }

    class PauseClickListener implements View.OnClickListener {

        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View view) {
            if (MusicApplication.musicService == null) return;
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            MusicApplication.musicService.pause();
        }
    }

    class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress in updateProgressDisplay also triggers this callback. Filtering on
            // fromUser keeps every tick from seeking the service to the position it already has.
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

    class ShuffleClickListener implements View.OnClickListener {

        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View view) {

            if (MusicApplication.musicService == null) return;
            // toggleShuffle returns the new state, which selects the toast text.
            if (MusicApplication.musicService.toggleShuffle()) {
                // ON
                toastText.setText("Shuffle On");
            } else {
                toastText.setText("Shuffle Off");
            }
            toast = new Toast(getActivity().getApplicationContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(toastView);
            toast.show();
        }
    }

    class RepeatClickListener implements View.OnClickListener {

        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View view) {
            // Stays false when there is no service, so the toast then reads "Repeat Off".
            boolean repeat = false;

            if (MusicApplication.musicService != null) {
                repeat = MusicApplication.musicService.toggleRepeat();
            }

            if (repeat) {
                // ON
                toastText.setText("Repeat On");
            } else {
                toastText.setText("Repeat Off");
            }
            toast = new Toast(getActivity().getApplicationContext());
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(toastView);
            toast.show();
        }
    }
}
