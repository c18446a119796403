package com.norbera.musicdownloader.activities;

import android.support.v4.app.f_2;

/**
 * Hosts a MusicPlayerFragment; BaseActivity places whatever createFragment returns.
 */
public class MusicPlayerActivity extends BaseActivity {

	@Override
	protected f_2 createFragment() {
		return new MusicPlayerFragment();
	}

}
