package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbera.musicdownloader.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * More-apps grid cells: the app's icon and name.
 */
public class AppStoreAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> links;
    private ArrayList<String> iconUrls;
    private ArrayList<String> names;
    private LayoutInflater inflater;

    public AppStoreAdapter(Context context, ArrayList<String> links, ArrayList<String> iconUrls, ArrayList<String> names) {
        this.context = context;
        this.links = links;
        this.iconUrls = iconUrls;
        this.names = names;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_app_store, parent, false);
        }
        ImageView iconView = (ImageView) convertView.findViewById(R.id.app_store_icon);
        TextView nameView = (TextView) convertView.findViewById(R.id.app_store_name);

        Picasso.with(context).load(iconUrls.get(position)).placeholder(R.drawable.main_logo).into(iconView);
        nameView.setText(names.get(position));
        return convertView;
    }
}
