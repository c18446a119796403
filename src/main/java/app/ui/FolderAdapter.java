package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbera.musicdownloader.R;

import app.image.ImageLoader;
import app.model.Album;

import java.util.ArrayList;

/**
 * Folder browser rows: subfolders (favorite set) are marked as folders, songs show their album art.
 */
public class FolderAdapter extends BaseAdapter {

    private ArrayList<Album> items;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private boolean showArt;

    public FolderAdapter(Context context, boolean showArt, ArrayList<Album> items) {
        this.items = items;
        this.showArt = showArt;
        inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_folder, parent, false);
        }
        Album item = items.get(position);
        TextView nameView = (TextView) convertView.findViewById(R.id.folder_name);
        TextView kindView = (TextView) convertView.findViewById(R.id.folder_kind);
        ImageView artView = (ImageView) convertView.findViewById(R.id.folder_art);

        // FolderFragment keeps the folder or file name in cover and the art uri in artist.
        nameView.setText(item.getCover());
        if (item.isFavorite()) {
            kindView.setVisibility(View.VISIBLE);
            imageLoader.displayImage("", artView);
        } else {
            kindView.setVisibility(View.GONE);
            imageLoader.displayImage(showArt ? item.getArtist() : "", artView);
        }
        return convertView;
    }
}
