/*
 * Shows a fixed ban notice. The layout's title is hidden, and the subtitle and description get
 * localized text; the screen wires up no controls of its own.
 */
package com.ixrilor.omegarandomvideochat;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BannedActivity extends AppCompatActivity {

    private TextView titleView;
    private TextView subtitleView;
    private TextView descriptionView;


    /**
     * Pins the font scale to 1.0 so the system font-size setting cannot resize this layout. The
     * override has to be applied here, before any resources are read, for it to take effect.
     */
    @Override
    protected void attachBaseContext(Context context)
    {
        super.attachBaseContext(context);
        final Configuration override = new Configuration(context.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banned);

        titleView = findViewById(R.id.title_textview);
        subtitleView = findViewById(R.id.subtitle_textview);
        descriptionView = findViewById(R.id.description_textview);

        titleView.setVisibility(View.INVISIBLE);
        subtitleView.setText(AppController.localize("YOU HAVE BEEN BANNED"));
        descriptionView.setText(AppController.localize("Your account has been permanently banned. For further informations contact us."));
    }
}
