package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings of the start and main screens, kept in SharedPreferences.
 */
public class AppPrefs {

    private final SharedPreferences preferences;

    private AppPrefs(Context context) {
        preferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static AppPrefs getInstance(Context context) {
        // Returns a new wrapper on each call; they all share one preferences file, so they see the
        // same values.
        return new AppPrefs(context);
    }

    /** Returns the value for key, or "" when it is not set. */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background; a getString right after already returns the new
        // value.
        preferences.edit().putString(key, value).apply();
    }
}
