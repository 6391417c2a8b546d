/*
 * Shows the end of a random conversation and lets the user either leave for a new chat or ask the
 * server to keep the conversation as a permanent chat. onCreate reads who closed the conversation
 * from the intent or the saved state, then pulls the username, chat id and friend id out of the
 * shared AppController.matchContent. Each button first plays animateOut and acts only once the
 * buttons container has slid away. The permanent path checks the stored profilePaid flag and posts
 * a set_chat request; on success it marks the chat permanent in matchContent and opens
 * ChatActivity, and on failure restoreButtons brings the buttons back.
 */
package com.ixrilor.omegarandomvideochat;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ClosedActivity extends AppCompatActivity {

    private AppCompatActivity activity;
    private Context context;

    /**
     * username and friendId start empty, so the title and the request get empty strings if the
     * matchContent lookup fails before reaching them; chatId stays null in that case.
     */
    private String username = "";
    private String friendId = "";
    private String chatId;

    /**
     * Chooses which pair of texts setTexts shows. It is a Boolean object so it can go through
     * putSerializable and come back by cast.
     */
    private Boolean closedByYou;
    /**
     * Gate for animateIn. It is armed in onCreate and restoreButtons, and cleared by animateIn
     * itself and by onSaveInstanceState, so each arming plays the intro at most once.
     */
    private Boolean animationPending = true;

    private ImageView backgroundView;
    private ImageView logoView;

    private RelativeLayout buttonsContainer;

    private TextView subtitleView;
    private TextView titleView;
    private Button newChatButton;

    private TextView permanentTitleView;
    private Button permanentButton;
    private ImageView permanentIcon;


    /**
     * Zooms the logo to 5x while fading it over 300 ms, and 150 ms later sinks the buttons
     * container to AppController.contentHeightPx while fading it over 350 ms. The runnable hangs
     * only on the buttons animation, which ends at 150 + 350 = 500 ms, after the logo's 300 ms. So
     * the caller's action starts once both have finished. A cancelled buttons animation does not
     * run the runnable.
     */
    private void animateOut(Runnable runnable)
    {
        logoView.animate().scaleX(5.0f).scaleY(5.0f).alpha(0).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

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

        buttonsContainer.animate().y(AppController.contentHeightPx).setStartDelay(150).setDuration(350).alpha(0).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Posting defers the runnable until this end callback has returned, so finish() or
                // a new request does not run inside the animator's own callback.
                new Handler().post(runnable);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }




    /**
     * Brings the logo and the buttons back after a failed request, so the user can retry.
     */
    private void restoreButtons()
    {
        // Both views were faded to 0 by animateOut, and animateIn only moves and scales them, so
        // their alpha must be reset here. animationPending must be re-armed, or animateIn would
        // return without doing anything.
        logoView.setAlpha(1.0f);
        buttonsContainer.setAlpha(1.0f);
        animationPending = true;
        animateIn();
    }


    /**
     * Must run after setContentView, because findViewById finds nothing before the layout is
     * inflated.
     */
    private void bindViews()
    {
        backgroundView = this.findViewById(R.id.closed_background);
        logoView = this.findViewById(R.id.closed_logo);
        buttonsContainer = this.findViewById(R.id.closed_buttons_container);
        subtitleView = this.findViewById(R.id.closed_subtitle);
        titleView = this.findViewById(R.id.closed_title);
        newChatButton = this.findViewById(R.id.closed_new_button);
        permanentTitleView = this.findViewById(R.id.closed_permanent_title);
        permanentButton = this.findViewById(R.id.closed_permanent_button);
        permanentIcon = this.findViewById(R.id.closed_permanent_icon);
    }


    /**
     * Reads closedByYou, so it must run after onCreate has set it. When true, "You stopped the
     * conversation with" shows above the username and permanentTitleView is gone. When false, the
     * subtitle is gone and permanentTitleView shows "has stopped the conversation with you".
     */
    private void setTexts()
    {
        // Deploy translations
        permanentButton.setText(AppController.localize("Send a message"));
        newChatButton.setText(AppController.localize("New chat"));

        // Show/hide closed by you
        if(closedByYou) {
            subtitleView.setText(AppController.localize("You stopped the conversation with"));
            subtitleView.setVisibility(View.VISIBLE);
            permanentTitleView.setVisibility(View.GONE);
        } else {
            permanentTitleView.setText(AppController.localize("has stopped the conversation with you"));
            subtitleView.setVisibility(View.GONE);
            permanentTitleView.setVisibility(View.VISIBLE);
        }
    }



    private void afterTexts() {


    }




    /**
     * Puts the container's top at the screen's bottom edge, then slides it up by its own height
     * plus the status bar over 500 ms. For example, with a 2000 px screen, a 400 px container and
     * a 60 px status bar, it starts at y=2000 and moves up 460 to y=1540. The logo shrinks from 5x
     * back to 1x at the default duration. getHeight needs a measured layout, which is why this
     * runs from a focus callback and not from onCreate.
     */
    private void animateIn()
    {
        if(animationPending) {
            // Cleared before animating, so repeated focus gains while the intro plays do not start
            // it again.
            animationPending = false;
            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            // setY is absolute and translationYBy is relative to it, so the end position depends
            // only on this start point and not on where animateOut left the container.
            buttonsContainer.setY(displayMetrics.heightPixels);
            buttonsContainer.animate().translationYBy(-buttonsContainer.getHeight() - AppController.getStatusBarHeight(activity)).setDuration(500).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    buttonsContainer.setVisibility(View.VISIBLE);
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

            // Logo
            logoView.setScaleX(5.0f);
            logoView.setScaleY(5.0f);
            logoView.animate().scaleX(1).scaleY(1).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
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




    /**
     * Same fixed 1.0 font scale as the other screens, applied before resources are read.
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

        // AppController is constructed with the application context before its static members are
        // read below.
        new AppController(getApplicationContext());

        // Retrieve the intent extras
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                closedByYou = false;
            } else {
                closedByYou = extras.getBoolean("closedByYou");
            }
        } else {
            closedByYou = (Boolean) savedInstanceState.getSerializable("closedByYou");
        }

        // The order matters: the views must be inflated, then bound, before setTexts writes to
        // them.
        setContentView(R.layout.activity_closed);
        bindViews();
        setTexts();
        afterTexts();

        // Retrieve the chat and friend infos
        try {
            username = AppController.matchContent.getJSONObject("user").getString("username");
            chatId = AppController.matchContent.getJSONObject("chat").getString("id");
            friendId = AppController.matchContent.getJSONObject("user").getString("id");
        } catch (Exception e) {
            AppController.logDebug(e.toString());
        }

        // Show the friend's username and close on new chat
        titleView.setText(username);
        // Leaving simply finishes this screen, but only after the exit animation has played.
        newChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOut(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });

        // Turn the conversation into a permanent chat
        permanentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateOut(new Runnable() {
                    @Override
                    public void run() {
                        // Only a stored profilePaid of exactly 1 sends the request. The default 0,
                        // or any other value, finishes this screen and opens the premium screen
                        // instead.
                        if(AppController.preferences.getInt("profilePaid", 0) == 1) {
                            // Show loading
                            final SweetAlertDialog progressDialog = AppController.showLoadingDialog(activity);

                            // Ask the server to turn the conversation into a chat
                            RequestParams params = new RequestParams();
                            params.put("bundle_id", AppController.bundleId);
                            params.put("bundle_version", AppController.bundleVersion);
                            params.put("action", "set_chat");
                            params.put("id", AppController.preferences.getString("profileUserId", ""));
                            params.put("password", AppController.preferences.getString("profilePassword", ""));
                            params.put("chat_id", chatId);
                            params.put("friend_id", friendId);
                            params.put("hash", AppController.computeRequestHash(params));

                            // Logs
                            AppController.logDebug("https://api.videochat.example/app/api.php - ACTION: set_chat");

                            // Make the POST request
                            AsyncHttpClient client = new AsyncHttpClient();
                            client.setTimeout(10);
                            client.post(AppController.apiUrl, params, new AppController.JsonResponseHandler() {

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    super.onFailure(statusCode, headers, throwable, errorResponse);

                                    // Hide loading
                                    AppController.dismissDialog(progressDialog);

                                    // Show error message
                                    AppController.showPrettyDialog(context, AppController.localize("Oops!"), AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
                                    // The buttons were animated away before the request, so they
                                    // are brought back here to allow a retry.
                                    restoreButtons();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);

                                    // Hide loading
                                    AppController.dismissDialog(progressDialog);

                                    try {

                                        // Retrieve the status
                                        if(response.getString("response").equals("success")) {

                                            // Logs
                                            AppController.logDebug("Conversation became a chat");

                                            AppController.isLiveConversation = false;

                                            // Mark the chat as permanent in the match content
                                            JSONObject chat = AppController.matchContent.getJSONObject("chat");
                                            chat.put("is_chat", "1");
                                            AppController.matchContent.put("chat", chat);

                                            // Close and open into the chat section
                                            finish();
                                            Intent activityIntent = new Intent(getBaseContext(), ChatActivity.class);
                                            startActivity(activityIntent);
                                        }

                                        // User has not purchased the premium yet
                                        else if(response.getString("response").equals("notpaid")) {
                                            finish();
                                            Intent activityIntent = new Intent(getBaseContext(), PremiumActivity.class);
                                            startActivity(activityIntent);
                                        }

                                        // Generic fail
                                        else {
                                            // Show error message
                                            AppController.showPrettyDialog(context, AppController.localize("Oops!"), AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
                                            restoreButtons();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });


                        } else {
                            // The user is not marked paid locally, so no request is made.
                            finish();
                            AppController.openPremium(context);
                        }
                    }
                });
            }
        });

        // Set to ready for showing the animation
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


    /**
     * Clearing animationPending here means that once state has been saved, later focus gains on
     * this instance do not replay the intro. A recreated instance re-arms it in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AppController.logDebug("onSaveInstanceState");

        // Keep who closed the conversation for a restored screen
        savedInstanceState.putSerializable("closedByYou", closedByYou);

        // Disable the intro animation
        animationPending = false;
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Focus can return many times, for example when a dialog closes, but animateIn plays only when
     * it is armed. The 50 ms delay gives the layout time to be measured before getHeight is read.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateIn();
                }
            }, 50);
        } else {
            AppController.logDebug("FOCUS LOST");
        }
    }


}
