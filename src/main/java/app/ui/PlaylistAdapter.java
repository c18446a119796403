/*
 * Turns each Playlist of the list into a row showing only its name; the synthetic Recently Added
 * entry from Playlist.getAll shows like any other when it is in the list.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norbera.musicdownloader.R;

import app.model.Playlist;

import java.util.ArrayList;

/**
 * Playlist rows: the playlist name.
 */
public class PlaylistAdapter extends ArrayAdapter<Playlist> {

    private LayoutInflater inflater;

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists) {
        super(context, 0, playlists);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when the list offers no recycled one, and the name is set
        // either way.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_playlist, parent, false);
        }
        TextView nameView = (TextView) convertView.findViewById(R.id.playlist_name);
        nameView.setText(getItem(position).getName());
        return convertView;
    }
}
