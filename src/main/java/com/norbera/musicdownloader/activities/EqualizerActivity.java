/*
 * Returns a new EqualizerFragment from BaseActivity's createFragment hook.
 */
package com.norbera.musicdownloader.activities;

public class EqualizerActivity extends BaseActivity {
    @Override
    protected android.support.v4.app.Fragment createFragment() {
        return new EqualizerFragment();
    }
}
