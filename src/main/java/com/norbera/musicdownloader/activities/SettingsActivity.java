/*
 * Supplies a new SettingsFragment as content through BaseActivity's createFragment hook.
 */
package com.norbera.musicdownloader.activities;

import android.support.v4.app.Fragment;

public class SettingsActivity extends BaseActivity {

	@Override
	protected Fragment createFragment() {
		return new SettingsFragment();
	}

}
