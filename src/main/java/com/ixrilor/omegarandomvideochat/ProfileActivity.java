/*
 * Shows one profile form that serves two cases: signing up a new user, or editing the profile of a
 * user who is already logged in. The "logged_in" preference decides which case applies. onCreate
 * binds the views, fills in localized texts and wires the listeners, then preloads the stored
 * profile when logged in. Gender, avatar and sound settings are chosen in child activities, and
 * their results come back through onActivityResult into the gender, avatar and settingsSound
 * fields. The save request sends those fields with the typed username, password and email. On
 * success the reply is written into AppController.preferences, a chat session starts and a
 * "loggedIn" broadcast goes out; the delete button posts a delete request and clears the session.
 */
package com.ixrilor.omegarandomvideochat;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    /**
     * Both activity and context hold this instance, so code inside anonymous listeners and HTTP
     * callbacks can reach the activity; there, a bare "this" would be the inner object.
     */
    private AppCompatActivity activity;
    private Context context;

    private ImageView backgroundView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView closeIcon;

    private TextView usernameLabel;
    private EditText usernameValue;
    private ImageView usernameIcon;

    private TextView passwordLabel;
    private EditText passwordValue;
    private ImageView passwordIcon;

    private TextView emailLabel;
    private EditText emailValue;
    private ImageView emailIcon;

    private LinearLayout genderContainer;
    private TextView genderLabel;
    private TextView genderValue;
    private ImageView genderIcon;

    private LinearLayout avatarContainer;
    private TextView avatarLabel;
    private TextView avatarValue;
    private ImageView avatarIcon;

    private LinearLayout settingsContainer;
    private TextView settingsLabel;
    private TextView settingsValue;
    private ImageView settingsIcon;

    private Button saveButton;
    private Button deleteButton;

    /**
     * Lets the slide-in of the field icons run at most once per created instance; onCreate sets it
     * true and both animateFieldsIn and onSaveInstanceState clear it.
     */
    private Boolean shouldAnimate = true;
    /**
     * 0 means no gender chosen yet, and the save button refuses to submit with 0. The value 1
     * shows "Man", and onCreate picks the "woman" drawables only for 2.
     */
    private int gender = 0;
    /**
     * Number appended to the "man" or "woman" prefix to form the avatar drawable name; for example
     * gender 2 with avatar 3 gives "woman3".
     */
    private int avatar = 1;
    /**
     * Passed to the settings screen as "settingsValue", updated from its result and saved as
     * "profileSettingsSound" after a successful save.
     */
    private int settingsSound = 0;

    /**
     * Changing gender resets avatar to 1 and shows the matching first drawable, because avatar
     * numbers only mean something within one gender's set. Picking the same gender again does
     * nothing, so the current avatar is kept. Example: gender 1 with avatar 4, then 2 is chosen:
     * avatar becomes 1 and the icon shows woman1.
     */
    private void setGender(int sex) {
        if (gender != sex) {
            gender = sex;
            avatar = 1;
            if (gender == 1) {
                genderValue.setText(AppController.localize("Man"));
                avatarIcon.setImageResource(R.drawable.man1);
            }
            else {
                genderValue.setText(AppController.localize("Woman"));
                avatarIcon.setImageResource(R.drawable.woman1);
            }
        }
    }

    /**
     * Builds the drawable name from the gender prefix and the number, then looks it up by name
     * with getIdentifier, which gives 0 when no such drawable exists. Without a gender it first
     * forces gender 1, which also sets avatar to 1. Example: gender 0 and value 4 give gender 1,
     * then avatar 4 and drawable "man4"; with value 1 only man1 from setGender is shown.
     */
    private void setAvatar(int value) {
        if (gender == 0) setGender(1);
        if (avatar != value) {
            avatar = value;
            String drawableName = (gender == 1 ? "man": "woman") + avatar;
            int imageIconId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            avatarIcon.setImageResource(imageIconId);
        }
    }

    /**
     * Only stores the value; nothing on screen depends on it.
     */
    private void setSettingsSound(int sound) {
        if (settingsSound != sound) {
            settingsSound = sound;
        }
    }

    /**
     * Copies the base configuration and pins fontScale to 1.0, so the system font size setting
     * does not scale this screen's text and the fixed layout keeps its proportions.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        final Configuration override = new Configuration(base.getResources().getConfiguration());
        override.fontScale = 1.0F;
        applyOverrideConfiguration(override);
    }

    /**
     * Sends each child activity's result to the matching setter by request code, and only when it
     * returned RESULT_OK, so a cancelled picker leaves the current values as they are. The
     * defaults used when an extra is missing are gender 1, avatar 1 and sound 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == AppController.genderRequestCode) {
            if (resultCode == RESULT_OK) {
                setGender(intent.getIntExtra("genderValue", 1));
            }
        }
        else if (requestCode == AppController.avatarRequestCode)  {
            if (resultCode == RESULT_OK) {
                setAvatar(intent.getIntExtra("avatarValue", 1));
            }
        }
        else if (requestCode == AppController.settingsRequestCode)  {
            if (resultCode == RESULT_OK) {
                setSettingsSound(intent.getIntExtra("settingsValue", 0));
            }
        }
    }

    /**
     * The order matters: views must be bound before texts and listeners use them, and the
     * logged-in preload runs last so it overwrites the placeholder texts set by
     * applyLocalizedTexts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = this;
        this.activity = this;

        // Sets up the shared application state
        new AppController(getApplicationContext());
        setContentView(R.layout.activity_profile);

        bindViews();
        applyLocalizedTexts();

        setupPlaceholder();
        setupListeners();
        setupOptional();

        // Reset on every creation, so a recreated activity plays the icon slide-in again even if
        // onSaveInstanceState cleared the flag earlier.
        shouldAnimate = true;
        // For a logged-in user, the form is filled from the values stored by an earlier successful
        // save.
        if (AppController.preferences.getBoolean("logged_in", false)) {
            // The username can't be edited once the account exists; the update request still sends
            // it from this field.
            usernameValue.setEnabled(false);
            usernameValue.setText(AppController.preferences.getString("profileUsername", ""));
            passwordValue.setText(AppController.preferences.getString("profilePassword", ""));
            emailValue.setText(AppController.preferences.getString("profileEmail", ""));

            // Runs after setupListeners because setOnClickListener makes a view clickable again;
            // clearing it here keeps the gender picker closed for existing accounts.
            genderContainer.setClickable(false);
            gender = AppController.preferences.getInt("profileGender", 0);
            if (gender == 1) genderValue.setText(AppController.localize("Man"));
            else genderValue.setText(AppController.localize("Woman"));

            // Example: stored gender 2 and avatar 5 give "woman5". Any other gender value uses the
            // "man" prefix.
            String drawableName = gender == 2 ? "woman": "man";
            avatar = AppController.preferences.getInt("profileAvatar", 0);
            drawableName += avatar;
            int imageIconId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            avatarIcon.setImageResource(imageIconId);

            settingsSound = AppController.preferences.getInt("profileSettingsSound", 0);

            // The delete button only shows for a logged-in user; deleteAccount checks the same
            // preference again.
            deleteButton.setVisibility(View.VISIBLE);
        } else deleteButton.setVisibility(View.GONE);
    }

    /**
     * Every view field is null until this runs, so it must stay first among the setup calls.
     */
    private void bindViews() {
        backgroundView = findViewById(R.id.profile_background);
        titleView = findViewById(R.id.profile_title);
        subtitleView = findViewById(R.id.profile_subtitle);
        closeIcon = findViewById(R.id.profile_close_icon);

        usernameLabel = findViewById(R.id.profile_field_username_label);
        usernameValue = findViewById(R.id.profile_field_username_value);
        usernameIcon = findViewById(R.id.profile_field_username_icon);

        passwordLabel = findViewById(R.id.profile_field_password_label);
        passwordValue = findViewById(R.id.profile_field_password_value);
        passwordIcon = findViewById(R.id.profile_field_password_icon);

        emailLabel = findViewById(R.id.profile_field_email_label);
        emailValue = findViewById(R.id.profile_field_email_value);
        emailIcon = findViewById(R.id.profile_field_email_icon);

        genderLabel = findViewById(R.id.profile_field_gender_label);
        genderValue = findViewById(R.id.profile_field_gender_value);
        genderIcon = findViewById(R.id.profile_field_gender_icon);

        avatarLabel = findViewById(R.id.profile_field_avatar_label);
        avatarValue = findViewById(R.id.profile_field_avatar_value);
        avatarIcon = findViewById(R.id.profile_field_avatar_icon);

        settingsLabel = findViewById(R.id.profile_field_settings_label);
        settingsValue = findViewById(R.id.profile_field_settings_value);
        settingsIcon = findViewById(R.id.profile_field_settings_icon);

        saveButton = findViewById(R.id.profile_save_button);
        deleteButton = findViewById(R.id.profile_delete_button);

        genderContainer = findViewById(R.id.profile_field_gender_container);
        avatarContainer = findViewById(R.id.profile_field_avatar_container);
        settingsContainer = findViewById(R.id.profile_field_settings_container);
    }

    /**
     * The subtitle follows the same "logged_in" check as onCreate, so it explains either editing
     * or registering.
     */
    private void applyLocalizedTexts() {
        titleView.setText(AppController.localize("Profile"));
        if (AppController.preferences.getBoolean("logged_in", false)) subtitleView.setText(AppController.localize("Edit your profile, change your password or edit your avatar in just a few taps."));
        else subtitleView.setText(AppController.localize("Please fill in all the required fields and tap REGISTER to create your account."));

        usernameLabel.setText(AppController.localize("Username"));
        passwordLabel.setText(AppController.localize("Password"));
        emailLabel.setText(AppController.localize("Email"));
        genderLabel.setText(AppController.localize("Gender"));
        avatarLabel.setText(AppController.localize("Avatar"));
        settingsLabel.setText(AppController.localize("Settings"));

        usernameValue.setHint(AppController.localize("Insert your username"));
        passwordValue.setHint(AppController.localize("Insert your password"));
        emailValue.setHint(AppController.localize("Insert your email"));
        // Placeholder text that onCreate replaces with "Man" or "Woman" for a logged-in user, and
        // setGender replaces once a gender is picked.
        genderValue.setText(AppController.localize("Select your gender"));
        avatarValue.setText(AppController.localize("Select your avatar"));
        settingsValue.setText(AppController.localize("Customize your options"));

        saveButton.setText(AppController.localize("SAVE"));

        deleteButton.setText(AppController.localize("Permanently delete your account"));
    }

    private void setupPlaceholder() {

    }

    /**
     * Installs every click handler. The gender, avatar and settings handlers open child screens
     * whose results come back through onActivityResult.
     */
    private void setupListeners() {
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A global switch in AppController can turn saving off entirely; the tap is then
                // ignored without any dialog.
                if (AppController.profileSaveDisabled) return;
                String title, message;
                // All three required inputs must be present first: non-empty username, non-empty
                // password and a chosen gender. Email may be empty and is sent as typed.
                if ((usernameValue.getText().toString().length()) > 0 && (passwordValue.getText().toString().length()) > 0 && gender > 0) {
                    // Both values need at least six characters; for example the username "alice"
                    // (5) stops here with a dialog and sends no request.
                    if (usernameValue.getText().toString().length() < 6 || passwordValue.getText().toString().length() < 6) {
                        title = AppController.localize("Oops!");
                        // Kept untranslated in the variable and localized when shown, like the
                        // message in the required-fields branch.
                        message = "Username and password must be at least 6 characters long.";
                        AppController.showPrettyDialog(activity, title, AppController.localize(message), AppController.localize("Continue"),null);
                        return;
                    }

                    // The loading dialog stays up until one of the HTTP callbacks below dismisses
                    // it.
                    final SweetAlertDialog loadingDialog = AppController.showLoadingDialog(activity);
                    RequestParams params = new RequestParams();
                    // An update identifies the account by the stored user id and the stored
                    // current password. A sign-up has no id yet, so it sends the typed password as
                    // "password".
                    if (AppController.preferences.getBoolean("logged_in", false)) {
                        params.put("action", "profile");
                        params.put("bundle_id", AppController.bundleId);
                        params.put("bundle_version", AppController.bundleVersion);
                        params.put("id", AppController.preferences.getString("profileUserId", ""));
                        params.put("password", AppController.preferences.getString("profilePassword", ""));
                    }
                    else {
                        params.put("action", "signup");
                        params.put("bundle_id", AppController.bundleId);
                        params.put("bundle_version", AppController.bundleVersion);
                        params.put("password", passwordValue.getText().toString());
                    }
                    // These fields are shared by both actions; "newpassword" always carries the
                    // typed password, so an update also replaces the password with what is in the
                    // field.
                    params.put("username", usernameValue.getText().toString());
                    params.put("newpassword", passwordValue.getText().toString());
                    params.put("email", emailValue.getText().toString());
                    params.put("gender", gender+"");
                    params.put("avatar", avatar+"");
                    params.put("language_id", Locale.getDefault().getLanguage());
                    params.put("tz", AppController.timezoneOffset);
                    // Added last because the hash is computed from the params built so far; any
                    // parameter added after this line would not be covered by it.
                    params.put("hash", AppController.computeRequestHash(params));
                    // Parameters hold passwords, so they are not written to the log
                    AppController.logDebug("https://api.videochat.example/app/api.php - PARAMS: <hidden>");

                    AsyncHttpClient httpClient = new AsyncHttpClient();
                    httpClient.setTimeout(10);
                    // The handler's callbacks touch views and dialogs directly and rely on being
                    // delivered where UI work is allowed.
                    httpClient.post(AppController.apiUrl, params, new AppController.JsonResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            AppController.dismissDialog(loadingDialog);
                            AppController.showPrettyDialog(activity, AppController.localize("Oops!"), AppController.localize("There has been an error during the process. Please retry."), AppController.localize("Continue"), null);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            AppController.dismissDialog(loadingDialog);
                            try {
                                // getString throws when "response" is missing, which lands in the
                                // catch at the end and shows the generic error dialog.
                                if (response.getString("response").equals("success")) {
                                    boolean showEula = true;
                                    // Sign-up branch: the whole account record and the ad-related
                                    // configuration are copied from "content" into preferences.
                                    if (!AppController.preferences.getBoolean("logged_in", false)) {
                                        // Each key is saved in its own try, so a missing or
                                        // mistyped field in the reply skips only that preference
                                        // while the rest are still written.
                                        try {AppController.preferences.edit().putString("profileUserId", response.getJSONObject("content").getString("id")).apply();} catch (Exception e) {}
                                        // The password is taken from the form, not the reply,
                                        // because later update and delete requests send it back as
                                        // "password".
                                        try {AppController.preferences.edit().putString("profilePassword", passwordValue.getText().toString()).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putString("profileEmail", response.getJSONObject("content").getString("email")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putString("profileUsername", response.getJSONObject("content").getString("username")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putInt("profileGender", response.getJSONObject("content").getInt("gender")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putInt("profileAvatar", response.getJSONObject("content").getInt("avatar")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putString("profileLanguageId", response.getJSONObject("content").getString("language_id")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putString("profileFirebaseEmail", response.getJSONObject("content").getString("firebase_email")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putString("profileFirebasePassword", response.getJSONObject("content").getString("firebase_password")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putString("profileBlocked", response.getJSONObject("content").getJSONArray("blocked").toString()).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putString("profileDate", response.getJSONObject("content").getString("ts_insert")).apply();} catch (Exception e) {}

                                        try {AppController.preferences.edit().putInt("rateIsEnabled", response.getJSONObject("content").getInt("rate")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putString("admobAppId", response.getJSONObject("content").getString("admob_app_id_android")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putString("admobBannerId", response.getJSONObject("content").getString("admob_banner_android")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putString("admobInterstitialId", response.getJSONObject("content").getString("admob_interstitial_android")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putInt("admobInterstitialCounter", response.getJSONObject("content").getInt("admob_interstitial_counter")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putInt("admobInterstitialFirstCounter", response.getJSONObject("content").getInt("admob_interstitial_first_counter")).apply();} catch (Exception e) {}
                                        // Written last in this branch, after every profile key it
                                        // depends on.
                                        try {AppController.preferences.edit().putBoolean("logged_in", true).apply();} catch (Exception e) {}
                                    }
                                    else {
                                        // Update branch: only password, email and avatar are
                                        // refreshed; username and gender could not change on this
                                        // screen. No EULA is shown again.
                                        showEula = false;
                                        // Storing the new password means the next update or delete
                                        // authenticates with the value just set through
                                        // "newpassword".
                                        try {AppController.preferences.edit().putString("profilePassword", passwordValue.getText().toString()).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putString("profileEmail", response.getJSONObject("content").getString("email")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putInt("profileAvatar", response.getJSONObject("content").getInt("avatar")).apply();} catch (Exception e) {}
                                        try {AppController.preferences.edit().putBoolean("logged_in", true).apply();} catch (Exception e) {}
                                    }

                                    // The sound setting is saved for both sign-up and update, from
                                    // the local field rather than the reply.
                                    try {AppController.preferences.edit().putInt("profileSettingsSound", settingsSound).apply();} catch (Exception e) {}

                                    AppController.logDebug("logged in");
                                    // A chat session starts for both a fresh sign-up and an
                                    // update, before this screen closes.
                                    AppController.startChatSession();
                                    // Other components registered on the local broadcast manager
                                    // for "loggedIn" learn about the new login state through this
                                    // intent.
                                    LocalBroadcastManager.getInstance(AppController.appContext).sendBroadcast(new Intent("loggedIn"));

                                    // After a sign-up the activity only finishes once the user
                                    // accepts the EULA dialog; after an update it finishes
                                    // straight away.
                                    if (showEula) AppController.showPrettyDialog(context, AppController.localize("EULA"), AppController.localize("I confirm that i am an adult, at least 18 (eighteen) years of age or older and i will use this application responsibly. I will not post any sexual photos or text in my profile. I will not harass, abuse or threaten other users in any way. I will not exchange any content that could cause offence. I will not engage in any unlawful activities. I will not solicit, advertise or sell any services on this application. I have fully reviewed the TERMS OF USE (the full version is found by visiting " + AppController.termsUrl + "). I understand that any violation of any of this terms will result in the immediate termination of my account."), AppController.localize("I understand and agree"), new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                                    else finish();
                                }
                                else {
                                    String title, message;
                                    // Known server rejection codes get specific messages; any
                                    // other code, including an empty one, falls to the generic
                                    // retry dialog.
                                    if (response.getString("response").equals("explicit")) {
                                        title = AppController.localize("Oops!");
                                        message = AppController.localize("This username contains bad words, emails or phone numbers. Please change your username and retry.");
                                        AppController.showPrettyDialog(activity, title, message, AppController.localize("Continue"), null);
                                    } else if (response.getString("response").equals("dupusername")) {
                                        title = AppController.localize("Oops!");
                                        message = AppController.localize("This username is already taken, please try another one.");
                                        AppController.showPrettyDialog(activity, title, message, AppController.localize("Continue"), null);
                                    } else if (response.getString("response").equals("existingemail")) {
                                        title = AppController.localize("Oops!");
                                        message = AppController.localize("This username is already taken, please try another one.");
                                        AppController.showPrettyDialog(activity, title, message, AppController.localize("Continue"), null);
                                    } else {
                                        title = AppController.localize("Oops!");
                                        message = AppController.localize("There has been an error during the process. Please retry.");
                                        AppController.showPrettyDialog(activity, title, message, AppController.localize("Continue"), null);
                                    }
                                }
                            } catch (Exception e) {
                                // A malformed reply, such as a missing "response" key, is logged
                                // with the exception text and reported with a generic dialog.
                                AppController.logDebug("https://api.videochat.example/app/api.php - ERROR: " + e.toString());
                                AppController.showPrettyDialog(activity, AppController.localize("Oops!"), AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
                            }
                        }
                    });
                }
                else {
                    // Reached when any required input is missing, before the length check.
                    title = AppController.localize("Oops!");
                    message = "You must enter a username, a password and a gender to complete sign up.";
                    AppController.showPrettyDialog(activity, title, AppController.localize(message), AppController.localize("Continue"),null);
                }
            }
        });

        // Passes the current gender so the picker can start from it; the choice returns under
        // genderRequestCode.
        genderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileGenderActivity.class);
                intent.putExtra("genderValue", gender);
                startActivityForResult(intent, AppController.genderRequestCode);
            }
        });

        // The avatar picker receives both the gender and the current avatar number; its result
        // goes through setAvatar, which forces gender 1 if none was chosen yet.
        avatarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileAvatarActivity.class);
                intent.putExtra("genderValue", gender);
                intent.putExtra("avatarValue", avatar);
                startActivityForResult(intent, AppController.avatarRequestCode);
            }
        });

        // Sends the current sound value out and gets the new one back under settingsRequestCode.
        settingsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileSettingsActivity.class);
                intent.putExtra("settingsValue", settingsSound);
                startActivityForResult(intent, AppController.settingsRequestCode);
            }
        });

        // Deletion needs a second confirmation; only the confirm button runs deleteAccount, and
        // Cancel passes no action.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.showPrettyDialogWithCancel(activity, AppController.localize("Delete your account"), AppController.localize("If you proceed your account will be permanently deleted. This action cannot be undone!"), AppController.localize("Confirm and delete"), new Runnable() {
                    @Override
                    public void run() {
                        deleteAccount();
                    }
                },AppController.localize("Cancel"), null);
            }
        });
    }

    private void setupOptional() {

    }

    /**
     * Each icon is hidden, moved just off its left edge by its own width, then slid right by width
     * plus the margin dimen, so it ends at the margin. Example: width 48 and margin 16 start it at
     * x -48 and move it by 64 to x 16. Delays grow by 100 ms per row and each slide lasts 300 ms,
     * so the last icon settles 800 ms after the first starts.
     */
    private void animateFieldsIn() {
        if (shouldAnimate) {
            // Cleared before any animation starts, so the later focus changes caused by dialogs
            // and child screens do not replay the slide-in.
            shouldAnimate = false;

            // Hidden first so the icons don't flash at their layout positions before sliding; each
            // one is made visible again in its onAnimationStart.
            usernameIcon.setVisibility(View.INVISIBLE);
            passwordIcon.setVisibility(View.INVISIBLE);
            emailIcon.setVisibility(View.INVISIBLE);
            genderIcon.setVisibility(View.INVISIBLE);
            avatarIcon.setVisibility(View.INVISIBLE);
            settingsIcon.setVisibility(View.INVISIBLE);

            // Uses the measured width, which is only non-zero after layout; the delayed post in
            // onWindowFocusChanged makes sure it has run.
            usernameIcon.setX(usernameIcon.getWidth() * -1);
            passwordIcon.setX(passwordIcon.getWidth() * -1);
            emailIcon.setX(emailIcon.getWidth() * -1);
            genderIcon.setX(genderIcon.getWidth() * -1);
            avatarIcon.setX(avatarIcon.getWidth() * -1);
            settingsIcon.setX(settingsIcon.getWidth() * -1);

            // translationXBy is relative to the position set just above, so the two steps only
            // work together and in this order.
            usernameIcon.animate().translationXBy(usernameIcon.getWidth() + (int) getResources().getDimension(R.dimen.profile_fields_icon_marginleft)).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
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

            // Same slide with a 100 ms start delay; each following row adds another 100 ms.
            passwordIcon.animate().translationXBy(passwordIcon.getWidth() + (int) getResources().getDimension(R.dimen.profile_fields_icon_marginleft)).setStartDelay(100).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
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

            emailIcon.animate().translationXBy(emailIcon.getWidth() + (int) getResources().getDimension(R.dimen.profile_fields_icon_marginleft)).setStartDelay(200).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    emailIcon.setVisibility(View.VISIBLE);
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

            genderIcon.animate().translationXBy(genderIcon.getWidth() + (int) getResources().getDimension(R.dimen.profile_fields_icon_marginleft)).setStartDelay(300).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    genderIcon.setVisibility(View.VISIBLE);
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

            avatarIcon.animate().translationXBy(avatarIcon.getWidth() + (int) getResources().getDimension(R.dimen.profile_fields_icon_marginleft)).setStartDelay(400).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    avatarIcon.setVisibility(View.VISIBLE);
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

            settingsIcon.animate().translationXBy(settingsIcon.getWidth() + (int) getResources().getDimension(R.dimen.profile_fields_icon_marginleft)).setStartDelay(500).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    settingsIcon.setVisibility(View.VISIBLE);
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

    /**
     * Re-checks the login preference, so nothing is sent without a stored account. It
     * authenticates with the stored id and password, like a profile update.
     */
    private void deleteAccount() {
        if (AppController.preferences.getBoolean("logged_in", false)) {
            final SweetAlertDialog loadingDialog = AppController.showLoadingDialog(activity);
            RequestParams params = new RequestParams();
            params.put("action", "delete");
            params.put("bundle_id", AppController.bundleId);
            params.put("bundle_version", AppController.bundleVersion);
            params.put("id", AppController.preferences.getString("profileUserId", ""));
            params.put("password", AppController.preferences.getString("profilePassword", ""));
            // As in the save request, the hash must be the last parameter added so it covers all
            // the others.
            params.put("hash", AppController.computeRequestHash(params));
            // Parameters hold the password, so they are not written to the log
            AppController.logDebug("https://api.videochat.example/app/api.php - PARAMS: <hidden>");

            AsyncHttpClient httpClient = new AsyncHttpClient();
            httpClient.setTimeout(10);
            httpClient.post(AppController.apiUrl, params, new AppController.JsonResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    AppController.dismissDialog(loadingDialog);
                    AppController.showPrettyDialog(activity, AppController.localize("Oops!"), AppController.localize("There has been an error during the process. Please retry."), AppController.localize("Continue"), null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    AppController.dismissDialog(loadingDialog);
                    try {
                        // Only the exact "success" code counts; any other code gets the generic
                        // retry dialog and the account data stays in place.
                        if (response.getString("response").equals("success")) {
                            AppController.showPrettyDialog(context, AppController.localize("Success!"), AppController.localize("Your account has been permanently deleted."), AppController.localize("Continue"), new Runnable() {
                                @Override
                                public void run() {
                                    // The session is cleared only when the user dismisses the
                                    // success dialog, and the screen closes right after.
                                    AppController.clearSession();
                                    finish();
                                }
                            });
                        }
                        else {
                            AppController.showPrettyDialog(activity, AppController.localize("Oops!"), AppController.localize("There has been an error during the process. Please retry."), AppController.localize("Continue"), null);
                        }
                    } catch (Exception e) {
                        AppController.logDebug("https://api.videochat.example/app/api.php - ERROR: " + e.toString());
                        AppController.showPrettyDialog(activity, AppController.localize("Oops!"), AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clearing shouldAnimate means that when the screen returns to the foreground in this same
     * instance, regaining focus does not replay the slide-in.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppController.logDebug("onSaveInstanceState");
        shouldAnimate = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Focus first arrives after the window is laid out, so icon widths can be measured here. The
     * 50 ms delay gives layout extra time; the handler is created on the main thread, so the
     * runnable runs there.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus does nothing, and later focus gains are absorbed by the shouldAnimate check
        // inside animateFieldsIn.
        if (hasFocus)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateFieldsIn();
                }
            }, 50);
    }
}
