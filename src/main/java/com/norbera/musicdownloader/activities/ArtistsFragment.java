/*
 * Lists the device's artists with their track counts from the MediaStore, filters them by a name
 * search, and opens PlayMusicActivity for a tapped artist. loadArtists appends rows to the artists
 * field. The search dialog removes non-matching entries from that same list, and the show-all
 * button reloads everything through refreshArtists. Menu actions run SortableFragment's handler
 * first, which saves preference changes, and then ask the host FirstActivity to refresh.
 */
package com.norbera.musicdownloader.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norbera.musicdownloader.R;

import java.util.ArrayList;

import app.model.Category;
import app.ui.ArtistAdapter;

public class ArtistsFragment extends SortableFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private ListView artistsList;
	/**
	 * Filled by loadArtists and shrunk in place by search; onItemClick positions index it as
	 * currently filtered.
	 */
	private ArrayList<Category> artists;
	private ArtistAdapter artistAdapter;
	private ImageView showAllButton;
	
	/**
	 * Appends one Category (name and track count) per artist row to the artists field and returns
	 * that same list, so the field must be reset beforehand. A null cursor or no rows leaves it
	 * unchanged.
	 */
	private ArrayList<Category> loadArtists() {
		String[] columns = {MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS};
		Cursor audioCursor = getActivity().getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, columns, null, null, "");
		Category artist;
		if (audioCursor != null) 
		{
			if (audioCursor.moveToFirst()) 
			{
				do {
					artist = new Category();
					artist.setName(audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST)));
					artist.setCount(audioCursor.getInt(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)));
					artists.add(artist);
				} while (audioCursor.moveToNext());
			}
			audioCursor.close();
		}
		return artists;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_artists,
				container, false);
		artistsList = (ListView) rootView.findViewById(R.id.list_artists);
		artistsList.setOnItemClickListener(this);
		// Required before loadArtists, which adds to this field rather than making its own list.
		artists = new ArrayList<Category>();
		artists = loadArtists();
		artistAdapter = new ArtistAdapter(getActivity(), artists);		
		artistsList.setAdapter(artistAdapter);
		showAllButton = (ImageView) rootView.findViewById(R.id.btnShowAllArtists);
		showAllButton.setOnClickListener(new ShowAllClickListener());
		// Shown only after a search has filtered the list.
		showAllButton.setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onClick(View v) {
	}

	class CancelClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	}
	
	class ShowAllClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			refreshArtists();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Lets the base class persist the sort or album-art change before the host refresh below.
		super.onOptionsItemSelected(item);
		int id = item.getItemId();
		
		// Each branch casts the host to FirstActivity, so any other host activity throws
		// ClassCastException.
		if (id == R.id.action_album) {
			
			((FirstActivity) getActivity()).refreshFragments();
			return true;
		
		} else if (id == R.id.action_search) {
		
			LayoutInflater li = LayoutInflater.from(getActivity());
			View promptsView = li.inflate(R.layout.prompts, null);
			TextView promptTitle = (TextView) promptsView.findViewById(R.id.textView);
			promptTitle.setText("Search Artists");
			AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
			alert_box.setView(promptsView);
			final EditText input = (EditText) promptsView.findViewById(R.id.userInput);
			alert_box.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Iterates from the end so a removal never skips the next entry. A
					// case-insensitive substring test decides: names Adele, Blur, Muse with query
					// u keep Blur and Muse and drop Adele. Null names stay, and an empty query
					// removes nothing.
					for (int i = artists.size() - 1; i >= 0; i--) {
						if (artists.get(i) != null && artists.get(i).getName() != null && input.getText() != null && !artists.get(i).getName().toLowerCase().contains(String.valueOf(input.getText()).toLowerCase()))
							artists.remove(i);
					}
					artistAdapter.notifyDataSetChanged();
					// Lets the user undo the filter, since removed artists are gone from the list.
					showAllButton.setVisibility(View.VISIBLE);
				}
			}).setNegativeButton("Cancel", new CancelClickListener());
			
			AlertDialog alertDialog = alert_box.create();
			alertDialog.show();
			return true;
		
		} else if (id == R.id.sortTitle) {
		
			((FirstActivity) getActivity()).refreshSongsFragment();
			// The base call at the top already stored the new sort; every sort branch just
			// refreshes the songs fragment and reports the item handled.
			return true;
		
		} else if (id == R.id.sortArtist) {
		
			((FirstActivity) getActivity()).refreshSongsFragment();
			return true;
		
		} else if (id == R.id.sortAlbum) {
		
			((FirstActivity) getActivity()).refreshSongsFragment();
			return true;
		
		} else if (id == R.id.sortYear) {
		
			((FirstActivity) getActivity()).refreshSongsFragment();
			return true;
		
		} else if (id == R.id.sortDateAdded) {
		
			((FirstActivity) getActivity()).refreshSongsFragment();
			return true;
		
		} else if (id == R.id.sortDuration) {
		
			((FirstActivity) getActivity()).refreshSongsFragment();
			return true;
		
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void refreshArtists() {
		showAllButton.setVisibility(View.GONE);
		// Starts from an empty list because loadArtists appends to the field.
		artists = new ArrayList<Category>();
		artists = loadArtists();
		// A new adapter over the reloaded list replaces the one holding filtered data.
		artistAdapter = new ArtistAdapter(getActivity(), artists);
		artistsList.setAdapter(artistAdapter);
		artistAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Intent intent = new Intent(getActivity(), PlayMusicActivity.class);
		// Passes the artist name as the extra PlayMusicActivity receives.
		intent.putExtra("com.norbera.musicdownloader.artist", artists.get(position).getName());
		startActivity(intent);
		
	}
}
