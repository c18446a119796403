/*
 * Robolectric tests of FirstActivity, the music home screen. They cover the toolbar title, the
 * drawer items and where each leads, the five tabs and the tab shown first, the smart playlists
 * made on first launch, back handling with the drawer, the back key inside a tab, and the order of
 * permission requests. launch, tab, idle, started and the assertions come from TabsSupport. A
 * drawer tap is simulated with real touch events.
 */
package com.norbera.musicdownloader.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norbera.musicdownloader.R;
import com.norbera.musicdownloader.SplashExit.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.Playlist;

public class TabsHomeTest extends TabsSupport {
    private static List<String> playlists(FirstActivity activity) {
        List<String> names = new ArrayList<>();
        // Names keep the order in which Playlist.getAll returns them, so two calls can be compared
        // as lists.
        for (Playlist playlist : Playlist.getAll(activity)) {
            names.add(playlist.getName());
        }
        return names;
    }

    /** Taps the drawer row as a finger would (down, up); returns the class of the screen it starts. */
    private static String tapDrawerRow(FirstActivity activity, int position) {
        RecyclerView list = activity.navDrawer.drawerList;
        View row = list.getChildAt(position);
        // The middle of the row in the list's own coordinates, where the list's touch handling
        // resolves the row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the same point 50 ms apart read as a tap, well under the
        // long-press timeout.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // This is null when the row starts no screen, as with Sleep Timer, which opens a dialog
        // instead.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    // The music home: toolbar, drawer items, five tabs over the pager, smart playlists on first launch, back.
    @Test
    public void musicHome() {
        FirstActivity activity = launch();
        assertEquals("My Music", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView drawer = activity.navDrawer.drawerList;
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            items.add(((TextView) drawer.getChildAt(i).findViewById(R.id.nav_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Sensor", "Equalizer", "Sleep Timer", "Settings"), items);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Songs", "Playlists", "Artists", "Albums", "Folders"), titles);
        assertTrue(tab(activity, 3) instanceof AlbumsFragment);
        // The pager opens on tab 3, the Albums tab.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // containsAll is used because other playlists may also exist.
        assertTrue(playlists(activity).containsAll(Arrays.asList("My Favorite", "Recently Played")));

        DrawerLayout drawerLayout = activity.findViewById(R.id.main_layout);
        // The drawer opens without animation, so the first back only has to close it.
        drawerLayout.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // The looper runs the closing slide, and computeScroll applies its last frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawerLayout.computeScroll(); // the frame that ends the closing slide
        idle();
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        // With the drawer closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Rules: each drawer item opens its screen; the smart playlists are made on the first launch only;
    // the back key on a tab returns to the main screen on release only, marking the way back.
    @Test
    public void drawerItemsSecondLaunchAndTabBackKey() {
        FirstActivity activity = launch();
        assertEquals(SensorActivity.class.getName(), tapDrawerRow(activity, 0));
        assertEquals(EqualizerActivity.class.getName(), tapDrawerRow(activity, 1));
        assertEquals(SettingsActivity.class.getName(), tapDrawerRow(activity, 3));
        // Row 2 starts nothing. It shows a dialog offering a 15-minute choice.
        assertNull(tapDrawerRow(activity, 2));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.minutes_15));

        List<String> before = playlists(activity);
        FirstActivity again = launch();
        // A second launch must not add the smart playlists again.
        assertEquals(before, playlists(again));

        // The static flag is reset so the final check proves that this key press set it.
        SortableFragment.exiting = false;
        View page = again.pagerAdapter.getFragment(0).getView();
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The key down alone starts nothing.
        assertNull(shadowOf(again).getNextStartedActivity());
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        started(again, MainActivity.class);
        assertTrue(SortableFragment.exiting);
    }

    // Rule: without read storage, only it is asked at first; once granted, the tabs are set up and
    // the other missing permissions are asked.
    @Test
    public void readStorageAskedFirstThenTheRest() {
        String read = Manifest.permission.READ_EXTERNAL_STORAGE, phone = Manifest.permission.READ_PHONE_STATE;
        ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
        // Both are denied, yet only read storage is requested at first.
        device.denyPermissions(read, phone);
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{read}, asked.requestedPermissions);
        // No pager adapter exists until read storage is granted.
        assertNull(activity.pagerAdapter);
        device.grantPermissions(read);
        // A result of 0 is PERMISSION_GRANTED, which triggers the tab setup and the next request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        idle();
        assertTrue(tab(activity, 0) instanceof HomeFragment);
        assertArrayEquals(new String[]{phone}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
