/*
 * Shows an exit confirmation with two buttons wired to one click handler. Yes calls
 * finishAffinity, which finishes this activity and the ones below it in the task that share its
 * affinity. No starts StartActivity and finishes this screen so it does not stay on the back
 * stack.
 */
package com.norbera.musicdownloader.SplashExit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.norbera.musicdownloader.R;

/**
 * Exit screen reached by back from StartActivity and MainActivity: yes leaves the app, no goes
 * back to StartActivity.
 */
public class BackActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back);
        Button yesButton = (Button) findViewById(R.id.btn_exit_yes);
        yesButton.setOnClickListener(this);
        Button noButton = (Button) findViewById(R.id.btn_exit_no);
        noButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_exit_yes:
                finishAffinity();
                return;
            case R.id.btn_exit_no:
                startActivity(new Intent(this, StartActivity.class));
                finish();
                return;
            // Clicks from any other view are ignored.
            default:
                return;
        }
    }
}
