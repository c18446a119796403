package com.norbera.musicdownloader.activities;

import android.support.v4.app.f_2;

/**
 * Hosts a PlayMusicFragment, the target of album and artist taps that pass a filter extra.
 */
public class PlayMusicActivity extends BaseActivity {

	@Override
	protected f_2 createFragment() {
		return new PlayMusicFragment();
	}

}
