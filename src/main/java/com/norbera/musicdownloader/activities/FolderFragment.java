/*
 * Lists on-device audio, found through the MediaStore, as a folder browser that starts at a saved
 * default folder and opens PlayMusicActivity for a folder or a chosen song. currentFolder and the
 * items list are shared by every handler. loadMediaItems appends matching rows into items and
 * returns that same list, so every reload clears it first and then builds a new FolderAdapter over
 * it. onCreate must run before onCreateView, because it sets prefs and the starting folder that
 * the first load uses. The search dialog filters items in place, and the show-all button reloads
 * the full list.
 */
package com.norbera.musicdownloader.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.Toast;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.helper.MusicUtils;
import app.model.Album;
import app.ui.FolderAdapter;

import java.io.File;
import java.util.ArrayList;

public class FolderFragment extends SortableFragment implements View.OnClickListener
        , AdapterView.OnItemClickListener {

    /**
     * Absolute path of the folder being shown. It grows by one name per folder click and shrinks
     * through File.getParent on back.
     */
    private String currentFolder;
    private ListView folderList;
    /**
     * Writes back the subfolder toggle and the default folder, using commit so the value is stored
     * before the handler returns.
     */
    private SharedPreferences.Editor prefsEditor;
    private boolean includeSubfolders;
    private FloatingActionButton fab;
    /**
     * The list the adapter displays. loadMediaItems appends to this field, and the search dialog
     * removes from it in place.
     */
    private ArrayList<Album> items;
    private ImageView showAllButton;
    private FolderAdapter folderAdapter;
    private boolean showAlbumArt;
    /**
     * Tracks at or below this length in milliseconds are left out of the listing. The comparison
     * is strict, so a track of exactly 15000 is skipped under the default.
     */
    private long minDuration;
    /**
     * storageRoot is the lowest folder the navigation buttons allow. defaultFolder is read once in
     * onCreate, so a newly saved default applies only when the fragment is created again.
     */
    private String storageRoot, defaultFolder;
    private ImageView btnBack, btnDefaultFolder;

    public FolderFragment() {
    }

    /**
     * Keeps only the first segment of the external storage path. For example,
     * "/storage/emulated/0" splits into ["", "storage", "emulated", "0"], which gives "/storage".
     * A path with fewer than two parts is returned whole.
     */
    public String getStorageRoot() {
        String storage_path = Environment.getExternalStorageDirectory().toString();
        String[] parts = storage_path.split("/");
        if (parts.length >= 2) {
            return "/" + parts[1];
        } else return storage_path;
    }

    public void reloadList() {
        // The clear must come first, because loadMediaItems adds to this same list. Without it,
        // every entry would appear twice.
        items.clear();
        items = loadMediaItems(currentFolder);
        folderAdapter = new FolderAdapter(getActivity(), showAlbumArt, items);
        folderList.setAdapter(folderAdapter);
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Sets up preferences and the starting folder. The saved default falls back to storageRoot
     * when none has been stored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // storageRoot must be known before it serves as the fallback for defaultFolder below.
        storageRoot = getStorageRoot();
        prefs = getActivity().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        defaultFolder = prefs.getString("com.norbera.musicdownloader.default_folder", storageRoot);
        includeSubfolders = prefs.getBoolean("com.norbera.musicdownloader.include_subfolder", false);
        currentFolder = defaultFolder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_folders, container, false);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        // Get a reference to the ListView and listen for item clicks.
        folderList = (ListView) rootView.findViewById(R.id.list_folders);
        folderList.setOnItemClickListener(this);

        // Both settings are read before the first load, because loadMediaItems filters by
        // minDuration and showAlbumArt decides whether thumbnails are looked up.
        minDuration = prefs.getLong("com.norbera.musicdownloader.duration_filter", 15000);
        showAlbumArt = prefs.getBoolean("com.norbera.musicdownloader.album_art", true);
        // A list has to exist before loading, since loadMediaItems appends into the field rather
        // than building its own list.
        items = new ArrayList<>();
        items = loadMediaItems(currentFolder);

        folderAdapter = new FolderAdapter(getActivity(), showAlbumArt, items);
        // Set the adapter for the list view
        folderList.setAdapter(folderAdapter);

        showAllButton = (ImageView) rootView.findViewById(R.id.btnShowAllFolders);
        showAllButton.setOnClickListener(new ShowAllClickListener());
        // The show-all button only appears after a search has narrowed the list.
        showAllButton.setVisibility(View.GONE);
        btnBack = (ImageView) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new BackClickListener());
        btnDefaultFolder = (ImageView) rootView.findViewById(R.id.btnDefaultFolder);
        btnDefaultFolder.setOnClickListener(new DefaultFolderClickListener());
        // This must run after btnBack and btnDefaultFolder are assigned, because it sets their
        // visibility.
        updateNavButtons();

        fab.setOnClickListener(new PlayClickListener());
        return rootView;
    }

    /**
     * Shows the include-subfolder toggle. The menu must already contain that item, since
     * findItem's result is used without a check.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        MenuItem includeSubfolderMenuItem = menu.findItem(R.id.action_include_subfolder);
        includeSubfolderMenuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_album: {
                ((FirstActivity) getActivity()).refreshFragments();
                return true;
            }
            // Shows a dialog whose OK handler narrows the current items to names containing the
            // typed text, ignoring case.
            case R.id.action_search: {
                LayoutInflater li = LayoutInflater.from(getActivity());
                View promptsView = li.inflate(R.layout.prompts, null);
                final TextView textView = (TextView) promptsView.findViewById(R.id.textView);
                textView.setText("Search Folders");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        getActivity());
                alertDialogBuilder.setView(promptsView);

                final EditText searchInput = (EditText) promptsView
                        .findViewById(R.id.userInput);

                // Because the dialog cannot be cancelled, only OK or Cancel closes it.
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Walking from the end keeps the indices of unvisited
                                        // entries valid while entries are removed. An empty query
                                        // keeps everything, because every name contains "".
                                        for (int i = items.size() - 1; i >= 0; i--) {
                                            if (items.get(i) != null && items.get(i).getName() != null) {
                                                //if search text is not contained in the folder name
                                                if (searchInput.getText() != null && !items.get(i).getName().toLowerCase().contains((String.valueOf(searchInput.getText()).toLowerCase()))) {
                                                    //remove folder
                                                    items.remove(i);
                                                }
                                            }
                                        }
                                        folderAdapter.notifyDataSetChanged();
                                        // A filtered list hides the navigation buttons until
                                        // show-all reloads the folder.
                                        showAllButton.setVisibility(View.VISIBLE);
                                        btnBack.setVisibility(View.GONE);
                                        btnDefaultFolder.setVisibility(View.GONE);
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new CancelClickListener());

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                return true;
            }
            // Every sort option refreshes the songs fragment. This fragment's list is not
            // reordered here.
            case R.id.sortTitle: {
                ((FirstActivity) getActivity()).refreshSongsFragment();
                return true;
            }
            case R.id.sortArtist: {
                ((FirstActivity) getActivity()).refreshSongsFragment();
                return true;
            }
            case R.id.sortAlbum: {
                ((FirstActivity) getActivity()).refreshSongsFragment();
                return true;
            }
            case R.id.sortYear: {
                ((FirstActivity) getActivity()).refreshSongsFragment();
                return true;
            }
            case R.id.sortDateAdded: {
                ((FirstActivity) getActivity()).refreshSongsFragment();
                return true;
            }
            case R.id.sortDuration: {
                ((FirstActivity) getActivity()).refreshSongsFragment();
                return true;
            }
            // Flips and saves the subfolder setting. It does not reload this list; the value only
            // travels with the intents that start PlayMusicActivity.
            case R.id.action_include_subfolder:
                includeSubfolders = !includeSubfolders;
                prefsEditor.putBoolean("com.norbera.musicdownloader.include_subfolder", includeSubfolders);
                prefsEditor.commit();
                String include;
                if (includeSubfolders) {
                    include = "Include Subfolder ON: all music will be loaded in this folder, including subfolders";
                } else {
                    include = "Include Subfolder OFF: music from subfolders will NOT be loaded in this folder";
                }
                Toast.makeText(getActivity(), include, Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Clicks go to the inner listener classes, so this required interface method does nothing.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Loads the folder items found under the given path into the item list.
     *
     * @return the item list
     */
    public ArrayList<Album> loadMediaItems(String folderPath) {
        // Results go into the items field, and that same list is returned. Callers clear it first
        // to avoid duplicates.
        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = null;

        // No selection is passed, so every external audio row is read. Filtering by folder happens
        // on the DATA path below, which must start with the folder's path and a separator.
        Cursor cursor = musicResolver.query(musicUri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(cursor.getColumnIndex
                            (MediaStore.Audio.Media.TITLE));
                    String[] titleParts = title.split("\\.");
                    String data = cursor.getString(cursor.getColumnIndex
                            (MediaStore.Audio.Media.DATA));
                    Long duration = cursor.getLong(cursor.getColumnIndex
                            (MediaStore.Audio.Media.DURATION));
                    String timeString = MusicUtils.formatDuration(duration);
                    // The part of the title before the first dot. It only decides, together with
                    // the duration, whether the file's own metadata is read.
                    String titleStart = (titleParts.length > 0) ? titleParts[0] : "";
                    // When the formatted duration is "00:00" or the title start is empty, the
                    // duration is read from the file itself. If that fails, the MediaStore value
                    // is kept.
                    if ((timeString.equals("00:00") || (titleStart == null || titleStart.isEmpty()))) {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        String time;
                        try {
                            metaRetriever.setDataSource(data);
                            time = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            duration = Long.parseLong(time);
                        } catch (Exception e) {
                        }
                        // The retriever is released whether or not reading succeeded, and any
                        // error from release is ignored.
                        try { metaRetriever.release(); } catch (Exception e) {}
                    }

                    if (duration > minDuration) {
                        if (data != null) {
                            if (!data.isEmpty()) {
                                // The trailing separator keeps sibling names out. With folderPath
                                // "/storage/Music", "/storage/Music2/x.mp3" does not match, but
                                // "/storage/Music/x.mp3" does.
                                if (data.startsWith(folderPath + "/")) {
                                    // Worked example: with folderPath "/storage" and data
                                    // "/storage/Music/a.mp3", this gives ["", "Music", "a.mp3"].
                                    // Length 3 means a folder entry "Music". "/storage/a.mp3"
                                    // gives ["", "a.mp3"], which is length 2, so the entry is a
                                    // song and its name is the file name.
                                    String[] relativeParts = data.substring(folderPath.length()).split("/");
                                    if (relativeParts.length >= 2) {
                                        String entryName = relativeParts[1];
                                        Album item = new Album();
                                        item.setName(entryName);
                                        item.setPath(data);
                                        String albumId = cursor.getString(cursor.getColumnIndex(
                                                MediaStore.Audio.Media.ALBUM_ID));
                                        if (showAlbumArt) {

                                            // A null or non-numeric album id makes parseLong throw
                                            // NumberFormatException, and the item then gets an
                                            // empty thumbnail.
                                            try {
                                                item.setThumbnail(MusicUtils
                                                        .getAlbumArtUri(Long.parseLong(albumId), getActivity()));
                                            } catch (NumberFormatException e) {
                                                item.setThumbnail("");
                                            }

                                        } else item.setThumbnail("");

                                        // The folder flag marks an entry as a subfolder, and
                                        // onItemClick relies on it. Songs are appended in cursor
                                        // order. Folders go to the front, and only one entry is
                                        // added per folder name.
                                        if (relativeParts.length == 2) {
                                            item.setFolder(false);
                                            items.add(item);
                                        } else {
                                            item.setFolder(true);
                                            // Each folder row is checked against the whole list,
                                            // so a folder that holds many tracks appears once.
                                            // Inserting at index 0 puts the folders before the
                                            // songs, in reverse order of first discovery.
                                            if (!containsItemNamed(items, entryName))
                                                items.add(0, item);
                                        }
                                    }
                                }
                            }
                        }
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return items;
    }

    /**
     * A linear scan by exact, case-sensitive name. Songs' file names are checked as well as folder
     * names.
     */
    private boolean containsItemNamed(ArrayList<Album> list, String name) {

        for (Album item : list) {
            if (item.getName().equals(name)) return true;
        }
        return false;
    }

    /**
     * At the storage root there is nowhere to go up to, so back and set-default are hidden. The
     * comparison ignores case, so "/Storage" would also count as the root.
     */
    private void updateNavButtons() {
        int vis = View.VISIBLE;
        if (currentFolder.equalsIgnoreCase(storageRoot)) vis = View.GONE;
        btnBack.setVisibility(vis);
        btnDefaultFolder.setVisibility(vis);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes items directly. The adapter is built over this same list and is
        // notified after each in-place filter, so the two stay aligned.
        if (items.get(position).isFolder()) {
            // Descends one level. For example, "/storage" plus a click on "Music" gives
            // "/storage/Music", which is then reloaded.
            currentFolder = currentFolder + "/" + items.get(position).getName();
            showAllButton.setVisibility(View.GONE);
            items.clear();
            items = loadMediaItems(currentFolder);
            folderAdapter = new FolderAdapter(getActivity(), showAlbumArt, items);
            folderList.setAdapter(folderAdapter);
            folderAdapter.notifyDataSetChanged();
            updateNavButtons();
        } else {
            // A song click passes the folder, the chosen song's path and the subfolder setting, so
            // the player can start from that song.
            Intent intent = new Intent(getActivity(), PlayMusicActivity.class);
            intent.putExtra("com.norbera.musicdownloader.folder_path", currentFolder);
            intent.putExtra("com.norbera.musicdownloader.selected_song_path", items.get(position).getPath());
            intent.putExtra("com.norbera.musicdownloader.include_subfolder", includeSubfolders);
            startActivity(intent);
        }
    }

    /**
     * Moves up one level; for example, "/storage/Music" becomes "/storage". The button is hidden
     * at the root, so this is not reached there through the UI.
     */
    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            currentFolder = new File(currentFolder).getParent();
            reloadList();
            updateNavButtons();
        }
    }

    /**
     * Undoes a search by reloading the whole current folder, then restores the navigation buttons
     * by the root rule.
     */
    class ShowAllClickListener implements View.OnClickListener {

        @SuppressLint("WrongConstant")
        @Override
        public void onClick(View v) {
            reloadList();
            showAllButton.setVisibility(View.GONE);
            updateNavButtons();
        }
    }

    /**
     * Stores the folder being shown as the default. The toast appears before the write.
     */
    class DefaultFolderClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Toast.makeText(getActivity(), "Default folder set", Toast.LENGTH_LONG).show();
            prefsEditor.putString("com.norbera.musicdownloader.default_folder", currentFolder);
            prefsEditor.commit();
        }
    }

    /**
     * Closes the search dialog without filtering.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    }

    /**
     * Starts the player for the whole current folder without a selected song, unlike a song click.
     */
    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), PlayMusicActivity.class);
            intent.putExtra("com.norbera.musicdownloader.folder_path", currentFolder);
            intent.putExtra("com.norbera.musicdownloader.include_subfolder", includeSubfolders);
            startActivity(intent);
        }
    }
}
