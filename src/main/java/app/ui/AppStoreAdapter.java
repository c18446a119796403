/*
 * Fills the more-apps grid from three parallel lists. The links are the adapter's items and set
 * the number of cells, while the icon address and name are read at the same index. Each cell loads
 * its icon through Picasso with the app logo as placeholder.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * More-apps grid cells: the app's icon and name.
 */
public class AppStoreAdapter extends ArrayAdapter<String> {

    private ArrayList<String> iconUrls;
    private ArrayList<String> names;
    private LayoutInflater inflater;

    public AppStoreAdapter(Context context, ArrayList<String> links, ArrayList<String> iconUrls, ArrayList<String> names) {
        // Passing links to the superclass makes getCount the size of links and getItem return a
        // link, so iconUrls and names need at least as many entries.
        super(context, 0, links);
        this.iconUrls = iconUrls;
        this.names = names;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_app_store, parent, false);
        }
        ImageView iconView = (ImageView) convertView.findViewById(R.id.app_store_icon);
        TextView nameView = (TextView) convertView.findViewById(R.id.app_store_name);

        Picasso.with(getContext()).load(iconUrls.get(position)).placeholder(R.drawable.main_logo).into(iconView);
        nameView.setText(names.get(position));
        return convertView;
    }
}
