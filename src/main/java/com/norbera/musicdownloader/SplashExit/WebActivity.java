/*
 * Shows AppConfig.privacyLink in a WebView with JavaScript enabled. http and https links load
 * inside the view, while any other scheme is handed to the system as a view intent; load errors
 * appear as a toast with their description.
 */
package com.norbera.musicdownloader.SplashExit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.norbera.musicdownloader.R;

import api.AppConfig;

public class WebActivity extends AppCompatActivity {
    private WebView wvPrivacyPolicy;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        this.wvPrivacyPolicy = (WebView) findViewById(R.id.wvPrivacyPolicy);
        WebSettings webSettings = this.wvPrivacyPolicy.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        this.wvPrivacyPolicy.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https links itself; returning
                // true below means the intent has handled the link.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                WebActivity.this.startActivity(intent);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(WebActivity.this, description, Toast.LENGTH_SHORT).show();
            }
        });
        // The link is read when the screen is created, so it is whatever AppConfig holds at that
        // moment, such as a value StartActivity took from its cached JSON.
        this.wvPrivacyPolicy.loadUrl(AppConfig.privacyLink);
    }
}
