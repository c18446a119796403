/*
 * Binds a list of Artist items to the navigation drawer's RecyclerView, one label per row. The
 * adapter keeps the caller's list itself, so the count and the bound labels follow changes to that
 * list once the adapter is notified.
 */
package app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbera.musicdownloader.R;

import app.model.Artist;

import java.util.List;

/**
 * Drawer rows: one label per item.
 */
public class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.LabelHolder> {

    private List<Artist> items;
    private LayoutInflater inflater;

    /**
     * Holds the label of one drawer row.
     */
    static class LabelHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        LabelHolder(View itemView) {
            super(itemView);
            // Looking the label up once here lets onBindViewHolder set text without calling
            // findViewById again on every rebind.
            titleView = (TextView) itemView.findViewById(R.id.nav_title);
        }
    }

    public NavDrawerAdapter(Context context, List<Artist> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public LabelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        return new LabelHolder(inflater.inflate(R.layout.row_nav_drawer, parent, false));
    }

    @Override
    public void onBindViewHolder(LabelHolder holder, int position) {
        holder.titleView.setText(items.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
