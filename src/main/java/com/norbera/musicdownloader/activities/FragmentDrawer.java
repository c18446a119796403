/*
 * Provides the navigation drawer's list and its toolbar toggle. onCreate loads the label array and
 * creates the item list; onCreateView fills that list with one named entry per label and shows it
 * in a RecyclerView; the host's setUp call binds the toggle to the DrawerLayout and toolbar. A tap
 * on an entry passes its label to the host's DrawerSelectionListener and closes the drawer, so
 * setUp and setItemListener must both have run before any tap.
 */
package com.norbera.musicdownloader.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norbera.musicdownloader.R;

import app.ui.NavDrawerAdapter;
import app.model.Artist;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({"NewApi"})
public class FragmentDrawer extends android.support.v4.app.Fragment {
    // Static, so every instance shares it; it is reloaded in each onCreate.
    static String[] navLabels;
    NavDrawerAdapter drawerAdapter;
    View drawerContainer;
    RecyclerView drawerList;
    android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    DrawerSelectionListener itemListener;
    List<Artist> drawerItems;

    public interface ItemClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    // Turns touches on the list into clicks and long presses by adapter position. The gesture
    // detector reports true only on a single tap up, and long presses go out from the detector's
    // own callback. onInterceptTouchEvent always returns false, so the list still gets every touch
    // and scrolls as usual.
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private ItemClickListener listener;
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener clickListener) {
            this.listener = clickListener;
            this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // The detector is fed only when a child lies under the touch and a listener is set; a
            // true result, a single tap up, becomes onClick with that child's adapter position.
            if (!(child == null || this.listener == null || !this.gestureDetector.onTouchEvent(e))) {
                this.listener.onClick(child, rv.getChildAdapterPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    // Long presses do nothing; a click sends the entry's name, which is its label text, to the
    // host and then closes the drawer.
    class DrawerItemClickListener implements ItemClickListener {
        @Override
        public void onLongClick(View view, int position) {
        }

        @Override
        public void onClick(View view, int position) {
            itemListener.onItemSelected(view, drawerItems.get(position).getName());
            drawerLayout.closeDrawer(drawerContainer);
        }
    }

    public interface DrawerSelectionListener {
        void onItemSelected(View view, String label);
    }

    // Posted to the DrawerLayout, so syncState runs on a later pass of the UI loop, after setUp
    // has returned.
    class SyncToggleRunnable implements Runnable {
        @Override
        public void run() {
            drawerToggle.syncState();
        }
    }

    public void setItemListener(DrawerSelectionListener drawerSelectionListener) {
        itemListener = drawerSelectionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerList = (RecyclerView) v.findViewById(R.id.drawerList);
        drawerAdapter = new NavDrawerAdapter(getActivity(), buildNavItems());
        drawerList.setAdapter(drawerAdapter);
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        drawerList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), drawerList, new DrawerItemClickListener()));
        return v;
    }

    // Looks up the drawer fragment's container view by id in the activity, which closeDrawer later
    // uses, and installs a toggle that rebuilds the options menu each time the drawer opens or
    // closes.
    public void setUp(int fragmentId, DrawerLayout container, final Toolbar toolbar) {
        drawerContainer = getActivity().findViewById(fragmentId);
        drawerLayout = container;
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(getActivity(), container, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                FragmentDrawer.this.getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar as the drawer slides: at offset 0 alpha stays 1, and fully
                // open, at offset 1, it gives 1 - 0.5 = 0.5.
                toolbar.setAlpha(1.0f - (slideOffset / 2.0f));
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                FragmentDrawer.this.getActivity().invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.post(new SyncToggleRunnable());
    }

    // Each label goes into an Artist with only its name set; the click handler indexes this same
    // list, so positions match labels.
    public List<Artist> buildNavItems() {
        // Runs on every view creation, so the list is filled afresh each time.
        drawerItems.clear();
        for (int i = 0; i < navLabels.length; i++) {
            Artist item = new Artist();
            item.setName(navLabels[i]);
            drawerItems.add(item);
        }
        return drawerItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // drawerItems must exist before onCreateView calls buildNavItems, which clears it.
        drawerItems = new ArrayList<>();
        navLabels = getActivity().getResources().getStringArray(R.array.nav_drawer_labels);
    }
}
