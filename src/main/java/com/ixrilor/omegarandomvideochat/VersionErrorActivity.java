/*
 * Update-required screen: it shows a localized prompt and the version held in
 * AppController.requiredAppVersion, and its button opens this app's store listing. onCreate
 * constructs AppController and inflates the layout, then binds views, texts and the button in that
 * order.
 */
package com.ixrilor.omegarandomvideochat;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class VersionErrorActivity extends AppCompatActivity {
    // General
    private Context context;
    private AppCompatActivity activity;

    // Layout
    private TextView titleView;
    private TextView subtitleView;
    private Button storeButton;

    private void bindViews() {
        titleView = findViewById(R.id.versionerror_title);
        subtitleView = findViewById(R.id.versionerror_subtitle);
        storeButton = findViewById(R.id.versionerror_button);
    }

    private void setTexts() {
        titleView.setText(AppController.localize("Install this important update now and continue using the App!"));
        // The text is built from V, the required version and the localized AVAILABLE word, and the
        // whole string goes through localize once more. A version of 2.1 gives V 2.1 followed by
        // that word.
        subtitleView.setText(AppController.localize("V " + AppController.requiredAppVersion + " " + AppController.localize("AVAILABLE")));

        storeButton.setText(AppController.localize("Go to Play Store"));
    }

    private void prepareLayout() {

    }

    private void bindStoreButton() {
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listing uses this app's own package name. The market scheme opens a store
                // app. If no activity handles it, the same listing opens as an https page instead.
                String id = VersionErrorActivity.this.getPackageName();
                try {
                    VersionErrorActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                }
                catch (ActivityNotFoundException anfe) {
                    VersionErrorActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                }
            }
        });
    }

    private void setupExtras() {

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // System font scaling is pinned to 1.0 for this screen.
        Configuration override = new Configuration(base.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        new AppController(getApplicationContext());
        setContentView(R.layout.activity_versionerror);

        bindViews();
        setTexts();
        prepareLayout();
        bindStoreButton();
        setupExtras();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AppController.logDebug("onSaveInstanceState");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
