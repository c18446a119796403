/*
 * Backs a song list with one row per SongInfo and marks one selected row with the row_selected
 * color. The selection is stored as a row index, not as a song, so setSongs keeps the same index
 * highlighted even when the list behind it changes. setSelectedPosition redraws through
 * notifyDataSetChanged. Album art follows showArt, with the logo as placeholder.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbera.musicdownloader.R;

import app.image.ImageLoader;
import app.model.SongInfo;

import java.util.ArrayList;

/**
 * Song rows: title, artist, duration and album art, with the selected row highlighted.
 */
public class SongAdapter extends BaseAdapter {

    private ArrayList<SongInfo> songs;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private boolean showArt;
    /**
     * -1 matches no row index, so no row is highlighted until one is selected.
     */
    private int selectedPosition = -1;
    private int selectedColor;

    public SongAdapter(Context context, ArrayList<SongInfo> songs, boolean showArt) {
        this.songs = songs;
        this.showArt = showArt;
        inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context);
        // Resolved once here so getView does not look the color up for every row.
        selectedColor = ContextCompat.getColor(context, R.color.row_selected);
    }

    /**
     * Shows the given list; the adapter keeps the list itself, not a copy.
     */
    public void setSongs(ArrayList<SongInfo> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    /**
     * The highlighted row, or -1 while none has been picked.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Highlights the row at the position.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so an id does not follow a song when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_song, parent, false);
        }
        SongInfo song = songs.get(position);
        TextView titleView = (TextView) convertView.findViewById(R.id.song_title);
        TextView artistView = (TextView) convertView.findViewById(R.id.song_artist);
        TextView durationView = (TextView) convertView.findViewById(R.id.song_duration);
        ImageView artView = (ImageView) convertView.findViewById(R.id.song_art);

        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());
        durationView.setText(song.getDuration());
        imageLoader.displayImage(showArt ? song.getThumbnail() : "", artView);

        // Both colors are set because rows are recycled; without the transparent branch a reused
        // row could keep the highlight of the row it showed before.
        convertView.setBackgroundColor(position == selectedPosition ? selectedColor : Color.TRANSPARENT);
        return convertView;
    }
}
