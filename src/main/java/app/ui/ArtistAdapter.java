/*
 * Turns each Category of the list into an artist row with its name and track count, inflating
 * row_artist only when no recycled row is offered. Both text views are set on every call, so a
 * reused row shows the current artist.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norbera.musicdownloader.R;

import app.model.Category;

import java.util.ArrayList;

/**
 * Artist rows: name and track count.
 */
public class ArtistAdapter extends ArrayAdapter<Category> {

    private LayoutInflater inflater;

    public ArtistAdapter(Context context, ArrayList<Category> artists) {
        super(context, 0, artists);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_artist, parent, false);
        }
        Category artist = getItem(position);
        TextView nameView = (TextView) convertView.findViewById(R.id.artist_name);
        TextView countView = (TextView) convertView.findViewById(R.id.artist_count);

        nameView.setText(artist.getName());
        // The count goes into the song_count string template, the same one the album rows use.
        countView.setText(getContext().getString(R.string.song_count, artist.getCount()));
        return convertView;
    }
}
