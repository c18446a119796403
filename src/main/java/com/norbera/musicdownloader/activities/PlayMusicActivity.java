/*
 * Supplies a new PlayMusicFragment as content through BaseActivity's createFragment hook.
 */
package com.norbera.musicdownloader.activities;

import android.support.v4.app.Fragment;

public class PlayMusicActivity extends BaseActivity {

	@Override
	protected Fragment createFragment() {
		return new PlayMusicFragment();
	}

}
