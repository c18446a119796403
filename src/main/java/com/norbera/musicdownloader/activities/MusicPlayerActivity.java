/*
 * Supplies a new MusicPlayerFragment as content through BaseActivity's createFragment hook.
 */
package com.norbera.musicdownloader.activities;

import android.support.v4.app.Fragment;

public class MusicPlayerActivity extends BaseActivity {

	@Override
	protected Fragment createFragment() {
		return new MusicPlayerFragment();
	}

}
