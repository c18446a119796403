/*
 * Supplies the fragments of the main screen's pager and remembers which fragment currently
 * occupies each position. FragmentPagerAdapter calls getItem only when the fragment manager holds
 * no fragment for a position, so getItem only creates fresh instances. instantiateItem and
 * destroyItem keep liveFragments in step with what the pager shows, and getFragment lets callers
 * reach the live fragment of a tab.
 */
package app.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.norbera.musicdownloader.activities.AlbumsFragment;
import com.norbera.musicdownloader.activities.ArtistsFragment;
import com.norbera.musicdownloader.activities.FolderFragment;
import com.norbera.musicdownloader.activities.HomeFragment;
import com.norbera.musicdownloader.activities.PlaylistFragment;

/**
 * The five music tabs: songs, playlists, artists, albums and folders.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private int tabCount;
    private SparseArray<Fragment> liveFragments = new SparseArray<>();

    public MainPagerAdapter(FragmentManager fragmentManager, int tabCount) {
        super(fragmentManager);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 4 map to songs, playlists, artists, albums and folders; any other
        // position returns null, so only positions below five yield a fragment.
        switch (position) {
            case 0:
                return new HomeFragment();
            case 1:
                return new PlaylistFragment();
            case 2:
                return new ArtistsFragment();
            case 3:
                return new AlbumsFragment();
            case 4:
                return new FolderFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Also called for fragments the manager restored, so the live one is recorded either way.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        liveFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the entry before the superclass detaches the fragment keeps getFragment from
        // returning a page the pager has let go.
        liveFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The fragment currently shown at the position, or null when the pager has none there.
     */
    public Fragment getFragment(int position) {
        return liveFragments.get(position);
    }
}
