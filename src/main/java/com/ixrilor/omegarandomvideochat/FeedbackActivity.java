/*
 * Collects a free-text feedback message and posts it to the app's API. The close icon finishes the
 * screen, and both the send button and the keyboard's done action go through submitFeedback.
 * submitFeedback rejects texts under 20 characters locally, otherwise sends an authenticated
 * feedback request and reports the result in a dialog. Only a server answer of "success" closes
 * the screen, and it does so from the thanks dialog's Runnable.
 */
package com.ixrilor.omegarandomvideochat;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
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

public class FeedbackActivity extends AppCompatActivity {

    private AppCompatActivity activity;
    private Context context;

    private TextView titleView;
    private TextView subtitleView;
    private ImageView closeIcon;
    private EditText feedbackField;
    private Button saveButton;

    /**
     * True after onCreate and false once the instance state has been saved.
     */
    private Boolean isResumable = true;



    /**
     * Must run after setContentView, because the views do not exist before the layout is inflated.
     */
    private void bindViews()
    {
        titleView = this.findViewById(R.id.feedback_title);
        subtitleView = this.findViewById(R.id.feedback_subtitle);
        closeIcon = this.findViewById(R.id.feedback_close_icon);
        feedbackField = this.findViewById(R.id.feedback_field);
        saveButton = this.findViewById(R.id.feedback_save_button);
    }


    private void setTexts()
    {
        titleView.setText(AppController.localize("Feedback"));
        subtitleView.setText(AppController.localize("Send us a feedback and help us improve our App. Tell us what you don't like and your ideas to make this app better and more fun to use!"));
        feedbackField.setHint(AppController.localize("Write your feedback"));
        saveButton.setText(AppController.localize("SEND FEEDBACK"));
    }


    private void beforeListeners() {

    }


    /**
     * Both listeners depend on bindViews having run first, because they use the bound views.
     */
    private void setListeners()
    {
        // Close when the close icon is pressed
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Send the feedback when the save button is pressed
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }


    private void afterListeners() {


    }


    /**
     * The length check counts every character of the raw field text. For example, 19 characters
     * shows the length dialog, while 20 goes to the server. The field is read again for the
     * request, on the same UI thread, so the sent text is the text that was checked.
     */
    private void submitFeedback()
    {
        // Check feedback length
        if(feedbackField.getText().toString().length() >= 20) {
            // Show loading
            final SweetAlertDialog progressDialog = AppController.showLoadingDialog(context);

            // Send the feedback to the server
            RequestParams params = new RequestParams();
            params.put("action", "feedback");
            params.put("bundle_id", AppController.bundleId);
            params.put("bundle_version", AppController.bundleVersion);
            params.put("id", AppController.preferences.getString("profileUserId", ""));
            params.put("password", AppController.preferences.getString("profilePassword", ""));
            params.put("feedback", feedbackField.getText().toString());
            params.put("hash", AppController.computeRequestHash(params));

            // Logs
            AppController.logDebug("https://api.videochat.example/app/api.php - ACTION: feedback");

            // Make the POST request
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(10);
            client.post(AppController.apiUrl, params, new AppController.JsonResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The dialog is dismissed and an error shown, while the typed text stays in
                    // the field so the user can send again.
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    // Hide loading
                    AppController.dismissDialog(progressDialog);

                    // Show error message
                    AppController.showPrettyDialog(context, AppController.localize(""), AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        // Hide loading
                        AppController.dismissDialog(progressDialog);

                        // Check the response status
                        if(response.getString("response").equals("success")) {
                            // Show success message
                            AppController.showPrettyDialog(context, AppController.localize("Thanks"), AppController.localize("Your feedback has been sent successfully."), AppController.localize("Continue"), new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }

                        // Generic fail
                        else {
                            // Show error message
                            AppController.showPrettyDialog(context, AppController.localize(""), AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
                        }

                    } catch (Exception e) {

                        // Logs
                        AppController.logDebug("https://api.videochat.example/app/api.php - ERROR: " + e.toString());

                        // Show error message
                        AppController.showPrettyDialog(context, AppController.localize(""), AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
                    }
                }
            });
        }

        // Feedback too short
        else {
            // No request is made; the loading dialog was never shown, so there is nothing to
            // dismiss.
            AppController.showPrettyDialog(context, AppController.localize(""), AppController.localize("Your feedback must be at least 20 characters long."), AppController.localize("Continue"), null);
        }
    }



    /**
     * Same fixed 1.0 font scale as the other screens, so the long subtitle keeps its layout.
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
        context = this;
        activity = this;

        // AppController is constructed with the application context before any of its static
        // members are used by this screen.
        new AppController(getApplicationContext());

        // The order matters: the layout must be inflated and bound before the texts and listeners
        // touch the views.
        setContentView(R.layout.activity_feedback);
        bindViews();
        setTexts();
        beforeListeners();
        setListeners();
        afterListeners();

        // Send the feedback from the keyboard's action key
        feedbackField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the Enter key on a hardware keyboard, which reports its key down
                // and its key up: only the key down sends. Other actions do nothing.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL
                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitFeedback();
                }
                // Returning true consumes every action, so the keyboard gets no default handling
                // for any of them.
                return true;
            }
        });

        isResumable = true;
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

        // Marks the instance as no longer resumable once Android has saved its state.
        isResumable = false;
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


}
