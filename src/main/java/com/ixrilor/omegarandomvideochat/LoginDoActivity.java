/*
 * Runs a login screen that checks the username and password are each at least six characters, then
 * posts them with fixed action and bundle fields and a computed hash to AppController.apiUrl.
 * onCreate binds the views, sets localized texts and wires the listeners. When the window first
 * gains focus, the two field icons slide in once, guarded by animationPending. A success reply
 * copies the profile and ad settings into AppController.preferences, sets logged_in, starts a chat
 * session, broadcasts loggedIn and closes the screen. A banned reply sets is_banned and broadcasts
 * userBanned instead.
 */
package com.ixrilor.omegarandomvideochat;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LoginDoActivity extends AppCompatActivity {

    /**
     * Both context and activity refer to this instance; the anonymous callbacks use context to
     * show dialogs and to start RecoveryActivity.
     */
    private Context context;
    private AppCompatActivity activity;

    private TextView title;
    private TextView subtitle;
    private ImageView closeIcon;

    private TextView usernameLabel;
    private EditText usernameField;
    private ImageView usernameIcon;
    private TextView passwordLabel;
    private EditText passwordField;
    private ImageView passwordIcon;

    private Button saveButton;
    private Button recoveryButton;

    /**
     * True means the icon slide-in has not run yet. onCreate arms it; animateFieldsIn and
     * onSaveInstanceState clear it, so later focus gains do not replay the animation.
     */
    private Boolean animationPending = true;

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(newBase);
        // Copies the current configuration rather than editing the shared one, then pins fontScale
        // to 1.0 so the system font-size setting does not scale this screen's text.
        Configuration newConfig = new Configuration(newBase.getResources().getConfiguration());
        newConfig.fontScale = 1.0f;
        applyOverrideConfiguration(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        activity = this;

        // Created before any AppController.localize call below; the instance itself is not kept.
        new AppController(getApplicationContext());

        setContentView(R.layout.activity_logindo);

        bindViews();
        applyLocalizedTexts();

        prepareLayout();

        setClickListeners();

        setupHook();

        // Only the username field gets this listener. Done or unspecified (which a hardware Enter
        // key can report) submits the form, and Next moves focus to the password field. Returning
        // true for every action consumes it, so the default editor handling never runs here.
        usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    attemptLogin();
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordField.requestFocus();
                }
                return true;
            }
        });

        // Arms the one-time icon animation that onWindowFocusChanged triggers.
        animationPending = true;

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
        // Clearing the flag here means that once state has been saved, for example on going to the
        // background, regaining focus does not slide the icons in again.
        animationPending = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Fires on every focus gain, after a 50 ms delay on the main looper; animateFieldsIn
            // reads view widths, and the flag inside it makes repeated calls do nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateFieldsIn();
                }
            }, 50);
        }
    }

    private void bindViews() {
        title = findViewById(R.id.logindo_title);
        subtitle = findViewById(R.id.logindo_subtitle);
        closeIcon = findViewById(R.id.logindo_close_icon);

        usernameLabel = findViewById(R.id.logindo_field_username_label);
        usernameField = findViewById(R.id.logindo_field_username_value);
        usernameIcon = findViewById(R.id.logindo_field_username_icon);
        passwordLabel = findViewById(R.id.logindo_field_password_label);
        passwordField = findViewById(R.id.logindo_field_password_value);
        passwordIcon = findViewById(R.id.logindo_field_password_icon);

        saveButton = findViewById(R.id.logindo_save_button);
        recoveryButton = findViewById(R.id.logindo_recovery_button);
    }

    private void applyLocalizedTexts() {
        title.setText(AppController.localize("Log In"));
        subtitle.setText(AppController.localize("Insert your username and password and tap login to continue."));

        usernameLabel.setText(AppController.localize("Username"));
        passwordLabel.setText(AppController.localize("Password"));
        usernameField.setHint(AppController.localize("Insert your username"));
        passwordField.setHint(AppController.localize("Insert your password"));

        saveButton.setText(AppController.localize("SAVE"));
        recoveryButton.setText(AppController.localize("Forgot your account? Recover it now."));
    }

    private void prepareLayout(){

    }

    private void animateFieldsIn(){

        // Worked example: with a 48 px icon and a 16 px margin dimension, setX(-48) puts the icon
        // just off the left edge, and translating by 48 + 16 = 64 ends it at x = 16.
        if(animationPending) {
            animationPending = false;

            // Icons stay hidden until their animator actually starts, so neither one is seen
            // parked off-screen, including the password icon during its 200 ms start delay.
            usernameIcon.setVisibility(View.INVISIBLE);
            passwordIcon.setVisibility(View.INVISIBLE);

            usernameIcon.setX(-usernameIcon.getWidth());
            passwordIcon.setX(-passwordIcon.getWidth());

            // getDimension returns pixels as a float; the int cast drops any fraction before it is
            // added to the width.
            usernameIcon.animate().translationXBy(usernameIcon.getWidth()+(int) getResources().getDimension(R.dimen.logindo_fields_icon_marginleft)).setDuration(500).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    usernameIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // The 200 ms start delay staggers the password icon behind the username icon; both
            // take 500 ms.
            passwordIcon.animate().translationXBy(passwordIcon.getWidth()+(int) getResources().getDimension(R.dimen.logindo_fields_icon_marginleft)).setStartDelay(200).setDuration(500).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    passwordIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }

    }

    private void setClickListeners() {

        closeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Closes without logging in and sends no broadcast.
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                attemptLogin();
            }
        });


        recoveryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Finishing after the start means Back from the recovery screen does not return
                // here.
                Intent i = new Intent(context, RecoveryActivity.class);
                startActivity(i);
                finish();
            }
        });

    }

    private void setupHook() {

    }

    private void attemptLogin(){

        // Lengths are counted on the raw text without trimming, so spaces count. "alice" (5
        // characters) fails and falls through to the dialog in the else branch.
        if(usernameField.getText().toString().length() >= 6 && passwordField.getText().toString().length() >= 6){

            // Declared final so both response callbacks can dismiss the same dialog.
            final SweetAlertDialog loadingDialog = AppController.showLoadingDialog(context);

            RequestParams params = new RequestParams();

            // DEFAULT PARAMS
            params.put("action", "login");
            // These come from static AppController fields and go with every login request
            // alongside the action.
            params.put("bundle_id", AppController.bundleId);
            params.put("bundle_version", AppController.bundleVersion);

            // CUSTOM PARAMS

            params.put("username", usernameField.getText().toString());
            // The hash is computed right after this over the params collected so far, so any field
            // put after that point would not be covered by it.
            params.put("password", passwordField.getText().toString());

            // COMPUTE HASH
            params.put("hash", AppController.computeRequestHash(params));

            // parameters are not logged since they contain the password
            AppController.logDebug("https://api.vendor.example/service/api.php - PARAMS: action=login");

            AsyncHttpClient client = new AsyncHttpClient();

            client.setTimeout(10);

            // The handler parses the reply as a JSON object. Transport errors or non-2xx statuses
            // go to onFailure; everything else goes to onSuccess.
            client.post(AppController.apiUrl, params, new AppController.JsonResponseHandler() {

                @Override
                public void onSuccess(int status, Header[] headers, JSONObject result) {

                    // The loading dialog is dismissed first. A reply without a "response" string,
                    // or any exception thrown outside the per-key blocks, ends in the generic
                    // error dialog in the catch below.
                    try {
                        AppController.dismissDialog(loadingDialog);

                        if(result.getString("response").equals("success")) {

                            // Each preference is written in its own try block, so a missing or
                            // wrongly typed field in "content" skips only that key and keeps
                            // whatever value was stored before. The other keys are still saved.
                            try {
                                AppController.preferences.edit().putString("profileUserId", result.getJSONObject("content").getString("id")).apply();
                            } catch (Exception e){

                            }
                            try {
                                AppController.preferences.edit().putString("profileEmail", result.getJSONObject("content").getString("email")).apply();
                            } catch (Exception e){

                            }
                            try {
                                AppController.preferences.edit().putString("profileUsername", result.getJSONObject("content").getString("username")).apply();
                            } catch (Exception e){

                            }
                            try {
                                // Taken from the password field the user typed, not from the
                                // reply.
                                AppController.preferences.edit().putString("profilePassword", passwordField.getText().toString()).apply();
                            } catch (Exception e){

                            }
                            try {
                                AppController.preferences.edit().putInt("profileGender", result.getJSONObject("content").getInt("gender")).apply();
                            } catch (Exception e){

                            }
                            try {
                                AppController.preferences.edit().putInt("profileAvatar", result.getJSONObject("content").getInt("avatar")).apply();
                            } catch (Exception e){

                            }
                            try {
                                AppController.preferences.edit().putString("profileLanguageId", result.getJSONObject("content").getString("language_id")).apply();
                            } catch (Exception e){

                            }
                            try {
                                AppController.preferences.edit().putString("profileFirebaseEmail", result.getJSONObject("content").getString("firebase_email")).apply();
                            } catch (Exception e){

                            }
                            try {
                                AppController.preferences.edit().putString("profileFirebasePassword", result.getJSONObject("content").getString("firebase_password")).apply();
                            } catch (Exception e){

                            }
                            try {
                                // The "blocked" array is saved as its JSON text, so readers must
                                // parse it back into an array.
                                AppController.preferences.edit().putString("profileBlocked", result.getJSONObject("content").getJSONArray("blocked").toString()).apply();
                            } catch (Exception e){

                            }
                            try {
                                AppController.preferences.edit().putString("profileDate", result.getJSONObject("content").getString("ts_insert")).apply();
                            } catch (Exception e){

                            }
                            try {
                                // The integer from "rate" is stored under rateIsEnabled as an int,
                                // not a boolean.
                                AppController.preferences.edit().putInt("rateIsEnabled", result.getJSONObject("content").getInt("rate")).apply();
                            } catch (Exception e){

                            }

                            try {
                                // The ad identifiers and interstitial counters come from the
                                // server per login and overwrite any earlier values.
                                AppController.preferences.edit().putString("admobAppId", result.getJSONObject("content").getString("admob_app_id_android")).apply();
                            } catch (Exception e){

                            }
                            try {
                                AppController.preferences.edit().putString("admobBannerId", result.getJSONObject("content").getString("admob_banner_android")).apply();
                            } catch (Exception e){

                            }
                            try {
                                AppController.preferences.edit().putString("admobInterstitialId", result.getJSONObject("content").getString("admob_interstitial_android")).apply();
                            } catch (Exception e){

                            }
                            try {
                                AppController.preferences.edit().putInt("admobInterstitialCounter", result.getJSONObject("content").getInt("admob_interstitial_counter")).apply();
                            } catch (Exception e){

                            }
                            try {
                                AppController.preferences.edit().putInt("admobInterstitialFirstCounter", result.getJSONObject("content").getInt("admob_interstitial_first_counter")).apply();
                            } catch (Exception e){

                            }

                            // Set only after every profile key above has been attempted. The
                            // following steps then run in order: start the chat session, notify
                            // local receivers, close the screen.
                            AppController.preferences.edit().putBoolean("logged_in", true).apply();

                            AppController.startChatSession();

                            // Uses AppController.appContext rather than this activity, so the
                            // broadcast does not depend on this screen, which finishes right
                            // after.
                            LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(new Intent("loggedIn"));

                            finish();


                        }  else if(result.getString("response").equals("banned")){

                            // No profile keys are written on this path; only the ban flag is set
                            // before the userBanned broadcast.
                            AppController.preferences.edit().putBoolean("is_banned", true).apply();
                            LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(new Intent("userBanned"));
                            finish();

                        } else {
                            // Any other "response" value, such as wrong credentials, leaves the
                            // screen open with the fields intact so the user can retry.
                            AppController.showPrettyDialog(context, AppController.localize("Oops!"), AppController.localize("There has been an error while loggin in, please retry."), AppController.localize("Continue"), null);
                        }
                    } catch(Exception e) {

                        // Logs only the exception text and a fixed label, never the request
                        // params.
                        AppController.logDebug("https://api.vendor.example/service/api.php - ERROR: "+e.toString());
                        AppController.showPrettyDialog(context, AppController.localize("Oops!"), AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);

                    }

                }

                @Override
                public void onFailure(int status, Header[] headers, Throwable errorResponse, JSONObject jsonErrorResponse) {
                    // Runs the base handler first, then dismisses the dialog passed in from
                    // attemptLogin and shows the same generic message as a parse error.
                    super.onFailure(status, headers, errorResponse, jsonErrorResponse);

                    AppController.dismissDialog(loadingDialog);
                    AppController.showPrettyDialog(context, AppController.localize("Oops!"), AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);

                }

            });

        } else {

            // Shown without any network call when either field is shorter than six characters.
            AppController.showPrettyDialog(context, AppController.localize("Oops!"), AppController.localize("Please insert your username and password to login. They must be at least 6 characters long."), AppController.localize("Continue"), null);

        }

    }

}
