/*
 * Lists the device's albums from the MediaStore, filters them by a title search, and opens
 * PlayMusicActivity for a tapped album. loadAlbums fills the albums field. The search dialog
 * removes non-matching entries from that list in place, and the show-all button rebuilds it
 * through refreshAlbums. Menu actions first run SortableFragment's handler, which saves sort and
 * album-art preferences, then ask the host FirstActivity to refresh.
 */
package com.norbera.musicdownloader.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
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

import app.model.Track;
import app.ui.AlbumAdapter;

public class AlbumsFragment extends SortableFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private ListView albumsList;
	/**
	 * Filled by loadAlbums and shrunk in place by the search dialog; onItemClick positions index
	 * it as currently filtered.
	 */
	private ArrayList<Track> albums;
	private AlbumAdapter albumAdapter;
	private ImageView showAllButton;
	private SharedPreferences preferences;
	/**
	 * Set in onCreate and re-read in refreshAlbums; loadAlbums checks it for every row, so it must
	 * be current before loading.
	 */
	private boolean showAlbumArt;
	
	/**
	 * Appends one Track per album row to the albums field and returns that same list, so callers
	 * reset the field first or rows are added twice. A null cursor or an empty result leaves the
	 * list unchanged.
	 */
	private ArrayList<Track> loadAlbums() {
		String[] columns = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.NUMBER_OF_SONGS};
		Cursor audioCursor = getActivity().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, columns, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
		Track track;
		if (audioCursor != null) 
		{
			if (audioCursor.moveToFirst()) 
			{
				do {
					track = new Track();
					// The album id serves both as the track id and as the key of the artwork URI.
					long albumId = audioCursor.getLong(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
					
					track.setId(albumId);
					track.setTitle(audioCursor.getString(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)));
					// With album art off the thumbnail is an empty string, never null, so the adapter
					// still gets a value.
					track.setThumbnail(showAlbumArt ? getAlbumArtUri(albumId, getActivity()) : "");
					track.setSongCount(audioCursor.getInt(audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS)));
					albums.add(track);
				} while (audioCursor.moveToNext());
			}
			audioCursor.close();
		}
		return albums;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_albums,
				container, false);
		albumsList = (ListView) rootView.findViewById(R.id.list_albums);
		albumsList.setOnItemClickListener(this);
		// Needed before loadAlbums, which appends to this field instead of creating its own list.
		albums = new ArrayList<Track>();
		albums = loadAlbums();
		albumAdapter = new AlbumAdapter(getActivity(), albums, showAlbumArt);		
		albumsList.setAdapter(albumAdapter);
		showAllButton = (ImageView) rootView.findViewById(R.id.btnShowAllAlbums);
		showAllButton.setOnClickListener(new ShowAllClickListener());
		// Stays hidden until a search has filtered the list.
		showAllButton.setVisibility(View.GONE);
		return rootView;
	}
	
	public String getAlbumArtUri(Long albumId, Context context)
	{
		String uri = "";
		try {
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			uri = ContentUris.withAppendedId(sArtworkUri, albumId).toString();
		} 
		catch (Exception ex) 
		{
			
		}
		return uri;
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
			refreshAlbums();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Runs first so the base class saves the sort or album-art change before the host is asked
		// to refresh.
		super.onOptionsItemSelected(item);
		int id = item.getItemId();

		// The casts below require the host activity to be a FirstActivity; any other host throws
		// ClassCastException.
		if (id == R.id.action_album) {
			
			((FirstActivity) getActivity()).refreshFragments();
			return true;
		
		} else if (id == R.id.action_search) {
		
			LayoutInflater li = LayoutInflater.from(getActivity());
			View promptsView = li.inflate(R.layout.prompts, null);
			TextView promptTitle = (TextView) promptsView.findViewById(R.id.textView);
			promptTitle.setText("Search Albums");
			AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
			alert_box.setView(promptsView);
			final EditText input = (EditText) promptsView.findViewById(R.id.userInput);
			alert_box.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Walks backwards so removing index i never shifts entries not yet checked.
					// Matching is a case-insensitive substring test: with titles Abbey, Blue, Red
					// and query b, only Red is removed. Null titles are kept, and an empty query
					// removes nothing.
					for (int i = albums.size() - 1; i >= 0; i--) {
						if (albums.get(i) != null && albums.get(i).getTitle() != null && input.getText() != null && !albums.get(i).getTitle().toLowerCase().contains(String.valueOf(input.getText()).toLowerCase()))
							albums.remove(i);
					}
					albumAdapter.notifyDataSetChanged();
					// Filtering discarded the removed albums, so this button is the way back to
					// the full list.
					showAllButton.setVisibility(View.VISIBLE);
				}
			}).setNegativeButton("Cancel", new CancelClickListener());
			
			AlertDialog alertDialog = alert_box.create();
			alertDialog.show();
			return true;
		
		} else if (id == R.id.sortTitle) {
		
			((FirstActivity) getActivity()).refreshSongsFragment();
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
	
	@SuppressLint("WrongConstant")
	public void refreshAlbums() {
		// Re-read because the album-art menu item may have toggled it since onCreate.
		showAlbumArt = preferences.getBoolean("com.norbera.musicdownloader.album_art", true);
		showAllButton.setVisibility(View.GONE);
		albums = new ArrayList<Track>();
		albums = loadAlbums();
		// A new adapter is built because the album-art flag is passed at construction.
		albumAdapter = new AlbumAdapter(getActivity(), albums, showAlbumArt);
		albumsList.setAdapter(albumAdapter);
		albumAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate has already set the base prefs from the same file; this runs before
		// onCreateView loads albums, so the flag is ready.
		preferences = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		showAlbumArt = preferences.getBoolean("com.norbera.musicdownloader.album_art", true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		Intent intent = new Intent(getActivity(), PlayMusicActivity.class);
		// The album is passed by title, not by id.
		intent.putExtra("com.norbera.musicdownloader.album_name", albums.get(position).getTitle());
		startActivity(intent);
		
	}
}
