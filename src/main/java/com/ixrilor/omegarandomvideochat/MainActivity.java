/*
 * The app's home screen. The user picks text or video mode and a gender filter, which are kept in
 * static fields of AppController, then presses start. startMatching checks login, counts presses
 * to decide when to show an interstitial ad, checks paid status, and then either opens the premium
 * screen or resets the shared match state and opens MatchingActivity. Local broadcasts, registered
 * on the application context, open the profile, react to a ban, refresh the unread badge or start
 * a live chat. Live video first passes a runtime permission check and then launches the WebRTC
 * CallActivity. onCreate constructs AppController before any step that reads its preferences.
 */
package com.ixrilor.omegarandomvideochat;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.appspot.apprtc.CallActivity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also the drawer's item listener; onCreate registers it with the NavigationView after bindViews
 * has found that view.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code for the permission check made shortly after launch; a result with this code can
     * only show the warning dialog, never start a call.
     */
    private final int permissionRequestCode = 11111;
    /**
     * Request code for permissions asked just before a live video call; when all four are granted,
     * onRequestPermissionsResult goes on to startVideoCallActivity.
     */
    private final int callPermissionRequestCode = 11112;

    /**
     * View fields are filled by bindViews, so they are null until onCreate has called it.
     */
    private ImageView navigationBackground, logo, manImage, everyoneImage, womanImage, chatTypeIcon, videoTypeIcon;
    private RelativeLayout titleContainer, manLayout, everyoneLayout, womanLayout;
    private LinearLayout genderContainer, adContainer, chatTypeLayout, videoTypeLayout;
    private TextView genderTitle, manLabel, everyoneLabel, womanLabel, messagesBadge, manVipLabel,
             everyoneVipLabel, womanVipLabel, chatTypeText, videoTypeText;
    private Button startButton;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FrameLayout drawerButton;
    /**
     * Drawer menu items: setLabels sets their titles, and onResume swaps login and profile
     * visibility by login state.
     */
    private MenuItem loginMenuItem, messagesMenuItem, profileMenuItem, premiumMenuItem;

    private float initialX = -1, initialY = -1, initialScale = -1;
    /**
     * activity and context both hold this instance, set in onCreate, so code inside anonymous
     * listeners can reach it where a bare this would mean the listener.
     */
    private AppCompatActivity activity;
    private Context context;

    /**
     * Created and loaded in onCreate, loaded again after each close, and shown from startMatching.
     */
    private InterstitialAd interstitialAd;
    private AdView bannerAd;

    /**
     * Chooses the screen from the logged_in preference; a missing key reads as false, so users
     * without it go to LoginActivity.
     */
    private void openProfileOrLogin () {
        boolean loggedIn = AppController.preferences.getBoolean("logged_in", false);
        Intent i;
        if (loggedIn) {
            i = new Intent(context, ProfileActivity.class);
        } else {
            i = new Intent(context, LoginActivity.class);
        }
        startActivity(i);
    }

    private void onCheckLoginCallback () {


    }

    private void onLogoutCallback () {


    }

    private void onLoggedIn () {


    }

    /**
     * Reached from the openProfile broadcast and from startMatching when nobody is logged in.
     */
    private void openProfile () {
        openProfileOrLogin();


    }

    /**
     * finish() follows startActivity so that back from the ban screen does not return here.
     */
    private void onUserBanned () {
        Intent intent = new Intent(context, BannedActivity.class);
        startActivity(intent);
        finish();


    }

    /**
     * Adds up the unread field of each chat in AppController.chatObjects, skipping chats whose
     * user id is in the profileBlocked JSON array; when logged out the total stays zero. For
     * example, chats with unread 2 and 3 where the second user is blocked give a badge of 2. A
     * total of zero hides the badge.
     */
    private void updateUnreadBadge () {
        int unread = 0;
        if (AppController.preferences.getBoolean("logged_in", false)) {
            for (JSONObject chat : AppController.chatObjects) {
                Boolean blocked = false;
                JSONArray blockedArray = new JSONArray();
                try {
                    // If the stored value does not parse, the exception is logged and blockedArray
                    // stays the empty array created above, so no chat counts as blocked.
                    blockedArray = new JSONArray(AppController.preferences.getString("profileBlocked", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (int j = 0; j < blockedArray.length(); j++) {
                    try {
                        // A chat without a user object or id logs the error for that entry and is
                        // not marked blocked by it.
                        if (blockedArray.getString(j).equals(chat.getJSONObject("user").getString("id"))) {
                            blocked = true;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if (!blocked) {
                        // A chat without an int unread field adds nothing to the total.
                        unread += chat.getInt("unread");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (unread > 0) {
            messagesBadge.setText("" + unread);
            messagesBadge.setVisibility(View.VISIBLE);
        } else {
            messagesBadge.setText("");
            messagesBadge.setVisibility(View.GONE);
        }
    }

    /**
     * matchType must be set before startMatching, which reads it both for the premium check and
     * for the matching screen.
     */
    private void startTextSearch () {
        AppController.matchType = 0;
        startMatching();
    }

    /**
     * Video mode is 1; startMatching lets it through only for paid profiles.
     */
    private void startVideoSearch () {
        AppController.matchType = 1;
        startMatching();
    }

    private void startMatching () {

        boolean loggedIn = AppController.preferences.getBoolean("logged_in", false);
        if (loggedIn) {

            Boolean noAdShown = true;
            // The press counter is stored in preferences, so it carries across launches; it only
            // grows for logged-in, unpaid users while interstitials are enabled in resources.
            int interstitialCount = AppController.preferences.getInt("interstitialCount", 0);

            // admob interstitial
            if (AppController.preferences.getInt("profilePaid", 0) != 1
                    && getResources().getInteger(R.integer.interstitial_enabled) != 0) {
                // The first ad waits for admobInterstitialFirstCounter presses (default 2), later
                // ones for admobInterstitialCounter (default 5). For a new user, press 1 gives
                // count 1 and starts matching, press 2 reaches 2 and shows the ad, and the count
                // resets to 0. Presses 3 to 6 then count 1 to 4, and press 7 reaches 5 and shows
                // the next ad.
                interstitialCount++;
                if (AppController.preferences.getBoolean("interstitialShown", false)) {
                    if (interstitialCount >= AppController.preferences.getInt("admobInterstitialCounter", 5)) {
                        interstitialCount = 0;
                        noAdShown = false;
                        // noAdShown is false on any press that shows an ad, so that press does
                        // not start matching. The user has to press start again.
                        interstitialAd.show();
                    }
                } else if (interstitialCount >= AppController.preferences.getInt("admobInterstitialFirstCounter", 2)) {
                    // Marking the first ad as shown switches all later counting to the regular
                    // threshold.
                    AppController.preferences.edit().putBoolean("interstitialShown", true).apply();
                    interstitialCount = 0;
                    noAdShown = false;
                    interstitialAd.show();
                }
                // Written on every counted press, including those without an ad, so the count
                // survives until the next threshold.
                AppController.preferences.edit().putInt("interstitialCount", interstitialCount).apply();
            }


            if (noAdShown) {
                // Text matching is free only with gender set to anyone (searchGender 0); any other
                // gender in text mode, and every video search, needs profilePaid == 1. For
                // example, an unpaid user in text mode searching for gender 2 gets premiumRequired
                // set and is sent to the premium screen.
                if ( (AppController.matchType == 0 && (AppController.searchGender == 0
                        || AppController.preferences.getInt("profilePaid", 0) == 1))
                        || (AppController.matchType == 1 && AppController.preferences.getInt("profilePaid", 0) == 1)) {
                    // Clears the previous result and sets found and connected to false and
                    // searching to true before prepareMatching, so the new search does not start
                    // from the last match's flags.
                    AppController.premiumRequired = false;
                    AppController.matchStatus = 0;
                    AppController.resetMatch();
                    AppController.matchFound = false;
                    AppController.matchConnected = false;
                    AppController.matchSearching = true;
                    AppController.matchStopped = false;
                    AppController.prepareMatching();
                } else {
                    AppController.premiumRequired = true;
                }


                if (AppController.premiumRequired) {
                    // Unpaid users are sent to the premium screen and no search is prepared.
                    AppController.openPremium(context);
                } else {
                    // Opened only after the shared match state has been reset above.
                    startActivity(new Intent(getBaseContext(), MatchingActivity.class));
                }
            }
        } else {
            openProfile();
        }
    }

    /**
     * Runs on the openLiveChat broadcast. Text mode marks the conversation as live and opens
     * ChatActivity; video mode goes through the permission check first.
     */
    private void startLiveChat () {
        if (AppController.matchType == 0) {
            AppController.isLiveConversation = true;
            Intent intent = new Intent(getBaseContext(), ChatActivity.class);
            startActivity(intent);
        } else {
            // live video chat
            ensureCallPermissions();
        }
    }

    /**
     * Only on M and later are missing permissions requested. If anything is missing, the method
     * returns without starting the call, and onRequestPermissionsResult starts it once all are
     * granted.
     */
    private void ensureCallPermissions() {
        // Before M, permissions are granted at install time, so the check is skipped and the call
        // starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permissions = new ArrayList<>();
            int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            int hasRECORD_AUDIOPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int hasREAD_EXTERNAL_STORAGEPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWRITE_EXTERNAL_STORAGEPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (hasRECORD_AUDIOPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (hasREAD_EXTERNAL_STORAGEPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (hasWRITE_EXTERNAL_STORAGEPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (!permissions.isEmpty()) {

                // Its own request code tells onRequestPermissionsResult to start the call.
                ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), callPermissionRequestCode);
                return;
            }
        }

        startVideoCallActivity();
    }

    /**
     * Reads the partner's username, the chat id and the partner's id from
     * AppController.matchContent, in that order. If a lookup throws, the exception is logged, that
     * value and any later ones keep their empty defaults, and the call still starts.
     */
    private void startVideoCallActivity () {
        AppController.isLiveConversation = true;
        String userName = "";
        String chatId = "";
        String userId = "";
        try {
            userName = AppController.matchContent.getJSONObject("user").getString("username");
            chatId = AppController.matchContent.getJSONObject("chat").getString("id");
            userId = AppController.matchContent.getJSONObject("user").getString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // CallActivity receives the server address as the intent data and the call settings as the
        // extras below.
        Uri roomUri = Uri.parse("https://appr.tc");
        Intent intent = new Intent(activity, CallActivity.class);
        intent.setData(roomUri);
        intent.putExtra("org.appspot.apprtc.ISLIVECHAT", AppController.isLiveConversation);
        // The whole match JSON is passed as text so the call screen has the same chat data as this
        // screen.
        intent.putExtra("org.appspot.apprtc.CURRENTCHAT", AppController.matchContent.toString());
        intent.putExtra("org.appspot.apprtc.USERID", userId);
        intent.putExtra("org.appspot.apprtc.USERNAME", userName);
        // The room id is built from the chat id, so every call made from the same chat uses the
        // same room name.
        intent.putExtra("org.appspot.apprtc.ROOMID", "chatliveid" + chatId);
        intent.putExtra("org.appspot.apprtc.LOOPBACK", false);
        intent.putExtra("org.appspot.apprtc.VIDEO_CALL", true);
        intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", false);
        intent.putExtra("org.appspot.apprtc.CAMERA2", true);
        intent.putExtra("org.appspot.apprtc.VIDEO_WIDTH", 0);
        intent.putExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0);
        intent.putExtra("org.appspot.apprtc.VIDEO_FPS", 0);
        intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", false);
        intent.putExtra("org.appspot.apprtc.VIDEO_BITRATE", 0);
        // The video codec and audio codec are fixed here as H264 Baseline and OPUS, and hardware
        // coding is on.
        intent.putExtra("org.appspot.apprtc.VIDEOCODEC", "H264 Baseline");
        intent.putExtra("org.appspot.apprtc.HWCODEC", true);
        intent.putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", true);
        intent.putExtra("org.appspot.apprtc.FLEXFEC", false);
        intent.putExtra("org.appspot.apprtc.NOAUDIOPROCESSING", false);
        intent.putExtra("org.appspot.apprtc.AECDUMP", false);
        intent.putExtra("org.appspot.apprtc.OPENSLES", true);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", false);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", false);
        intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", false);
        intent.putExtra("org.appspot.apprtc.ENABLE_LEVEL_CONTROL", false);
        intent.putExtra("org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", false);
        intent.putExtra("org.appspot.apprtc.AUDIO_BITRATE", 0);
        intent.putExtra("org.appspot.apprtc.AUDIOCODEC", "OPUS");
        intent.putExtra("org.appspot.apprtc.DISPLAY_HUD", false);
        intent.putExtra("org.appspot.apprtc.TRACING", false);
        intent.putExtra("org.appspot.apprtc.CMDLINE", false);
        intent.putExtra("org.appspot.apprtc.RUNTIME", 0);
        // The data channel is enabled and ordered; the -1 retransmit values and the empty protocol
        // are passed unchanged to CallActivity.
        intent.putExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", true);
        intent.putExtra("org.appspot.apprtc.ORDERED", true);
        intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS", -1);
        intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS", -1);
        intent.putExtra("org.appspot.apprtc.PROTOCOL", "");
        intent.putExtra("org.appspot.apprtc.NEGOTIATED", false);
        intent.putExtra("org.appspot.apprtc.ID", -1);

        // Started for a result with request code 1.
        startActivityForResult(intent, 1);
    }

    /**
     * Receivers are registered on the application context, not on this activity, and each onCreate
     * registers a new set, which onDestroy unregisters.
     */
    private void registerReceivers () {

        // Each action string must match the one the sender uses. LocalBroadcastManager delivers on
        // the main thread, so these handlers may touch views directly.
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onCheckLoginCallback();
            }
        }, new IntentFilter("doCheckLoginCallBack"));

        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLogoutCallback();
            }
        }, new IntentFilter("doLogoutCallBack"));

        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onLoggedIn();
            }
        }, new IntentFilter("loggedIn"));

        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                openProfile();
            }
        }, new IntentFilter("openProfile"));

        // A userBanned broadcast replaces this screen with BannedActivity and finishes it.
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onUserBanned();
            }
        }, new IntentFilter("userBanned"));

        // Lets other screens ask for a badge refresh after the chat list changes.
        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUnreadBadge();
            }
        }, new IntentFilter("reloadMessages"));

        register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startLiveChat();
            }
        }, new IntentFilter("openLiveChat"));
    }

    /**
     * Holds every receiver this instance registered so onDestroy can unregister them. Without it,
     * the anonymous receivers on the application context would outlive the activity and keep
     * calling into it.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    /**
     * Registration goes through AppController.appContext rather than this activity, so the list
     * above is the only handle for unregistering.
     */
    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(receiver, filter);
    }

    /**
     * Must run after setContentView, because findViewById searches the layout set there. The
     * logged size is in dp: for example, 1080 by 2340 pixels at density 3.0 gives 360x780.
     */
    private void bindViews () {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpHeight = metrics.heightPixels / metrics.density;
        float dpWidth  = metrics.widthPixels / metrics.density;
        AppController.logDebug("SCREEN SIZE: " + dpWidth + "x" + dpHeight);

        titleContainer = findViewById(R.id.main_title_container);
        logo = findViewById(R.id.main_logo);
        genderContainer = findViewById(R.id.main_selectgender_container);
        genderTitle = findViewById(R.id.main_selectgender_title);
        manImage = findViewById(R.id.main_selectgender_man_imageview);
        everyoneImage = findViewById(R.id.main_selectgender_everyone_imageview);
        womanImage = findViewById(R.id.main_selectgender_woman_imageview);
        manLayout = findViewById(R.id.main_selectgender_man_layout);
        everyoneLayout = findViewById(R.id.main_selectgender_everyone_layout);
        womanLayout = findViewById(R.id.main_selectgender_woman_layout);
        manLabel = findViewById(R.id.main_selectgender_man_label);
        everyoneLabel = findViewById(R.id.main_selectgender_everyone_label);
        womanLabel = findViewById(R.id.main_selectgender_woman_label);
        messagesBadge = findViewById(R.id.main_messages_badge_textview);
        manVipLabel = findViewById(R.id.main_selectgender_man_vip_label);
        everyoneVipLabel = findViewById(R.id.main_selectgender_everyone_vip_label);
        womanVipLabel = findViewById(R.id.main_selectgender_woman_vip_label);
        adContainer = findViewById(R.id.main_ad);
        chatTypeLayout = findViewById(R.id.layout_type_chat);
        chatTypeText = findViewById(R.id.type_chat_textview);
        chatTypeIcon = findViewById(R.id.type_chat_icon);
        videoTypeLayout = findViewById(R.id.layout_type_video);
        videoTypeText = findViewById(R.id.type_video_textview);
        videoTypeIcon = findViewById(R.id.type_video_icon);
        startButton = findViewById(R.id.start_button);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        drawerButton = findViewById(R.id.drawer_button);
        // Menu items are looked up in the navigation view's menu, not in the activity layout.
        loginMenuItem = navigationView.getMenu().findItem(R.id.navigation_menu_login);
        messagesMenuItem = navigationView.getMenu().findItem(R.id.navigation_menu_messages);
        profileMenuItem = navigationView.getMenu().findItem(R.id.navigation_menu_profile);
        premiumMenuItem = navigationView.getMenu().findItem(R.id.navigation_menu_premium);
    }

    /**
     * Every visible string is passed through AppController.localize.
     */
    private void setLabels () {

        genderTitle.setText(AppController.localize("Select the gender and find a match"));
        manVipLabel.setText(AppController.localize("VIP"));
        everyoneVipLabel.setText(AppController.localize("VIP"));
        womanVipLabel.setText(AppController.localize("VIP"));
        manLabel.setText(AppController.localize("Man"));
        everyoneLabel.setText(AppController.localize("Anyone"));
        womanLabel.setText(AppController.localize("Woman"));
        chatTypeText.setText(AppController.localize("CHAT"));
        videoTypeText.setText(AppController.localize("VIDEO"));
        startButton.setText(AppController.localize("Start chat"));

        // Menu items
        ForegroundColorSpan customColor = new ForegroundColorSpan(Color.WHITE);

        // Each drawer title gets white text and centred alignment spanning its whole length.
        SpannableString loginSpannable = new SpannableString(AppController.localize("Login / Sign up"));
        loginSpannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, loginSpannable.length(), 0);
        loginSpannable.setSpan(customColor, 0, loginSpannable.length(), 0);
        loginMenuItem.setTitle(loginSpannable);

        SpannableString messagesSpannable = new SpannableString(AppController.localize("Messages"));
        messagesSpannable.setSpan(customColor, 0, messagesSpannable.length(), 0);
        messagesSpannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, messagesSpannable.length(), 0);
        messagesMenuItem.setTitle(messagesSpannable);

        SpannableString profileSpannable = new SpannableString(AppController.localize("Profile"));
        profileSpannable.setSpan(customColor, 0, profileSpannable.length(), 0);
        profileSpannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, profileSpannable.length(), 0);
        profileMenuItem.setTitle(profileSpannable);

        SpannableString premiumSpannable = new SpannableString(AppController.localize("Premium"));
        premiumSpannable.setSpan(customColor, 0, premiumSpannable.length(), 0);
        premiumSpannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, premiumSpannable.length(), 0);
        premiumMenuItem.setTitle(premiumSpannable);
    }

    private void loadNavigationHeader () {
        // The header is inflated at runtime, so its background view is found inside the header
        // rather than in the activity layout.
        RelativeLayout navigationHeader = (RelativeLayout)navigationView.inflateHeaderView(R.layout.navigation_header);
        navigationBackground = navigationHeader.findViewById(R.id.navigation_background_imageview);
        // Picasso's fit() sizes the image to the view once it is measured, and centerCrop fills it
        // without distortion.
        Picasso.get().load(R.drawable.title).fit().centerCrop().into(navigationBackground);
    }

    private void setClickListeners () {

        drawerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The start button follows the mode last chosen with the chat and video tabs.
                if (AppController.matchType == 0) {
                    startTextSearch();
                } else {
                    startVideoSearch();
                }
            }
        });

        // In text mode the VIP badge is hidden only on anyone, matching the rule in startMatching
        // that text search for anyone is free.
        chatTypeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppController.matchType = 0;
                chatTypeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.color_228bcb));
                chatTypeText.setTextColor(ContextCompat.getColor(context, R.color.gray_ee));
                chatTypeIcon.setImageResource(R.drawable.type_chat_icon_on);
                videoTypeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_ee));
                videoTypeText.setTextColor(ContextCompat.getColor(context, R.color.color_228bcb));
                videoTypeIcon.setImageResource(R.drawable.type_video_icon_off);
                manVipLabel.setVisibility(View.VISIBLE);
                everyoneVipLabel.setVisibility(View.INVISIBLE);
                womanVipLabel.setVisibility(View.VISIBLE);
            }
        });

        // In video mode all three genders show VIP, because every video search needs a paid
        // profile.
        videoTypeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppController.matchType = 1;
                chatTypeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_ee));
                chatTypeText.setTextColor(ContextCompat.getColor(context, R.color.color_228bcb));
                chatTypeIcon.setImageResource(R.drawable.type_chat_icon_off);
                videoTypeLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.color_228bcb));
                videoTypeText.setTextColor(ContextCompat.getColor(context, R.color.gray_ee));
                videoTypeIcon.setImageResource(R.drawable.type_video_icon_on);
                manVipLabel.setVisibility(View.VISIBLE);
                everyoneVipLabel.setVisibility(View.VISIBLE);
                womanVipLabel.setVisibility(View.VISIBLE);
            }
        });

        // searchGender is 0 for anyone, 1 for man and 2 for woman. Scaling is relative: the new
        // choice grows by 0.3 and the old one shrinks by 0.3, so only the selected image stays
        // enlarged. Tapping the image that is already selected matches neither branch, so it is
        // not grown twice.
        manImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (AppController.searchGender == 2) {
                    womanImage.animate().scaleXBy(-0.3f).scaleYBy(-0.3f).setDuration(300).withLayer();
                    manImage.animate().scaleXBy(0.3f).scaleYBy(0.3f).setDuration(300).withLayer();
                } else if (AppController.searchGender == 0) {
                    everyoneImage.animate().scaleXBy(-0.3f).scaleYBy(-0.3f).setDuration(300).withLayer();
                    manImage.animate().scaleXBy(0.3f).scaleYBy(0.3f).setDuration(300).withLayer();
                }
                AppController.searchGender = 1;
                manLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border_active));
                everyoneLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border));
                womanLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border));
            }
        });

        // Same pattern as above: shrink the previous choice, grow anyone, then move the active
        // border.
        everyoneImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (AppController.searchGender == 1) {
                    manImage.animate().scaleXBy(-0.3f).scaleYBy(-0.3f).setDuration(300).withLayer();
                    everyoneImage.animate().scaleXBy(0.3f).scaleYBy(0.3f).setDuration(300).withLayer();
                } else if (AppController.searchGender == 2) {
                    womanImage.animate().scaleXBy(-0.3f).scaleYBy(-0.3f).setDuration(300).withLayer();
                    everyoneImage.animate().scaleXBy(0.3f).scaleYBy(0.3f).setDuration(300).withLayer();
                }
                AppController.searchGender = 0;
                manLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border));
                everyoneLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border_active));
                womanLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border));
            }
        });

        // Same pattern for woman; only the background border of the chosen layout becomes active.
        womanImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (AppController.searchGender == 1) {
                    manImage.animate().scaleXBy(-0.3f).scaleYBy(-0.3f).setDuration(300).withLayer();
                    womanImage.animate().scaleXBy(0.3f).scaleYBy(0.3f).setDuration(300).withLayer();
                } else if (AppController.searchGender == 0) {
                    everyoneImage.animate().scaleXBy(-0.3f).scaleYBy(-0.3f).setDuration(300).withLayer();
                    womanImage.animate().scaleXBy(0.3f).scaleYBy(0.3f).setDuration(300).withLayer();
                }
                AppController.searchGender = 2;
                manLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border));
                everyoneLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border));
                womanLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.background_border_active));
            }
        });
    }

    /**
     * Each known item opens its screen. The drawer closes for any item, and true marks the
     * selection as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.navigation_menu_login:
                i = new Intent(getBaseContext(), LoginActivity.class);
                startActivity(i);
                break;
            case R.id.navigation_menu_profile:
                i = new Intent(getBaseContext(), ProfileActivity.class);
                startActivity(i);
                break;
            case R.id.navigation_menu_messages:
                i = new Intent(getBaseContext(), MessagesActivity.class);
                startActivity(i);
                break;
            case R.id.navigation_menu_premium:
                i = new Intent(getBaseContext(), PremiumActivity.class);
                startActivity(i);
                break;
        }
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // Works on a copy of the configuration, with fontScale forced to 1.0, so the system font
        // size setting does not enlarge the text on this screen.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1.0f;
        applyOverrideConfiguration(configuration);
    }

    /**
     * True from API 23 (M) up, where dangerous permissions must be requested at runtime.
     */
    protected boolean needsRuntimePermissions() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Asks for the same four permissions as ensureCallPermissions but with permissionRequestCode,
     * so a full grant here starts no call. onCreate runs it 200 ms after setup.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void requestMissingPermissions() {

        List<String> permissions = new ArrayList<>();
        int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
        int hasRECORD_AUDIOPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        int hasREAD_EXTERNAL_STORAGEPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasWRITE_EXTERNAL_STORAGEPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (hasRECORD_AUDIOPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (hasREAD_EXTERNAL_STORAGEPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (hasWRITE_EXTERNAL_STORAGEPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permissions.isEmpty()) {

            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), permissionRequestCode);
            return;
        }
    }

    /**
     * Back first closes an open drawer and only leaves the screen when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        // The layout must be set before bindViews, and AppController must exist before any step
        // that reads its preferences or localize.
        setContentView(R.layout.activity_main);
        new AppController(getApplicationContext());
        bindViews();
        setLabels();
        loadNavigationHeader();
        setClickListeners();
        registerReceivers();
        navigationView.setNavigationItemSelectedListener(this);

        // admob interstitial
        interstitialAd = new InterstitialAd(this);
        // The ad unit id comes from the admobInterstitialId preference when it is non-empty;
        // otherwise the id written in code is used.
        if (! AppController.preferences.getString("admobInterstitialId","").isEmpty()) {
            interstitialAd.setAdUnitId(AppController.preferences.getString("admobInterstitialId", ""));
        } else {
            interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        }

        // Loads the request held in AppController.interstitialAdRequest, so startMatching can show
        // it later.
        interstitialAd.loadAd(AppController.interstitialAdRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // load a fresh request for the next interstitial
                AppController.interstitialAdRequest = new AdRequest.Builder().build();
                // Each close builds a new request and loads again, so the next threshold has an ad
                // ready.
                interstitialAd.loadAd(AppController.interstitialAdRequest);
            }
        });


        // admob banner
        bannerAd = new AdView(this);
        // The banner uses the same preference-or-code choice of ad unit id as the interstitial,
        // with admobBannerId.
        bannerAd.setAdSize(AdSize.BANNER);
        if (! AppController.preferences.getString("admobBannerId","").isEmpty()) {
            bannerAd.setAdUnitId(AppController.preferences.getString("admobBannerId", ""));
        } else {
            bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        }
        if (bannerAd.getAdSize () != null || bannerAd.getAdUnitId() != null) {
            bannerAd.loadAd(AppController.bannerAdRequest);
        }
        ((LinearLayout)findViewById(R.id.main_ad)).addView(bannerAd);


        // The permission request is posted with a 200 ms delay on the main thread, so it comes
        // after onCreate has finished setting up the screen.
        if (needsRuntimePermissions()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestMissingPermissions();
                }
            }, 200);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // All four permissions are checked again instead of reading grantResults, so permissions
        // granted earlier also count. If any is still missing, both request codes show the warning
        // dialog; only the call code with everything granted goes on to startVideoCallActivity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode || requestCode == callPermissionRequestCode) {
            int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            int hasRECORD_AUDIOPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int hasREAD_EXTERNAL_STORAGEPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWRITE_EXTERNAL_STORAGEPermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED
                || hasRECORD_AUDIOPermission != PackageManager.PERMISSION_GRANTED
                || hasREAD_EXTERNAL_STORAGEPermission != PackageManager.PERMISSION_GRANTED
                || hasWRITE_EXTERNAL_STORAGEPermission != PackageManager.PERMISSION_GRANTED) {

                AppController.showPrettyDialog(context, AppController.localize("Oops!"),
                    AppController.localize("You need to enable video camera and microphone permissions to use this feature."),
                            AppController.localize("Continue"), null);
            } else if (requestCode == callPermissionRequestCode) {
                startVideoCallActivity();
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Refreshed on every resume, since other screens may have changed the unread counts while
        // this one was hidden.
        updateUnreadBadge();



        if (AppController.ratePromptPending) {
            // The flag is cleared before the prompt is shown, so one pending request leads to at
            // most one prompt.
            AppController.ratePromptPending = false;
            AppController.maybeShowRatePrompt(context);
        }


        // Paid profiles (profilePaid == 1) hide the banner container; every other value shows it.
        if (AppController.preferences.getInt("profilePaid", 0) != 1) {
            adContainer.setVisibility(View.VISIBLE);
        } else {
            adContainer.setVisibility(View.GONE);
        }

        boolean loggedIn = AppController.preferences.getBoolean("logged_in", false);
        // Login and profile entries are swapped on each resume, so the drawer follows logins and
        // logouts made on other screens.
        if (loggedIn) {
            loginMenuItem.setVisible(false);
            profileMenuItem.setVisible(true);
        } else {
            loginMenuItem.setVisible(true);
            profileMenuItem.setVisible(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only logs; no state of this screen is saved to the bundle.
        AppController.logDebug("onSaveInstanceState");
    }

    @Override
    protected void onStop() {

        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters every receiver that register added, through the same application-context
        // manager that registered them.
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
