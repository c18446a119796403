/*
 * Base fragment that inflates the main menu and turns sort and album-art menu picks into saved
 * preferences. Each sort item either flips the order of the current option or switches to a new
 * option in ascending order, and both values go to the shared preferences file. onCreate must run
 * before any menu handling, because it sets prefs. While resumed, the root view takes focus so
 * that releasing back opens MainActivity.
 */
package com.norbera.musicdownloader.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.SplashExit.MainActivity;

public abstract class SortableFragment extends Fragment {

	/**
	 * Set in onCreate from the app's preference file; null until then.
	 */
	protected SharedPreferences prefs;
	/**
	 * Static, so one flag is shared by every instance; the back-key handler sets it.
	 */
	public static boolean exiting = false;
	
	/**
	 * Case-insensitive: with title ASC saved, picking title gives DESC and picking it again gives
	 * ASC, while picking artist gives ASC.
	 */
	private String nextSortOrder(String currentOption, String option, String currentOrder) {
		if (!option.equalsIgnoreCase(currentOption)) {
			return "ASC";
		} else {
			if (currentOrder.equalsIgnoreCase("ASC")) {
				return "DESC";
			} else {
				return "ASC";
			}
		}
	}

	private void saveSortPreferences(String currentOption, String sortOrder) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("com.norbera.musicdownloader.sorting_option", currentOption);
		editor.putString("com.norbera.musicdownloader.sorting_order", sortOrder);
		// commit writes synchronously, so callers that read prefs afterwards see the new values.
		editor.commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_main, menu);
		// The subfolder item stays hidden on every screen built on this class.
		menu.findItem(R.id.action_include_subfolder).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		// Defaults are title for the option, and the string resource for the order.
		String currentOption = prefs.getString("com.norbera.musicdownloader.sorting_option", "title");
		String currentOrder = prefs.getString("com.norbera.musicdownloader.sorting_order", getResources().getString(R.string.default_sorting_order));
		boolean showAlbumArt = prefs.getBoolean("com.norbera.musicdownloader.album_art", true);

		if (id == R.id.action_album) {
		
			// Stores the inverse of the saved album-art flag, whose default is true.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("com.norbera.musicdownloader.album_art", !showAlbumArt);
			editor.commit();
			return true;
		
		} else if (id == R.id.sortTitle) {
		
			currentOrder = nextSortOrder(currentOption, "title", currentOrder);
			currentOption = "title";
			saveSortPreferences(currentOption, currentOrder);
			return true;
		
		} else if (id == R.id.sortArtist) {
		
			currentOrder = nextSortOrder(currentOption, "artist", currentOrder);
			currentOption = "artist";
			saveSortPreferences(currentOption, currentOrder);
			return true;
		
		} else if (id == R.id.sortAlbum) {
		
			currentOrder = nextSortOrder(currentOption, "album", currentOrder);
			currentOption = "album";
			saveSortPreferences(currentOption, currentOrder);
			return true;
		
		} else if (id == R.id.sortYear) {
		
			currentOrder = nextSortOrder(currentOption, "year", currentOrder);
			currentOption = "year";
			saveSortPreferences(currentOption, currentOrder);
			return true;
		
		} else if (id == R.id.sortDateAdded) {
		
			currentOrder = nextSortOrder(currentOption, "date_added", currentOrder);
			currentOption = "date_added";
			saveSortPreferences(currentOption, currentOrder);
			return true;
		
		} else if (id == R.id.sortDuration) {
		
			currentOrder = nextSortOrder(currentOption, "duration", currentOrder);
			currentOption = "duration";
			saveSortPreferences(currentOption, currentOrder);
			return true;
		
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		prefs = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The root view must be focusable and focused to receive key events; redone on each resume
		// so focus returns.
		this.getView().setFocusableInTouchMode(true);
		this.getView().requestFocus();
		this.getView().setOnKeyListener(new BackKeyListener());
	}

	class BackKeyListener implements android.view.View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Acts on key release only, so a press-and-release of back triggers once: it sets
			// exiting, starts MainActivity and consumes the event.
			if(event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
				if(keyCode == KeyEvent.KEYCODE_BACK){
					SortableFragment.exiting = true;
					Intent intent = new Intent(getActivity(), MainActivity.class);
					SortableFragment.this.startActivity(intent);
					return true;
				}else{
					getActivity().moveTaskToBack(true);
					return true;
				}
			}
			return false;
		}
	}
}
