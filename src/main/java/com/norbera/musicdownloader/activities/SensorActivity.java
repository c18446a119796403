/*
 * Supplies a new SensorSettingsFragment as content through BaseActivity's createFragment hook.
 */
package com.norbera.musicdownloader.activities;

import android.support.v4.app.Fragment;

public class SensorActivity extends BaseActivity {

	@Override
	protected Fragment createFragment() {
		return new SensorSettingsFragment();
	}

}
