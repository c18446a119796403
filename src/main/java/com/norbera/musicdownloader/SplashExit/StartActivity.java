/*
 * Runs a start screen that shows a grid of other apps, has rate, share and start buttons, and
 * sends the back key to an exit screen. On creation it asks for storage permissions, runs a
 * one-time task keyed by the "gm" preference, and then loadAppList uses the saved fetch time to
 * choose between showing the cached JSON and fetching it again. fetchAppList fetches on a
 * background thread; its success callback stores the body and the time, then calls loadAppList
 * again, which now finds a fresh time and goes to showAppList. showAppList parses the JSON into
 * AppConfig fields and into four static lists that the grid's click handler reads, and it sets the
 * grid adapter on the UI thread.
 */
package com.norbera.musicdownloader.SplashExit;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.norbera.musicdownloader.R;

import app.ui.AppStoreAdapter;
import api.ApiClient;
import api.AppConfig;
import app.prefs.AppPrefs;
import app.prefs.GmAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, like preferences below, so it is shared by every instance; checkGmFlag sets both
     * from the preference file named after the package.
     */
    static SharedPreferences.Editor editor;
    /**
     * These four lists run in parallel, one entry per app in the JSON "data" array, all at the
     * same index. They are static, so they keep the last parsed list after the activity is gone,
     * and showAppList clears them before each refill.
     */
    public static ArrayList<String> iconUrls = new ArrayList<>();
    public static ArrayList<String> appNames = new ArrayList<>();
    public static ArrayList<String> appLinks = new ArrayList<>();
    public static ArrayList<String> bannerUrls = new ArrayList<>();
    /**
     * Set by the first back press while offline with no cached exit data; a second press before
     * the posted reset runs, within 2000 ms, really goes back.
     */
    boolean exitPending = false;
    static SharedPreferences preferences;
    GridView moreAppsGrid;
    private ImageView startButton;
    ImageView rateButton;
    Uri appUri;
    ImageView shareButton;
    int launchState = 0;
    int loadState = 0;
    private AppPrefs appPrefs;
    /**
     * Age of the cached list, computed in loadAppList; the hour count is truncated, so 5 h 59 min
     * counts as 5.
     */
    private long elapsedMillis = 0;
    private int elapsedHours = 0;
    private boolean fetchRequested = false;
    public boolean moreAppsLoaded = true;
    String gmValue;

    /**
     * Adds the permission to the list only on API 23 or later when it is not granted. Returns
     * false only when it was added and the system says no rationale should be shown; otherwise it
     * returns true.
     */
    @SuppressLint({"WrongConstant"})
    private boolean addIfPermissionMissing(List<String> unCheckedPermissions, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            unCheckedPermissions.add(permission);
            if (!shouldShowRequestPermissionRationale(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects whichever of the two storage permissions are still missing and asks for them in one
     * request with code 124. Nothing is requested below API 23 or when both are already granted.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            addIfPermissionMissing(permissions, "android.permission.READ_EXTERNAL_STORAGE");
            addIfPermissionMissing(permissions, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), 124);
            }
        }
    }

    /**
     * Moves the "gm" preference through three values. While launchState is 0, an empty value
     * becomes "0". While online, "0" starts GmAsyncTask with the app name and then becomes "1", so
     * the task starts once per install. Offline, the value stays "0" and the task is tried again
     * the next time the screen is created.
     */
    private void checkGmFlag() {
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        this.gmValue = preferences.getString("gm", "");
        if (this.launchState == 0 && this.gmValue.equals("")) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("gm", "0");
            // commit writes synchronously, so the re-read just below already returns "0".
            edit.commit();
            this.gmValue = preferences.getString("gm", "");
        }
        if (isOnline()) {
            // If starting the task throws, the exception is swallowed before the editor lines run,
            // so the value stays "0" and the task is tried again later.
            try {
                if (this.gmValue.equals("0")) {
                    new GmAsyncTask(getApplicationContext()).execute(new String[]{getString(R.string.app_name)});
                    editor = preferences.edit();
                    editor.putString("gm", "1");
                    editor.commit();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * All three buttons share this activity's onClick, which tells them apart by view id.
     */
    private void initViews() {
        this.moreAppsGrid = (GridView) findViewById(R.id.grid_More_Apps);
        this.rateButton = (ImageView) findViewById(R.id.m_rate);
        this.rateButton.setOnClickListener(this);
        this.shareButton = (ImageView) findViewById(R.id.m_share);
        this.shareButton.setOnClickListener(this);
        this.startButton = (ImageView) findViewById(R.id.t_start);
        this.startButton.setOnClickListener(this);
    }

    /**
     * Inserts the banner drawable into the media store so that it has a content URI, then shares
     * it with AppConfig.shareText through a chooser. When insertImage returns null, only the text
     * is shared.
     */
    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, AppConfig.shareText);
        String image = MediaStore.Images.Media.insertImage(getContentResolver(), BitmapFactory.decodeResource(getResources(), R.drawable.banner), null, null);
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(image));
        }
        startActivity(Intent.createChooser(intent, "Share Image using"));
    }

    /**
     * Sends the request on a new thread to "main_2/" followed by AppConfig.mainPath.
     */
    private void fetchAppList() {
        // Asked once per screen: an empty list from the server is not asked for again and again.
        this.fetchRequested = true;
        new Thread(new Runnable() {

            class FetchCallback implements ApiClient.ResponseCallback {
                @Override
                public void onSuccess(int statusCode, String responseBody) {
                    System.out.println("Response-" + responseBody);
                    System.out.println("Code-" + statusCode);
                    // The body must be stored before saveFetchTime and loadAppList run: with the
                    // fresh time, loadAppList shows whatever is cached, so this order makes it
                    // show the new list instead of fetching again.
                    StartActivity.this.appPrefs.putString("splash1_json", responseBody);
                    StartActivity.this.saveFetchTime();
                    StartActivity.this.loadAppList();
                }

                /**
                 * On error nothing changes; the old cache and the old fetch time stay as they
                 * were.
                 */
                @Override
                public void onError(int statusCode, String responseBody) {
                }
            }

            @Override
            public void run() {
                ApiClient.sendRequest("", new StringBuilder("main_2/").append(AppConfig.mainPath).toString(), false, new FetchCallback());
            }
        }).start();
    }

    private void loadAppList() {
        // The current time is formatted and then parsed back with the same pattern, so both dates
        // are cut to whole seconds before the subtraction. Example: saved at 08:00:00 and now
        // 13:59:59 on the same day gives 21599000 ms, which is 5 hours, so the cache is shown; at
        // 14:00:00 it is 6 hours and a fetch starts.
        String currentTime = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
        String lastFetchTime = this.appPrefs.getString("time_of_get_app_splash");
        try {
            Date now = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(currentTime);
            Date lastFetch = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(lastFetchTime);
            this.elapsedMillis = now.getTime() - lastFetch.getTime();
            this.elapsedHours = (int) (this.elapsedMillis / 3600000);
        } catch (Exception e) {
            e.printStackTrace();
            this.elapsedHours = 0;
        }
        // The cached list is used when it is less than six hours old or when offline
        if (this.elapsedHours >= 0 && this.elapsedHours < 6 || !isOnline()) {
            // A negative age, from a clock set back, falls outside the range, so an online device
            // fetches again.
            showAppList();
        } else {
            fetchAppList();
        }
    }

    /**
     * Reads the cached JSON. With nothing cached it fetches instead, and the fetch later comes
     * back here through loadAppList. Each top-level link or image name that is not empty overrides
     * the matching AppConfig field, and image names get the images base address in front.
     */
    private void showAppList() {
        String cachedJson = this.appPrefs.getString("splash1_json");
        if (TextUtils.isEmpty(cachedJson)) {
            fetchAppList();
        } else {
            try {
                JSONObject json = new JSONObject(cachedJson);
                if (!(json.optString("ac_link") == null || TextUtils.isEmpty(json.optString("ac_link")))) {
                    AppConfig.acLink = json.optString("ac_link");
                }
                if (!(json.optString("privacy_link") == null || TextUtils.isEmpty(json.optString("privacy_link")))) {
                    AppConfig.privacyLink = json.optString("privacy_link");
                }
                if (!(json.optString("banner_ad") == null || TextUtils.isEmpty(json.optString("banner_ad")))) {
                    AppConfig.bannerImageUrl = new StringBuilder("http://moreapps.example/images/").append(json.optString("banner_ad")).toString();
                }
                if (!(json.optString("banner_link") == null || TextUtils.isEmpty(json.optString("banner_link")))) {
                    AppConfig.bannerLink = json.optString("banner_link");
                }
                if (!(json.optString("fullscr_ad") == null || TextUtils.isEmpty(json.optString("fullscr_ad")))) {
                    AppConfig.fullscreenImageUrl = new StringBuilder("http://moreapps.example/images/").append(json.optString("fullscr_ad")).toString();
                }
                if (!(json.optString("fullscr_link") == null || TextUtils.isEmpty(json.optString("fullscr_link")))) {
                    AppConfig.fullscreenLink = json.optString("fullscr_link");
                }
                // getJSONArray throws when "data" is missing, and the catch below only logs it. A
                // missing key in any entry also stops the loop, leaving the lists partly filled
                // and no new adapter set.
                JSONArray appsArray = json.getJSONArray("data");
                if (appsArray.length() == 0) {
                    if (!this.fetchRequested) {
                        fetchAppList();
                    }
                } else {
                    this.moreAppsLoaded = true;
                    // Clearing all four lists before the loop keeps them the same length and in
                    // step by index.
                    iconUrls.clear();
                    appNames.clear();
                    appLinks.clear();
                    bannerUrls.clear();
                    for (int i = 0; i < appsArray.length(); i++) {
                        JSONObject appObject = appsArray.getJSONObject(i);
                        String appName = appObject.getString("application_name");
                        String appLink = appObject.getString("application_link");
                        String iconName = appObject.getString("icon");
                        String bannerName = appObject.getString("banner");
                        System.out.println("photo_name -" + appName);
                        System.out.println("photo_link -" + appLink);
                        System.out.println("photo_icon -" + iconName);
                        iconUrls.add(new StringBuilder("http://moreapps.example/images/").append(iconName).toString());
                        appNames.add(appName);
                        appLinks.add(appLink);
                        bannerUrls.add(new StringBuilder("http://moreapps.example/images/").append(bannerName).toString());
                    }
                    // The adapter is built here but attached on the UI thread, because this method
                    // can run on the fetch thread through the success callback.
                    final AppStoreAdapter appStoreAdapter = new AppStoreAdapter(this, appLinks, iconUrls, appNames);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StartActivity.this.moreAppsGrid.setAdapter(appStoreAdapter);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The listener is set on every call, including when nothing was parsed.
        this.moreAppsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Wrap the position into the range of the link list
                if (i / StartActivity.appLinks.size() >= 1) {
                    // Subtracting size times the quotient leaves i modulo size; for example, with
                    // 4 links, position 9 gives 9 / 4 = 2, so i becomes 9 - 8 = 1.
                    i -= StartActivity.appLinks.size() * (i / StartActivity.appLinks.size());
                    StartActivity.this.appUri = Uri.parse(StartActivity.appLinks.get(i));
                }
                // Positions below the list size are used as they are.
                StartActivity.this.appUri = Uri.parse(StartActivity.appLinks.get(i));
                Intent intent = new Intent(Intent.ACTION_VIEW, StartActivity.this.appUri);
                try {
                    StartActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(StartActivity.this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Starts MainActivity without finishing this screen, so going back from there returns here.
     */
    private void startMain() {
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Saves the current time in the same dd-MM-yyyy HH:mm:ss pattern that loadAppList parses; the
     * two patterns must stay the same.
     */
    void saveFetchTime() {
        this.appPrefs.putString("time_of_get_app_splash", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
    }

    /**
     * True while the active network is connected or connecting; with no active network it returns
     * false.
     */
    public boolean isOnline() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Opens this package's store page through a market: URI; when no app can handle it, a toast is
     * shown instead.
     */
    public void openRatePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Goes to BackActivity and finishes this screen, unless there is no cached "exit_json" and the
     * device is offline. In that case the user must press back twice within 2000 ms before the
     * normal back runs.
     */
    @Override
    public void onBackPressed() {
        if (TextUtils.isEmpty(this.appPrefs.getString("exit_json")) && !isOnline()) {
            if (this.exitPending) {
                super.onBackPressed();
                return;
            }
            this.exitPending = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            // Clears the flag after 2 seconds, so a later single press starts the cycle again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    StartActivity.this.exitPending = false;
                }
            }, 2000);
        } else {
            startActivity(new Intent(this, BackActivity.class));
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Rate needs a connection; share and start work offline.
        switch (view.getId()) {
            case R.id.m_rate:
                if (isOnline()) {
                    openRatePage();
                    return;
                } else {
                    Toast.makeText(this, "Chek Your Internet Connection", Toast.LENGTH_SHORT).show();
                    return;
                }
            case R.id.m_share:
                shareApp();
                return;
            case R.id.t_start:
                startMain();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // checkGmFlag may run before appPrefs is set because it uses its own preferences;
        // initViews must run before loadAppList, because showAppList uses the grid.
        requestStoragePermissions();
        checkGmFlag();
        // appPrefs must be set before loadAppList, which reads the saved fetch time and the cache
        // through it.
        this.appPrefs = AppPrefs.getInstance(this);
        initViews();
        loadAppList();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
