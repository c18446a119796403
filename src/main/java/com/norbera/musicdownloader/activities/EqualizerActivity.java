package com.norbera.musicdownloader.activities;

public class EqualizerActivity extends BaseActivity {
    @Override
    protected android.support.v4.app.f_2 createFragment() {
        return new EqualizerFragment();
    }
}
