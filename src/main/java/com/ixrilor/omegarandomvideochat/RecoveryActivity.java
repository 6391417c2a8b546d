/*
 * Account recovery screen: the user types an email, and sendRecoveryEmail posts a signed recover
 * request and reports the answer in dialogs, closing the screen after a success. onCreate binds
 * views, fills localized texts and wires the close and send buttons. The keyboard's Done action
 * also sends. When the window gains focus, the email icon slides in from the left, at most once
 * per creation because of canAnimate. System font scaling is pinned to 1.0, so text keeps its
 * designed size.
 */
package com.ixrilor.omegarandomvideochat;

import android.animation.Animator;
import android.content.Context;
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

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class RecoveryActivity extends AppCompatActivity {
    private Context context;
    private AppCompatActivity activity;

    private TextView titleView;
    private TextView subtitleView;
    private ImageView closeIcon;

    private TextView emailLabel;
    private EditText emailField;
    private ImageView emailIcon;

    private Button sendButton;

    /**
     * Gate for the icon animation. It is true after onCreate and set false once the animation has
     * run or state has been saved, so later focus changes do not replay it.
     */
    private Boolean canAnimate = true;

    private void bindViews() {
        titleView = findViewById(R.id.recovery_title);
        subtitleView = findViewById(R.id.recovery_subtitle);
        closeIcon = findViewById(R.id.recovery_close_icon);

        emailLabel = findViewById(R.id.recovery_field_email_label);
        emailField = findViewById(R.id.recovery_field_email_value);
        emailIcon = findViewById(R.id.recovery_field_email_icon);

        sendButton = findViewById(R.id.recovery_save_button);
    }

    private void setTexts() {
        titleView.setText(AppController.localize("Account recovery"));
        subtitleView.setText(AppController.localize("Insert your email to recover your account."));

        emailLabel.setText(AppController.localize("Email"));
        emailField.setHint(AppController.localize("Insert your email"));

        sendButton.setText(AppController.localize("SEND EMAIL"));
    }

    private void prepareLayout() {

    }

    /**
     * Slides the email icon in from just past the left edge. It moves by its own width plus the
     * margin dimension in pixels, so with a width of 48 and a margin of 16 it travels 64
     * and stops at x = 16.
     */
    private void animateIconIn() {
        if (canAnimate) {
            canAnimate = false;

            // Kept invisible until onAnimationStart, so the icon never flashes at its laid-out
            // spot before sliding.
            emailIcon.setVisibility(View.INVISIBLE);

            // getWidth is zero until the view is laid out, so this relies on being called after
            // the window has focus.
            emailIcon.setX(-emailIcon.getWidth());
            emailIcon.animate().translationXBy(emailIcon.getWidth() + (int) getResources().getDimension(R.dimen.recovery_fields_icon_marginleft)).setDuration(500).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    emailIcon.setVisibility(View.VISIBLE);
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

    private void bindClickListeners() {
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecoveryActivity.this.finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRecoveryEmail();
            }
        });
    }

    private void setupExtras() {

    }

    private void sendRecoveryEmail() {
        if (emailField.getText().toString().length() >= 6) {
            final SweetAlertDialog dialog = AppController.showLoadingDialog(context);

            final RequestParams params = new RequestParams();

            params.put("action", "recover");
            params.put("bundle_id", AppController.bundleId);
            params.put("bundle_version", AppController.bundleVersion);
            params.put("email", emailField.getText().toString());
            // The hash is computed from the parameters as they stand, so it is added after all the
            // others.
            params.put("hash", AppController.computeRequestHash(params));

            final String url = AppController.apiUrl;
            AppController.logDebug(url + " - PARAMS: " + params.toString());

            final AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10);
            // Both outcomes dismiss the loading dialog before showing their own.
            client.post(url, params, new AppController.JsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        AppController.dismissDialog(dialog);
                        // A reply without a string response field throws and lands in the catch,
                        // which shows the generic error. Only the success dialog's button closes
                        // the screen.
                        if (response.getString("response").equals("success")) {
                            // email sent
                            AppController.showPrettyDialog(context, AppController.localize("Success!"), AppController.localize("You will soon receive a email, follow the steps to recover your account."), AppController.localize("Continue"), new Runnable() {
                                @Override
                                public void run() {
                                    RecoveryActivity.this.finish();
                                }
                            });
                        }
                        else {
                            //	error
                            AppController.showPrettyDialog(context, AppController.localize(""), AppController.localize("This email is not registered. Check your data and retry."), AppController.localize("Continue"), null);
                        }

                    }
                    catch (Exception e) {
                        AppController.logDebug(url + " - ERROR: " + e.toString());
                        AppController.showPrettyDialog(context, AppController.localize("Oops!"), AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    AppController.dismissDialog(dialog);
                    AppController.showPrettyDialog(context, AppController.localize("Oops!"), AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
                }
            });

        }
        else {
            //	error
            AppController.showPrettyDialog(context, AppController.localize(""), AppController.localize("Please insert your email to recover your account."), AppController.localize("Continue"), null);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The configuration is copied with fontScale set to 1.0, so the system font size setting
        // does not resize this screen's text.
        Configuration override = new Configuration(base.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        this.activity = this;
        // Constructed with the application context before any view setup, since every following
        // step calls AppController.
        new AppController(getApplicationContext());
        setContentView(R.layout.activity_recovery);

        // bindViews must run first, because setTexts and the listeners use the fields it fills.
        bindViews();
        setTexts();
        prepareLayout();
        bindClickListeners();
        setupExtras();

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done and IME_NULL (a hardware Enter, sending on its key down only) both send.
                // Every action returns true, so the field consumes all editor actions.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL
                        && (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    sendRecoveryEmail();
                    return true;
                }
                return true;
            }
        });

        canAnimate = true;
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
        canAnimate = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Each focus gain posts one run 50 ms later, and canAnimate lets only the first of
            // them animate.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            animateIconIn();
                        }
                    },
                    50);
        }
    }
}
