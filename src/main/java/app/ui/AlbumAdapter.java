/*
 * Turns each Track of the list into an album row showing its title, a formatted song count and its
 * art. Rows are recycled through convertView, and every field is set on each call so a reused row
 * never keeps an earlier album's values. When showArt is false the image loader gets an empty uri
 * and only the logo placeholder appears.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbera.musicdownloader.R;

import app.image.ImageLoader;
import app.model.Track;

import java.util.ArrayList;

/**
 * Album rows: title, song count and album art.
 */
public class AlbumAdapter extends ArrayAdapter<Track> {

    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private boolean showArt;

    public AlbumAdapter(Context context, ArrayList<Track> albums, boolean showArt) {
        super(context, 0, albums);
        this.showArt = showArt;
        inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_album, parent, false);
        }
        Track album = getItem(position);
        TextView titleView = (TextView) convertView.findViewById(R.id.album_title);
        TextView countView = (TextView) convertView.findViewById(R.id.album_count);
        ImageView artView = (ImageView) convertView.findViewById(R.id.album_art);

        titleView.setText(album.getTitle());
        // The count is formatted into the song_count string resource rather than shown as a bare
        // number.
        countView.setText(getContext().getString(R.string.song_count, album.getSongCount()));
        imageLoader.displayImage(showArt ? album.getThumbnail() : "", artView);
        return convertView;
    }
}
