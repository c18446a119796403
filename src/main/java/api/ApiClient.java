/*
 * Performs one blocking HTTP exchange with the more-apps server and hands the outcome to a
 * callback on the calling thread. sendRequest builds the address from AppConfig.baseUrl plus the
 * path and may write a UTF-8 body. It then sorts the answer by status: codes below 400 go to
 * onSuccess with the response body, and others go to onError with the error body. An IOException
 * anywhere goes to onError with code 0 and the exception's message, and readAll turns either
 * stream into text.
 */
package api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one blocking request to the more-apps server; callers run it off the main thread.
 */
public class ApiClient {

    /** Receives the status code and body of the answer. */
    public interface ResponseCallback {
        void onSuccess(int code, String body);

        void onError(int code, String body);
    }

    /** GETs AppConfig.baseUrl + path, or POSTs body there when post is true. */
    public static void sendRequest(String body, String path, boolean post, ResponseCallback callback) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.baseUrl + path).openConnection();
            // Without this branch the connection keeps HttpURLConnection's default method, GET,
            // and sends no body.
            if (post) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code < HttpURLConnection.HTTP_BAD_REQUEST) {
                callback.onSuccess(code, readAll(connection.getInputStream()));
            } else {
                // The error stream may be absent, and readAll turns a null stream into an empty
                // string, so onError still gets a non-null body.
                callback.onError(code, readAll(connection.getErrorStream()));
            }
            connection.disconnect();
        } catch (IOException e) {
            callback.onError(0, e.getMessage());
        }
    }

    private static String readAll(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            reader.close();
        }
        return text.toString();
    }
}
