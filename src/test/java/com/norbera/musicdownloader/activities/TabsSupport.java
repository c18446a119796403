package com.norbera.musicdownloader.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.norbera.musicdownloader.R;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;

/** Base of the Tabs*Test classes: the host set-up, and the steps that drive the music home's lists and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class TabsSupport extends Assert {
    @Before
    public void setUpHost() throws Exception {
        // Each test starts from a fresh host and tears it down afterwards, so songs and
        // preferences do not leak between tests.
        AppHost.setUp();
    }

    @After
    public void tearDownHost() {
        AppHost.tearDown();
    }

    static void idle() {
        // Runs the tasks posted to the main looper, so list reloads and dialog results land before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // The same preference file the app reads, so values committed here take effect at the next
        // launch.
        return app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    static FirstActivity launch() {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Selects the tab as the user would and returns the pager's fragment there. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(FirstActivity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index).select();
        // Idling lets the pager create the fragment before it is fetched.
        idle();
        return (T) activity.pagerAdapter.getFragment(index);
    }

    static void menu(FirstActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** The intent of the next activity the screen started, checked to be of that class. */
    static Intent started(FirstActivity activity, Class<?> screen) {
        // Each call takes one started Intent off the queue; a second call returns the next.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String promptTitle() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView)).getText().toString();
    }

    /** Types the text into the latest prompt dialog and presses OK. */
    static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.userInput)).setText(text);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The text of one view of every row the list shows. */
    static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds every row afresh, so rows off screen are read as well.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Long-presses the row and picks the item of the popup menu that opens. */
    static void longPress(ListView list, int position, int itemId) {
        // The listener is called directly, with the position also used as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /** The text of the latest toast, plain or built on the app's toast layout. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Toasts built on the app's layout carry a toastText view; plain ones fall back to the
        // shadow's text.
        TextView custom = toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.toastText);
        return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
    }
}
