/*
 * Hosts the main music screen: a toolbar, a navigation drawer and five tabs paged by a ViewPager.
 * The views are built only once reading external storage is allowed, either right away or in the
 * permission result, which then also asks for the remaining permissions. Drawer picks arrive
 * through onItemSelected and open the sensor screen, equalizer, sleep timer or settings.
 * refreshFragments and refreshSongsFragment reload the pager's songs and albums pages, and the
 * sensor screen's result makes the music service reload its sensor settings.
 */
package com.norbera.musicdownloader.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.helper.MusicApplication;
import com.norbera.musicdownloader.helper.MusicUtils;

import app.ui.MainPagerAdapter;
import animation.DepthPageTransformer;
import app.model.Playlist;

import java.util.ArrayList;
import java.util.List;

public class FirstActivity extends android.support.v7.app.AppCompatActivity implements FragmentDrawer.DrawerSelectionListener {
    MainPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    ViewPager viewPager;
    FragmentDrawer navDrawer;
    Toolbar toolbar;
    SharedPreferences preferences;
    boolean isFirstLaunch;
    boolean exitPending;

    /**
     * Moves the pager to the tapped tab; the other direction, from pager swipe to tab, comes from
     * the TabLayoutOnPageChangeListener added in setupViews.
     */
    class TabSelectionListener implements TabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            FirstActivity.this.viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    /**
     * Matches the exact label text, so these strings must match the labels the drawer shows; any
     * other label does nothing. The sensor screen uses request code 0, which onActivityResult
     * checks.
     */
    private void openDrawerItem(String label) {
        switch (label) {
            case "Sensor":
                startActivityForResult(new Intent(getApplicationContext(), SensorActivity.class), 0);
                return;
            case "Equalizer":
                startActivity(new Intent(getApplicationContext(), EqualizerActivity.class));
                return;
            case "Sleep Timer":
                MusicUtils.showSleepTimerDialog(this);
                return;
            case "Settings":
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                return;
            default:
                return;
        }
    }

    /**
     * Adds the permission to the list only on API 23 or later when it is missing; returns false
     * only when it was added and no rationale should be shown.
     */
    @SuppressLint({"WrongConstant"})
    private boolean addIfPermissionMissing(List<String> list, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            list.add(permission);
            if (!shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the views at once when the API is below 23 or reading storage is already allowed.
     * Otherwise it asks with code 0 and leaves setupViews to onRequestPermissionsResult, so
     * pagerAdapter stays null until then.
     */
    private void requestReadStorage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            setupViews();
            return;
        }
        String[] permissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        requestPermissions(permissions, 0);
    }

    /**
     * Asks in one request, code 124, for whichever of storage read, storage write and phone state
     * are still missing.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            addIfPermissionMissing(permissions, "android.permission.READ_EXTERNAL_STORAGE");
            addIfPermissionMissing(permissions, "android.permission.WRITE_EXTERNAL_STORAGE");
            addIfPermissionMissing(permissions, "android.permission.READ_PHONE_STATE");
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 124);
            }
        }
    }

    @Override
    public void onItemSelected(View view, String label) {
        openDrawerItem(label);
    }

    /**
     * Reads the saved page index and usage count, wires the toolbar, drawer, tabs and pager, and
     * counts this setup as one more use.
     */
    public void setupViews() {
        preferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int pageIndex = preferences.getInt("com.norbera.musicdownloader.page_index", 0);
        int usageCount = preferences.getInt("com.norbera.musicdownloader.count_usage", 0);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getApplicationContext().getResources().getString(R.string.my_music));
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The extra defaults to true, so an intent without it restores the saved page.
        isFirstLaunch = getIntent().getBooleanExtra("com.norbera.musicdownloader.first_startup", true);
        navDrawer = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        navDrawer.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.main_layout), toolbar);
        navDrawer.setItemListener(this);
        exitPending = false;
        tabLayout.addTab(tabLayout.newTab().setText("Songs"));
        tabLayout.addTab(tabLayout.newTab().setText("Playlists"));
        tabLayout.addTab(tabLayout.newTab().setText("Artists"));
        tabLayout.addTab(tabLayout.newTab().setText("Albums"));
        tabLayout.addTab(tabLayout.newTab().setText("Folders"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is sized by the tab count, five, so pages and tabs line up by position;
        // refreshFragments relies on this when it reads page 0 as songs and page 3 as albums.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabSelectionListener());
        // Sets the tabs and the pager to the same saved page so that the two agree.
        if (isFirstLaunch) {
            tabLayout.setScrollPosition(pageIndex, 0.0f, true);
            viewPager.setCurrentItem(pageIndex);
        }
        // A stored count of 0 marks the first setup, when the favourites and recently played
        // playlists are created; every setup then adds one to the count.
        if (usageCount == 0) {
            Playlist.createFavorites(this);
            Playlist.createRecentlyPlayed(this);
        }
        editor.putInt("com.norbera.musicdownloader.count_usage", usageCount + 1);
        editor.commit();
    }

    /**
     * When this is the task's root activity, the flag is reset and false is returned; otherwise it
     * tells whether back has been pressed.
     */
    public boolean isExitPending() {
        if (isTaskRoot()) {
            exitPending = false;
        }
        return exitPending;
    }

    public void refreshFragments() {
        // Pages are looked up by pager position and may be null if the adapter has not created
        // them yet.
        HomeFragment homeFragment = (HomeFragment) pagerAdapter.getFragment(0);
        if (homeFragment != null) {
            homeFragment.refreshSongList();
        }
        AlbumsFragment albumsFragment = (AlbumsFragment) pagerAdapter.getFragment(3);
        if (albumsFragment != null) {
            albumsFragment.refreshAlbums();
        }
    }

    public void refreshSongsFragment() {
        HomeFragment homeFragment = (HomeFragment) pagerAdapter.getFragment(0);
        if (homeFragment != null) {
            homeFragment.refreshSongList();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 is the sensor screen's request; the service may not exist yet, which is why it is
        // checked for null.
        if (requestCode == 0 && MusicApplication.musicService != null) {
            MusicApplication.musicService.loadSensorSettings();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the read request, code 0, is handled here. When it is granted, the views are built
        // first and then the other permissions are asked for; the result of the 124 request
        // changes nothing here.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupViews();
            requestStoragePermissions();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.main_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
        // Set on every back press, including one that only closes the drawer.
        exitPending = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        // When the read permission is already held, this call builds the views and sets
        // pagerAdapter, which lets the check below go on.
        requestReadStorage();
        // While the read request is pending, the other permissions are asked once it is granted.
        if (pagerAdapter != null) {
            requestStoragePermissions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
