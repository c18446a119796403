package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norbera.musicdownloader.R;

import app.model.Category;

import java.util.ArrayList;

/**
 * Artist rows: name and track count.
 */
public class ArtistAdapter extends BaseAdapter {

    private ArrayList<Category> artists;
    private LayoutInflater inflater;
    private Context context;

    public ArtistAdapter(Context context, ArrayList<Category> artists) {
        this.context = context;
        this.artists = artists;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return artists.size();
    }

    @Override
    public Object getItem(int position) {
        return artists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_artist, parent, false);
        }
        Category artist = artists.get(position);
        TextView nameView = (TextView) convertView.findViewById(R.id.artist_name);
        TextView countView = (TextView) convertView.findViewById(R.id.artist_count);

        nameView.setText(artist.getName());
        countView.setText(context.getString(R.string.song_count, artist.getCount()));
        return convertView;
    }
}
