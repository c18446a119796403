package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norbera.musicdownloader.R;

import app.model.Playlist;

import java.util.ArrayList;

/**
 * Playlist rows: the playlist name.
 */
public class PlaylistAdapter extends BaseAdapter {

    private ArrayList<Playlist> playlists;
    private LayoutInflater inflater;

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists) {
        this.playlists = playlists;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int position) {
        return playlists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_playlist, parent, false);
        }
        TextView nameView = (TextView) convertView.findViewById(R.id.playlist_name);
        nameView.setText(playlists.get(position).getName());
        return convertView;
    }
}
