package com.norbera.musicdownloader.activities;

import android.support.v4.app.f_2;

/**
 * Hosts a SensorSettingsFragment; all behaviour lives in that fragment.
 */
public class SensorActivity extends BaseActivity {

	@Override
	protected f_2 createFragment() {
		return new SensorSettingsFragment();
	}

}
