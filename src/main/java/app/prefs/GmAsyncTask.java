package app.prefs;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import api.ApiClient;
import api.AppConfig;

/**
 * Reports the install of the app whose name it is given to the more-apps server.
 */
public class GmAsyncTask extends AsyncTask<String, Void, Void> {

    /** The report needs nothing from the context StartActivity passes. */
    public GmAsyncTask(Context context) {
    }

    @Override
    protected Void doInBackground(String... appNames) {
        // Only the first argument is sent, encoded as the form field app_name. Executing with no
        // argument throws.
        ApiClient.sendRequest("app_name=" + Uri.encode(appNames[0]), "gm/" + AppConfig.mainPath, true,
                new ApiClient.ResponseCallback() {
                    // Both outcomes are ignored, so a failed report is not retried.
                    @Override
                    public void onSuccess(int code, String body) {
                    }

                    @Override
                    public void onError(int code, String body) {
                    }
                });
        return null;
    }
}
