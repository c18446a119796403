/*
 * Shows the device's media-store playlists in a list and lets the user open, search, create,
 * rename and delete them. onCreateView loads the playlists list once and binds it to an adapter.
 * Every later action either edits that same list in place or replaces it with a fresh load, then
 * notifies or resets the adapter. Create, rename and delete write to MediaStore.Audio.Playlists
 * through the content resolver before touching the list, while search only removes entries locally
 * until the show-all button reloads. Rename and delete are refused for three built-in names, with
 * a toast built on a custom view inflated once.
 */
package com.norbera.musicdownloader.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.musicdownloader.R;

import java.util.ArrayList;

import app.model.Playlist;
import app.ui.PlaylistAdapter;

public class PlaylistFragment extends SortableFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Hidden until a search filters the list; pressing it reloads every playlist through
     * refreshPlaylists, which hides it again.
     */
    private ImageView showAllButton;
    /**
     * Custom toast layout, inflated once in onCreateView and reused as the view of each toast
     * raised for a refused rename or delete; toastText is its message field.
     */
    private View toastView;
    private TextView toastText;
    private FloatingActionButton fab;
    /**
     * Backing list of the adapter. Positions from the list view index into it, so any removal,
     * rename or replacement must be followed by notifying or resetting the adapter to keep the
     * rows and indexes in step.
     */
    private ArrayList<Playlist> playlists;
    private ListView playlistView;
    private PlaylistAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        playlistView = rootView.findViewById(R.id.list_playlist);
        playlistView.setOnItemClickListener(this);
        playlists = new ArrayList<>();
        playlists = Playlist.getAll(getActivity());
        adapter = new PlaylistAdapter(getActivity(), playlists);
        playlistView.setAdapter(adapter);
        showAllButton = rootView.findViewById(R.id.btnShowAllPlaylists);
        showAllButton.setOnClickListener(new RefreshClickListener());
        showAllButton.setVisibility(View.GONE);
        toastView = inflater.inflate(R.layout.toast,
                (ViewGroup) rootView.findViewById(R.id.toast_layout_root));
        toastText = toastView.findViewById(R.id.toastText);
        playlistView.setOnItemLongClickListener(new PlaylistLongClickListener());
        fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new CreatePlaylistListener());


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        // The cast requires the host activity to be a FirstActivity; any other host throws
        // ClassCastException here and in the sort branches below.
        if (id == R.id.action_album) {
            ((FirstActivity) getActivity()).refreshFragments();
            return true;
        }
        if (id == R.id.action_search) {
            LayoutInflater li = LayoutInflater.from(getActivity());
            // The layout is inflated without a parent because the dialog supplies the container;
            // the annotation silences the lint warning about that.
            @SuppressLint("InflateParams") View promptsView = li.inflate(R.layout.prompts, null);
            final TextView textView = promptsView.findViewById(R.id.textView);
            textView.setText("Search Playlists");

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    getActivity());

            alertDialogBuilder.setView(promptsView);

            final EditText input = promptsView.findViewById(R.id.userInput);

            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                // Walks from the end so a removal never shifts an index not yet
                                // visited: with names [Rock, Jazz, Pop] and text "o", Pop at 2
                                // stays, Jazz at 1 is removed, Rock at 0 stays. Matching ignores
                                // case, and entries with a null name are kept.
                                public void onClick(DialogInterface dialog, int id) {
                                    // Drop every playlist whose name does not contain the search text
                                    for (int j = playlists.size() - 1; j >= 0; j--) {
                                        if (playlists.get(j) != null && playlists.get(j).getName() != null) {
                                            if (input.getText() != null) {
                                                if (!playlists.get(j).getName().toLowerCase().contains(String.valueOf(input.getText()).toLowerCase())) {
                                                    playlists.remove(j);
                                                }
                                            }
                                        }
                                    }
                                    // Filtering changed the adapter's own list, so notifying is
                                    // enough; the show-all button then offers a reload of the full
                                    // list.
                                    adapter.notifyDataSetChanged();
                                    showAllButton.setVisibility(View.VISIBLE);

                                }
                            })
                    .setNegativeButton("Cancel", new CancelDialogListener());

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
            return true;

        }

        // Each sort option only asks the host to refresh its songs fragment; the order of this
        // fragment's list is not changed here.
        if (id == R.id.sortTitle) {
            ((FirstActivity) getActivity()).refreshSongsFragment();
            return true;
        }

        if (id == R.id.sortArtist) {
            ((FirstActivity) getActivity()).refreshSongsFragment();
            return true;
        }

        if (id == R.id.sortAlbum) {
            ((FirstActivity) getActivity()).refreshSongsFragment();
            return true;
        }

        if (id == R.id.sortYear) {
            ((FirstActivity) getActivity()).refreshSongsFragment();
            return true;
        }

        if (id == R.id.sortDateAdded) {
            ((FirstActivity) getActivity()).refreshSongsFragment();
            return true;
        }

        if (id == R.id.sortDuration) {
            ((FirstActivity) getActivity()).refreshSongsFragment();
            return true;
        }

        // Ids not handled above go to the superclass, and its result decides whether the event
        // counts as consumed.
        return super.onOptionsItemSelected(item);
    }

    class CancelDialogListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
        }
    }


    @Override
    public void onClick(View v) {

    }

    class RefreshClickListener implements View.OnClickListener {
        public void onClick(View v) {
            refreshPlaylists();
        }
    }

    /**
     * Public so callers outside this fragment can force a reload; it needs onCreateView to have
     * run, since it uses the views and list set there. Binding a new adapter drops any search
     * filter.
     */
    public void refreshPlaylists() {
        showAllButton.setVisibility(View.GONE);
        playlists.clear();
        playlists = Playlist.getAll(getActivity());
        adapter = new PlaylistAdapter(getActivity(), playlists);
        playlistView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position comes from the adapter built over playlists, so it indexes the same list; the
        // playlist id and name reach PlayMusicActivity under package-prefixed extra keys.
        Intent intent = new Intent(getActivity(), PlayMusicActivity.class);
        intent.putExtra("com.norbera.musicdownloader.playlist_id", playlists.get(position).getId());
        intent.putExtra("com.norbera.musicdownloader.playlist_name", playlists.get(position).getName());
        startActivity(intent);
    }

    class CreatePlaylistListener implements View.OnClickListener {
        public void onClick(View v) {
            LayoutInflater li = LayoutInflater.from(getActivity());
            @SuppressLint("InflateParams") View promptsView = li.inflate(R.layout.prompts, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    getActivity());

            alertDialogBuilder.setView(promptsView);

            final EditText userInput = promptsView.findViewById(R.id.userInput);

            final TextView textView = promptsView.findViewById(R.id.textView);
            textView.setText("Create Playlist");

            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Columns requested from the new row; the query below uses
                                    // them only to build its cursor.
                                    String[] playlistInfo = {
                                            MediaStore.Audio.Playlists._ID,
                                            MediaStore.Audio.Playlists.NAME,
                                            MediaStore.Audio.Playlists.DATA,
                                    };

                                    String playlistName = String.valueOf(userInput.getText());

                                    ContentResolver resolver = getActivity().getContentResolver();

                                    ContentValues cv = new ContentValues();
                                    cv.put(MediaStore.Audio.Playlists.NAME, playlistName);
                                    // Both dates are written in seconds, as the media store
                                    // keeps them.
                                    cv.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                                    cv.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);

                                    // insert returns the URI of the new row, or null when the
                                    // resolver adds nothing; only a non-null result leads to the
                                    // reload below.
                                    Uri newPlaylist = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv);

                                    if (newPlaylist != null) {
                                        // The cursor from this query is not read, only closed.
                                        Cursor created = resolver.query(newPlaylist,
                                                playlistInfo,
                                                null,
                                                null,
                                                null
                                        );
                                        if (created != null) {
                                            created.close();
                                        }

                                        // Reloads from the store instead of appending, so the list
                                        // matches what the store holds after the insert.
                                        playlists.clear();
                                        playlists = Playlist.getAll(getActivity());
                                        adapter = new PlaylistAdapter(getActivity(), playlists);
                                        playlistView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            })
                    .setNegativeButton("Cancel",
                            new CreateCancelListener());

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }

        class CreateCancelListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        }
    }


    class PlaylistLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            PopupMenu popup = new PopupMenu(parent.getContext(), view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_playlist_options, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @SuppressLint("WrongConstant")
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    int itemId = item.getItemId();
                    if (itemId == R.id.action_rename) {
                        // Smart lists cannot be renamed
                        if (!playlists.get(position).getName().equalsIgnoreCase("Recently Played") &&
                                !playlists.get(position).getName().equalsIgnoreCase("Recently Added") &&
                                !playlists.get(position).getName().equalsIgnoreCase("My Favorite")) {
                            LayoutInflater li = LayoutInflater.from(getActivity());
                            @SuppressLint("InflateParams") View promptsView = li.inflate(R.layout.prompts, null);
                            // userInput and input below refer to the same view: the first is
                            // prefilled with the current name, the second is read when OK is
                            // pressed.
                            final EditText userInput = (EditText) promptsView
                                    .findViewById(R.id.userInput);

                            final EditText input = (EditText) promptsView
                                    .findViewById(R.id.userInput);

                            final TextView textView = promptsView.findViewById(R.id.textView);
                            textView.setText("Rename Playlist");
                            userInput.setText(playlists.get(position).getName());

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    getActivity());

                            alertDialogBuilder.setView(promptsView);


                            alertDialogBuilder
                                    .setCancelable(false)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    {
                                                        ContentValues cv = new ContentValues(1);
                                                        cv.put(MediaStore.Audio.Playlists.NAME, String.valueOf(input.getText()));
                                                        // Selects the row whose _ID equals this playlist's
                                                        // id; the local entry is then renamed to the same
                                                        // text without reloading, so its position in the
                                                        // list stays the same.
                                                        getActivity().getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv, MediaStore.Audio.Playlists._ID + "=" + playlists.get(position).getId(), null);
                                                        playlists.get(position).setName(String.valueOf(input.getText()));
                                                        adapter.notifyDataSetChanged();
                                                    }


                                                }
                                            }).setNegativeButton("Cancel", new RenameCancelListener());

                            AlertDialog alertDialog = alertDialogBuilder.create();

                            alertDialog.show();
                            return true;
                        } else {
                            // Built on the shared toastView, so the text set here replaces
                            // whatever the previous refusal showed.
                            toastText.setText("Smartlist cannot be renamed!");
                            Toast toast = new Toast(getActivity().getApplicationContext());
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(toastView);
                            toast.show();
                        }
                        return true;

                    } else {
                        if (itemId == R.id.action_delete) {
                            // Smart lists cannot be deleted
                            if (!playlists.get(position).getName().equalsIgnoreCase("Recently Played") &&
                                    !playlists.get(position).getName().equalsIgnoreCase("Recently Added") &&
                                    !playlists.get(position).getName().equalsIgnoreCase("My Favorite")) {

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                // Confirmation is required; only the YES button runs
                                // DeleteConfirmListener, and NO just dismisses.
                                alertDialog.setMessage("Are you sure you want to delete " + playlists.get(position).getName() + "?");
                                alertDialog.setPositiveButton("YES", new DeleteConfirmListener());
                                alertDialog.setNegativeButton("NO", new DismissListener());
                                alertDialog.show();
                                return true;
                            } else {
                                toastText.setText("Smartlist cannot be deleted!");
                                Toast toast = new Toast(getActivity().getApplicationContext());
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setView(toastView);
                                toast.show();
                            }
                            return true;
                        }
                    }
                    // Menu items other than rename and delete do nothing but are still reported as
                    // handled.
                    return true;
                }

                class DismissListener implements DialogInterface.OnClickListener {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }

                // Deletes the row whose _ID equals the playlist id, passed as a selection
                // argument, then removes the same index locally. The list is not reloaded, so
                // position must still point at that playlist when YES is pressed.
                class DeleteConfirmListener implements DialogInterface.OnClickListener {
                    public void onClick(DialogInterface dialog, int which) {
                        String[] selectionArgs = {
                                String.valueOf(playlists.get(position).getId())
                        };
                        String selectionClause = MediaStore.Audio.Playlists._ID + "=?";
                        getActivity().getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, selectionClause, selectionArgs);
                        playlists.remove(position);
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();

                    }
                }


                class RenameCancelListener implements DialogInterface.OnClickListener {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }
            });
            popup.show();
            return true;
        }
    }
}
