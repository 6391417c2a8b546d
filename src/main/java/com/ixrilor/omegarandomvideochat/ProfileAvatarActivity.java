/*
 * Lets the user pick a profile avatar from a grid and hands the choice back to the caller as a
 * result. The starting avatar and gender come from intent extras, or from the saved instance state
 * after recreation, and a zero value falls back to 1. Gender 1 selects 25 images named man1 to
 * man25; any other gender selects 21 images named woman1 to woman21. Each image is wrapped in a
 * JSONObject with an id and a checked flag for AvatarGridAdapter. Tapping a cell moves the checked
 * flag and updates the 1-based avatarValue, which the save button returns with RESULT_OK.
 */
package com.ixrilor.omegarandomvideochat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProfileAvatarActivity extends AppCompatActivity {

    private Context activityContext;
    private AppCompatActivity activity;

    private ImageView backgroundView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView closeIcon;
    private Button saveButton;
    private GridView gridView;
    private AvatarGridAdapter adapter;

    /**
     * 1-based index into the current avatar set, so grid position 0 is avatar 1.
     */
    private int avatarValue = 1;
    /**
     * 1 selects the man set; any other non-zero value selects the woman set.
     */
    private int genderValue = 1;

    private void bindViews() {
        backgroundView = findViewById(R.id.profileavatar_background);
        titleView = findViewById(R.id.profileavatar_title);
        subtitleView = findViewById(R.id.profileavatar_subtitle);
        closeIcon = findViewById(R.id.profileavatar_close_icon);
        saveButton = findViewById(R.id.profileavatar_save_button);
        gridView = findViewById(R.id.profileavatar_gridview);
    }

    private void setTexts() {
        titleView.setText(AppController.localize("Avatar"));
        subtitleView.setText(AppController.localize("Select your avatar")+"\n"+AppController.localize("tap an avatar to personalize your profile."));
        saveButton.setText(AppController.localize("SELECT"));
    }

    private void initData() {

    }

    private void setupListeners() {
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finishes without calling setResult, so the caller receives RESULT_CANCELED.
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only avatarValue is sent back; genderValue is not put in the result.
                Intent profileIntent = new Intent();
                profileIntent.putExtra("avatarValue", avatarValue);
                setResult(RESULT_OK, profileIntent);
                finish();
            }
        });
    }

    private void initExtras() {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        Configuration newConfiguration = new Configuration(newBase.getResources().getConfiguration());
        newConfiguration.fontScale = 1;

        applyOverrideConfiguration(newConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;
        activity = this;

        // initialize static AppController state
        new AppController(getApplicationContext());

        setContentView(R.layout.activity_profileavatar);

        // A fresh start reads the extras, while a recreation reads the values saved by
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {

                avatarValue = 1;
                genderValue = 1;

            } else {

                // getInt returns 0 for a missing key, and the checks below turn that 0 into 1.
                avatarValue = extras.getInt("avatarValue");
                genderValue = extras.getInt("genderValue");
            }
        } else {

            // The values were stored as Serializable Integers, so they are cast back and
            // auto-unboxed.
            avatarValue = (Integer) savedInstanceState.getSerializable("avatarValue");
            genderValue = (Integer) savedInstanceState.getSerializable("genderValue");
        }

        // Zero means unset, so each value falls back to 1: the first avatar of the man set.
        if (avatarValue == 0) avatarValue = 1;
        if (genderValue == 0) genderValue = 1;

        bindViews();
        setTexts();
        initData();
        setupListeners();
        initExtras();

        // fill grid

        int avatarCount;
        String avatarPrefix;

        if (genderValue == 1) {

            avatarCount = 25;
            avatarPrefix = "man";

        } else {

            avatarCount = 21;
            avatarPrefix = "woman";

        }

        final ArrayList<JSONObject> avatars = new ArrayList<JSONObject>();

        // Builds ids from 1 to avatarCount. With avatarValue 3, man3 at index 2 starts checked. If
        // avatarValue is larger than the count, for example 24 with the 21-image woman set, no
        // item starts checked.
        for (int i=1; i<=avatarCount; i++) {

            JSONObject avatar = new JSONObject();
            String imageName = avatarPrefix+i;

            // JSONObject.put declares JSONException, hence the try. If it fails, the object is
            // still added, possibly without its fields.
            try {
                avatar.put("id", imageName);
                if (i == avatarValue) {
                    avatar.put("checked", true);
                } else {
                    avatar.put("checked", false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            avatars.add(avatar);
        }

        adapter = new AvatarGridAdapter(activityContext, avatars);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Sets checked only on the tapped position and clears it everywhere else, so
                // exactly one cell stays checked. For example, tapping position 4 checks man5 or
                // woman5 and sets avatarValue to 5.
                for (int i=0; i<adapter.items.size(); i++) {
                    try {
                        JSONObject imageObj = avatars.get(i);

                        if (i == position) {
                            imageObj.put("checked", true);
                            avatarValue = position+1;

                        } else {
                            imageObj.put("checked", false);
                        }

                        avatars.set(i, imageObj);

                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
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
        // restored in onCreate when the activity is recreated
        savedInstanceState.putSerializable("avatarValue", avatarValue);
        savedInstanceState.putSerializable("genderValue", genderValue);
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
