package com.norbera.musicdownloader.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.norbera.musicdownloader.R;

/**
 * Hosts the single fragment returned by createFragment.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The fragment this screen shows.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies fragment_container, which the transaction below attaches the
        // fragment to, so it must be set first.
        setContentView(R.layout.activity_base);

        // On recreation the fragment manager has already restored the fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            // commit() runs the add later, on the main thread, so the fragment is not found by id
            // until that transaction has executed.
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit();
        }
    }

    /**
     * Shows the text as the action bar title.
     */
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Shows the artist as the action bar subtitle.
     */
    public void setArtist(String artist) {
        getSupportActionBar().setSubtitle(artist);
    }
}
