/*
 * Builds rows for the folder browser from Album items. A folder row shows the kind label and
 * always the placeholder logo. A song row hides the label and shows its thumbnail when showArt is
 * true, or the placeholder otherwise.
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
import app.model.Album;

import java.util.ArrayList;

/**
 * Folder browser rows: subfolders (favorite set) are marked as folders, songs show their album art.
 */
public class FolderAdapter extends ArrayAdapter<Album> {

    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private boolean showArt;

    public FolderAdapter(Context context, boolean showArt, ArrayList<Album> items) {
        super(context, 0, items);
        this.showArt = showArt;
        inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_folder, parent, false);
        }
        Album item = getItem(position);
        TextView nameView = (TextView) convertView.findViewById(R.id.folder_name);
        TextView kindView = (TextView) convertView.findViewById(R.id.folder_kind);
        ImageView artView = (ImageView) convertView.findViewById(R.id.folder_art);

        nameView.setText(item.getName());
        // Both branches set the label's visibility and the image because rows are recycled;
        // leaving either out would let a song row keep a folder's label or a folder row keep a
        // song's art.
        if (item.isFolder()) {
            kindView.setVisibility(View.VISIBLE);
            // An empty uri makes ImageLoader show only the logo, whatever showArt says.
            imageLoader.displayImage("", artView);
        } else {
            kindView.setVisibility(View.GONE);
            imageLoader.displayImage(showArt ? item.getThumbnail() : "", artView);
        }
        return convertView;
    }
}
