/*
 * Lists the user's chat conversations and lets them open or block one. Each resume, loadMessages
 * rebuilds the rows from a copy of AppController.chatObjects and drops any chat whose user id
 * appears in the "profileBlocked" JSON array kept in AppController.preferences; an empty result
 * swaps the list for an empty-state view. Tapping a row or long-pressing it stores that chat in
 * the static AppController.matchContent, which ChatActivity and blockUser then use. A confirmed
 * block posts to AppController.apiUrl, appends the id to "profileBlocked" on success and reloads.
 * While resumed, the activity also reloads on a "reloadMessages" local broadcast and counts
 * resumes to decide when to show an interstitial ad.
 */
package com.ixrilor.omegarandomvideochat;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesActivity extends AppCompatActivity {

    private Context context;
    private AppCompatActivity activity;
    private ListView listView;

    /**
     * Created in onCreate with an empty list and filled only by loadMessages; automatic change
     * notification is turned off, so the rows redraw only at the explicit notifyDataSetChanged at
     * the end of loadMessages.
     */
    private MessageListAdapter adapter;
    private ImageView closeIcon, background, emptyImage;
    private RelativeLayout emptyContainer, emptyTextContainer;
    private TextView emptyTitle, emptySubtitle, title;

    private InterstitialAd interstitialAd;

    /**
     * Makes the empty-image shrink run at most once per pending period: onCreate sets it true, and
     * the first run or onSaveInstanceState sets it false.
     */
    private Boolean animationPending = true;

    /**
     * Must run after setContentView, since findViewById looks the ids up in the layout that is
     * already set; every other helper relies on these fields being non-null.
     */
    private void bindViews() {
        closeIcon = findViewById(R.id.messages_close_icon);
        listView = findViewById(R.id.messages_listview);
        background = findViewById(R.id.messages_background);
        emptyContainer = findViewById(R.id.messages_empty_container);
        emptyImage = findViewById(R.id.messages_empty_imageview);
        emptyTextContainer = findViewById(R.id.messages_empty_text_container);
        emptyTitle = findViewById(R.id.messages_empty_title);
        emptySubtitle = findViewById(R.id.messages_empty_subtitle);
        title = findViewById(R.id.messages_title);

    }

    private void applyTexts() {
        title.setText(AppController.localize("Messages"));
        emptyTitle.setText(AppController.localize("IT'S EMPTY"));
        // The subtitle is two separately localized sentences joined by a newline, so each is
        // looked up on its own.
        emptySubtitle.setText(AppController.localize("You have no chats at the moment.") + "\n" + AppController.localize("Please find a match and come back later."));
    }

    private void prepare() {

    }

    /**
     * While registered, between onResume and onPause, any local "reloadMessages" broadcast
     * rebuilds the list from the current AppController state.
     */
    BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    /**
     * Registered against AppController.appContext rather than this activity; onPause's matching
     * unregister keeps it active only while the screen is in the foreground.
     */
    private void listenForReloads() {
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(
                reloadReceiver, new IntentFilter("reloadMessages")
        );
    }

    private void stopListeningForReloads() {
        LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(
                reloadReceiver
        );
    }

    /**
     * onCreate starts the image at scale 3.0, so this shrinks it to 0.6 and makes it visible as
     * the animation begins. Once animationPending is false, later empty states skip the call and
     * leave the image at whatever scale and visibility it already has.
     */
    private void animateEmptyImage() {

        if(animationPending) {
            animationPending = false;

            // withLayer draws the view on a hardware layer for the length of the animation; only
            // the start callback does anything.
            emptyImage.animate().scaleX(0.6f).scaleY(0.6f).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    emptyImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }

    }

    private void setListeners() {

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Returning true consumes the long press, so the item click listener below does not also
        // open the chat.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The block request is sent for the pressed row's conversation.
                AppController.matchContent = adapter.items.get(position);

                // blockUser runs only if the user confirms; Cancel has a null action and just
                // closes the dialog.
                AppController.showPrettyDialogWithCancel(context,
                        AppController.localize(""),
                        AppController.localize("Do you really want to block this user. This action can't be canceled. If you continue the user won't be able to bother you anymore."),
                        AppController.localize("Confirm and block"),
                        new Runnable() {
                            @Override
                            public void run() {
                                blockUser();
                            }
                        },
                        AppController.localize("Cancel"),
                        null
                );

                return true;

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows are only read when the position lies inside the adapter's current items.
                if(position < adapter.items.size()) {

                    AppController.matchContent = adapter.items.get(position);
                    // The selected chat and this flag travel to ChatActivity through static
                    // AppController fields, not as intent extras.
                    AppController.isLiveConversation = false;

                    Intent intent = new Intent(getBaseContext(), ChatActivity.class);
                    startActivity(intent);

                }

            }
        });

    }

    private void showEmptyState() {
        emptyContainer.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        animateEmptyImage();
    }

    private void showList() {
        emptyContainer.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the rows from scratch. For example, with three chats in chatObjects,
     * "profileBlocked" holding ["42"] and one chat whose user id is "42", two rows remain and the
     * list is shown; with zero rows left, the empty state shows instead.
     */
    private void loadMessages() {

        adapter.items.clear();

        ArrayList<JSONObject> rawMessages = new ArrayList<>();
        try {
            // A shallow copy, so later changes to chatObjects do not affect this loop. If the
            // clone or cast throws, rawMessages stays empty and the empty state appears.
            rawMessages = (ArrayList<JSONObject>) AppController.chatObjects.clone();
        } catch(Exception e) {
            e.printStackTrace();
        }

        for(int i=0; i<rawMessages.size(); i++) {

            JSONObject currentObject = new JSONObject();
            try {
                currentObject = rawMessages.get(i);
            } catch(Exception e) {
                e.printStackTrace();
            }

            // CHECK THIS USER IS NOT BLOCKED
            Boolean isBlocked = false;

            // Re-read and re-parsed for every chat. If the stored text fails to parse, the
            // exception is caught and the empty array leaves the chat unfiltered.
            JSONArray blocked = new JSONArray();
            try {
                blocked = new JSONArray(
                        AppController.preferences.getString("profileBlocked", "")
                );
            } catch(Exception e) {
                e.printStackTrace();
            }

            for(int j=0; j<blocked.length(); j++) {

                try {

                    // Ids are compared as strings. A chat lacking "user" or "id" throws on each
                    // pass, and the catch lets the loop go on; such a chat can never match, so it
                    // is kept.
                    if( blocked.getString(j).equals(currentObject.getJSONObject("user").getString("id")) ) {
                        isBlocked = true;
                        break;
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }

            }

            if(!isBlocked) {
                adapter.items.add(currentObject);
            }

        }

        // Visibility is switched before notifying, so the empty state and its animation start even
        // though the adapter has no rows to draw.
        if(adapter.items.size() > 0) {
            showList();
        } else {
            showEmptyState();
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Does nothing unless "logged_in" is true. Otherwise it shows a non-cancelable progress
     * dialog, posts a "block" action for the user stored in matchContent, and closes the dialog in
     * whichever callback ends the request.
     */
    private void blockUser() {

        // MANDA BLOCK AL SERVER
        // BLOCCA UTENTE LOCALMENTE

        if(AppController.preferences.getBoolean("logged_in", false)) {

            final SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
            dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            dialog.setTitleText(AppController.localize("Loading, please wait..."));
            dialog.setCancelable(false);
            dialog.show();

            RequestParams params = new RequestParams();
            params.put("bundle_id", AppController.bundleId);
            params.put("bundle_version", AppController.bundleVersion);
            params.put("action", "block");
            params.put("id", AppController.preferences.getString("profileUserId", ""));
            params.put("password", AppController.preferences.getString("profilePassword", ""));
            try {
                // If matchContent has no user id, the exception is caught and the request is sent
                // without "blocked_id".
                params.put("blocked_id", AppController.matchContent.getJSONObject("user").getString("id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The hash is computed from the params set up to this point, so it must come after
            // every other field is put.
            params.put("hash", AppController.computeRequestHash(params));

            AppController.logDebug("https://api.chatservice.example/app/api.php - action: block");

            AsyncHttpClient client = new AsyncHttpClient();
            // The value 10 is passed to the client's timeout setting for this request only, since
            // a new client is built on each call.
            client.setTimeout(10);
            client.post(AppController.apiUrl, params, new AppController.JsonResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    AppController.logDebug("onSuccess block");

                    dialog.dismissWithAnimation();

                    try {

                        // Only the exact "success" string counts; any other value shows the error
                        // dialog, and a missing "response" key throws into the catch below, which
                        // shows the same dialog.
                        if(response.getString("response").equals("success")) {

                            // ADD TO THE BLOCKED LIST
                            JSONArray blocked = new JSONArray();
                            try {
                                blocked = new JSONArray(
                                        AppController.preferences.getString("profileBlocked", "")
                                );
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                            // Appending at index length() adds the id at the end of the array, and
                            // the whole array is written back as a string.
                            blocked.put(blocked.length(), AppController.matchContent.getJSONObject("user").getString("id"));
                            AppController.preferences.edit().putString("profileBlocked", blocked.toString()).apply();

                            AppController.showPrettyDialog(context,
                                    "",
                                    AppController.localize("This user has been blocked, he won't be able to bother you anymore."),
                                    AppController.localize("Continue"),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reloading only after Continue removes the blocked
                                            // chat from the list once the dialog is gone.
                                            loadMessages();
                                        }
                                    }
                            );

                        } else {

                            AppController.showPrettyDialog(context,
                                    "",
                                    AppController.localize("There has been an error during the operation, please retry."),
                                    AppController.localize("Continue"),
                                    null
                            );

                        }

                    } catch(Exception e) {
                        e.printStackTrace();
                        AppController.showPrettyDialog(context,
                                "",
                                AppController.localize("There has been an error during the operation, please retry."),
                                AppController.localize("Continue"),
                                null
                        );
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    super.onFailure(statusCode, headers, e, response);

                    AppController.logDebug("onFailure block");

                    // The progress dialog is closed on failure too; otherwise, being
                    // non-cancelable, it would keep covering the screen.
                    dialog.dismissWithAnimation();

                    AppController.showPrettyDialog(context,
                            "",
                            AppController.localize("There has been an error during the operation, please retry."),
                            AppController.localize("Continue"),
                            null
                    );

                }

            });

        }

    }

    // ACTIVITY HOOKS ===============================

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // fontScale is forced to 1 so the system font-size setting does not enlarge text in this
        // activity's layout.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1f;
        applyOverrideConfiguration(override);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;

        // Constructed before the ad setup and preference reads below, all of which go through
        // AppController's static fields.
        new AppController(getApplicationContext());

        // INTERSTITIAL AD
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.loadAd(AppController.interstitialAdRequest);
        // After each close, a fresh AdRequest is stored in AppController and the next ad is
        // loaded, so a later show() in onResume has an ad ready.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AppController.interstitialAdRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(AppController.interstitialAdRequest);
            }
        });

        setContentView(R.layout.activity_messages);
        bindViews();
        applyTexts();
        prepare();
        setListeners();

        // Starts empty; the first loadMessages call, from onResume, fills it.
        adapter = new MessageListAdapter(context, new ArrayList<>());
        adapter.setNotifyOnChange(false);
        listView.setAdapter(adapter);

        // The start scale for the shrink done in animateEmptyImage.
        emptyImage.setScaleX(3.0f);
        emptyImage.setScaleY(3.0f);
        animationPending = true;

        // A logged-out user gets a dialog offering LoginActivity. Confirming opens it and finishes
        // this activity; Cancel leaves this screen open, and onResume still loads the list.
        if(!AppController.preferences.getBoolean("logged_in", false)) {

            AppController.showPrettyDialogWithCancel(context,
                    AppController.localize("Oops!"),
                    AppController.localize("You have to be registered and logged in to continue.") + "\n" + AppController.localize("Do you want to register now?"),
                    AppController.localize("Sign up or Login"),
                    new Runnable() {
                        @Override
                        public void run() {
                            // SHOW LOGIN/REGISTER
                            Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                            startActivity(intent);

                            finish();

                        }
                    },
                    AppController.localize("Cancel"),
                    null
            );

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with listenForReloads in onResume, so the broadcast receiver is registered once
        // per foreground period.
        stopListeningForReloads();
    }

    @Override
    protected void onResume() {
        super.onResume();

        listenForReloads();

        if(AppController.preferences.getBoolean("logged_in", false)) {

            // Interstitials are only considered for logged-in users whose "profilePaid" is not 1
            // and only when the interstitial_enabled resource is non-zero.
            if (AppController.preferences.getInt("profilePaid", 0) != 1) {

                if(this.getResources().getInteger(R.integer.interstitial_enabled) != 0) {

                    // The resume counter is persisted, so it carries across activity instances.
                    int interstitialCount = AppController.preferences.getInt("interstitialCount", 0)+1;

                    // The first ad uses the admob_interstital_first_count threshold and the later
                    // ones use admob_interstital_count. Say the first threshold is 3: resumes
                    // store 1 and 2, and the third reaches 3, shows the ad, resets the counter to
                    // 0 and sets "interstitialShown". Later ads then wait for the second
                    // threshold.
                    if (AppController.preferences.getBoolean("interstitialShown", false)) {

                        if (interstitialCount >= this.getResources().getInteger(R.integer.admob_interstital_count)) {
                            interstitialCount = 0;
                            interstitialAd.show();
                        }

                    } else {

                        if (interstitialCount >= this.getResources().getInteger(R.integer.admob_interstital_first_count)) {
                            interstitialCount = 0;
                            AppController.preferences.edit().putBoolean("interstitialShown", true).apply();
                            interstitialAd.show();
                        }

                    }

                    AppController.preferences.edit().putInt("interstitialCount", interstitialCount).apply();

                }

            }

        }

        // Runs on every resume, so returning from ChatActivity or LoginActivity shows the current
        // chats and blocks.
        loadMessages();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AppController.logDebug("onSaveInstanceState");

        // After a state save, showEmptyState on this instance no longer animates the image; a
        // recreated instance sets the flag back to true in onCreate.
        animationPending = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!hasFocus) {
            AppController.logDebug("FOCUS LOST");
        }
    }

}
