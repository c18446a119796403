/*
 * Static helpers for the player screens: color scaling, clock-style duration text, album-art URIs,
 * and two dialogs whose work happens entirely in their button callbacks. The sleep-timer dialog
 * turns the checked radio button into a delay in milliseconds and hands it to the shared music
 * service. The playlist dialog lists playlist names and adds the song at the given position to the
 * chosen playlist. Neither dialog returns a result to the caller.
 */
package com.norbera.musicdownloader.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import app.model.Playlist;
import app.model.SongInfo;

import com.norbera.musicdownloader.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MusicUtils {

    /**
     * Treats color as hex "RRGGBB" with an optional "#", multiplies each channel by factor, caps
     * it at 255 and parses the result back to an int color. For example, "#804020" with factor 1.5
     * gives 128→192, 64→96 and 32→48, which is "#c06030". A channel of 128 with factor 2.5 gives
     * 320, which is capped to 255.
     */
    public static int scaleColor(String color, double factor) {
        int r, g, b;

        // Parsing as a long accepts eight-digit values above the int range; the shifts below read
        // only the low 24 bits, so any leading alpha byte is ignored.
        int colorValue = (int) Long.parseLong(color.replace("#", ""), 16);
        r = Math.min(255, (int) (((colorValue >> 16) & 0xFF) * factor));
        g = Math.min(255, (int) (((colorValue >> 8) & 0xFF) * factor));
        b = Math.min(255, (int) (((colorValue >> 0) & 0xFF) * factor));
        // Always rebuilt as six hex digits, so the returned color is fully opaque.
        color = String.format("#%02x%02x%02x",
                r, g, b);
        return Color.parseColor(color);
    }

    /**
     * Gives "MM:SS", or "HH:MM:SS" from one hour up, with each part padded to two digits. For
     * example, 3725000 ms is 62 minutes and 5 seconds, which becomes 1 hour and 2 minutes, giving
     * "01:02:05". 65000 ms gives "01:05".
     */
    public static String formatDuration(long milliseconds) {
        // negative durations are shown as zero
        if (milliseconds < 0) {
            return "0";
        }

        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        // Seconds are what is left after whole minutes, truncated, so 65999 ms still shows 5
        // seconds.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds
                - TimeUnit.MINUTES.toMillis(minutes));
        StringBuilder time = new StringBuilder(6);

        if (minutes >= 60) {
            long hours = minutes / 60;
            minutes %= 60;
            time.append(hours < 10 ? "0" + hours : hours); // add 0 if number < 10
            time.append(":");
        }
        // add 0 if number < 10
        time.append(minutes < 10 ? "0" + minutes : minutes);
        time.append(":");
        time.append(seconds < 10 ? "0" + seconds : seconds);

        return time.toString();
    }

    public static String getAlbumArtUri(Long id, Context ctx) {

        String albumArtUri = "";
        try {
            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            albumArtUri = ContentUris.withAppendedId(sArtworkUri, id)
                    .toString();

        } catch (Exception e) {
        }

        return albumArtUri;
    }

    public static void showSleepTimerDialog(final Context context) {

        final Dialog dialog = new Dialog(context,
                android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_timer);
        // A transparent window background lets only the layout's own drawing show around the
        // full-screen dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setTitle("Sleep Timer");
        dialog.setCancelable(true);
        // set up radiobutton
        final RadioButton minutes15 = (RadioButton) dialog
                .findViewById(R.id.minutes_15);
        final RadioButton minutes30 = (RadioButton) dialog
                .findViewById(R.id.minutes_30);
        final RadioButton minutes45 = (RadioButton) dialog
                .findViewById(R.id.minutes_45);
        final RadioButton hour1 = (RadioButton) dialog.findViewById(R.id.hour_1);
        final RadioButton hour2 = (RadioButton) dialog.findViewById(R.id.hour_2);
        final RadioButton hour3 = (RadioButton) dialog.findViewById(R.id.hour_3);
        final RadioButton hour5 = (RadioButton) dialog.findViewById(R.id.hour_5);
        final RadioButton hour12 = (RadioButton) dialog.findViewById(R.id.hour_12);
        final RadioButton hour24 = (RadioButton) dialog.findViewById(R.id.hour_24);

        Button okButton = (Button) dialog.findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The buttons are checked in order and the first checked one wins; if none is
                // checked, the delay falls back to 15 minutes.
                long delay = 0;
                String message = "";
                if (minutes15.isChecked()) {
                    message = "15 Minutes";
                    delay = TimeUnit.MINUTES.toMillis(15);
                } else if (minutes30.isChecked()) {
                    delay = TimeUnit.MINUTES.toMillis(30);
                    message = "30 Minutes";
                } else if (minutes45.isChecked()) {
                    delay = TimeUnit.MINUTES.toMillis(45);
                    message = "45 Minutes";
                } else if (hour1.isChecked()) {
                    delay = TimeUnit.HOURS.toMillis(1);
                    message = "1 Hour";
                } else if (hour2.isChecked()) {
                    delay = TimeUnit.HOURS.toMillis(2);
                    message = "2 Hour";
                } else if (hour3.isChecked()) {
                    delay = TimeUnit.HOURS.toMillis(3);
                    message = "3 Hour";
                } else if (hour5.isChecked()) {
                    delay = TimeUnit.HOURS.toMillis(5);
                    message = "5 Hour";
                } else if (hour12.isChecked()) {
                    delay = TimeUnit.HOURS.toMillis(12);
                    message = "12 Hour";
                } else if (hour24.isChecked()) {
                    delay = TimeUnit.HOURS.toMillis(24);
                    message = "24 Hour";
                } else {
                    delay = TimeUnit.MINUTES.toMillis(15);
                }
                message = "Music will be paused in " + message;
                // Without the service nothing plays, so there is nothing to pause.
                if (MusicApplication.musicService != null) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    // The delay is in milliseconds; "1 Hour", for example, passes 3600000.
                    MusicApplication.musicService.delayPause(delay);
                }
                // The dialog closes whether or not the service was available.
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Playlist names from the adapter are resolved back to an id by name when one is tapped, then
     * the audio id of songs.get(position) is added to that playlist. position must be a valid
     * index into songs when the tap happens.
     */
    public static void showPlaylistDialog(final Context context, final ArrayList<SongInfo> songs,
                                          final int position) {

        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Select Playlist");
        // Select Playlist
        final ArrayAdapter<String> adapter = Playlist.createAdapter(context);
        alert.setNegativeButton("cancel", new DismissClickListener());
        alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Playlist.addSongToPlaylist(context.getContentResolver(),
                        songs.get(position).getAudioId(),
                        Playlist.findIdByName(context,
                                adapter.getItem(which)));
            }
        });
        alert.show();

    }

    /**
     * Used by the playlist dialog's cancel button to close the dialog without further action.
     */
    static class DismissClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

    }


}
