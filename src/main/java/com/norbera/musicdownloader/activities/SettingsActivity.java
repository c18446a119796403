package com.norbera.musicdownloader.activities;

import android.support.v4.app.f_2;

/**
 * Hosts a SettingsFragment; all behaviour lives in that fragment.
 */
public class SettingsActivity extends BaseActivity {

	@Override
	protected f_2 createFragment() {
		return new SettingsFragment();
	}

}
