/*
 * Drives the full-screen matching screen. A "please wait" panel fades in once the window first
 * gains focus, then a matched panel shows a partner's name with actions to keep searching, start a
 * chat or close. A match reaches showMatch in one of two ways: from generateMatch, which builds a
 * random local user on a delay when AppController.generatedMatchesEnabled is set, or from a local
 * broadcast that replays AppController.matchContent. Four local broadcast receivers, live only
 * between onResume and onPause, let other code close the screen, open the pending match or cancel
 * it. The static AppController.matchingPaused flag is raised for the length of each panel
 * animation, and every button handler ignores taps while it is set.
 */
package com.ixrilor.omegarandomvideochat;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Random;

import org.json.JSONObject;

public class MatchingActivity extends AppCompatActivity {

    /**
     * Both hold this activity; context is the one passed to AppController.openPremium in
     * requestChat.
     */
    private Context context;
    private AppCompatActivity activity;
    // Times the local matches; onDestroy drops the ones still pending.
    private final Handler matchTimer = new Handler();

    private ImageView backgroundImage;

    /**
     * Views of the wait panel; its ad container receives a banner built in code in onCreate.
     */
    private LinearLayout waitContainer;
    private TextView waitSubtitle;
    private TextView waitTitle;
    private AVLoadingIndicatorView loadingIndicator;
    private Button waitCancelButton;
    private LinearLayout waitAdContainer;
    private AdView waitAdView;
    private ImageView closeIcon;

    /**
     * Views of the matched panel; waitingOtherText is shown only after Chat is pressed for a
     * non-generated match.
     */
    private LinearLayout matchedContainer;
    private TextView matchedSubtitle;
    private TextView matchedTitle;
    private Button matchedCancelButton;
    private Button matchedChatButton;
    private TextView waitingOtherText;
    private LinearLayout matchedAdContainer;
    private AdView matchedAdView;

    /**
     * Replaced in onCreate by a random 2000..6999 ms: nextInt(5000) yields 0..4999 and 2000 is
     * added.
     */
    private int matchTimeout = 10000;
    /**
     * True until the first fade-in of the wait panel has run; onSaveInstanceState also clears it
     * so a later focus change does not play that fade-in again.
     */
    private Boolean waitAnimationPending = true;
    /**
     * True while the matched panel stands for a shown match; cancelMatch and restartSearch act
     * only when it is set, so a repeated cancel does nothing.
     */
    private Boolean isMatched = false;
    /**
     * Guards requestChat against a second Chat tap for the same match; showMatch and resetToWait
     * clear it.
     */
    private Boolean chatRequested = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // Copies the current configuration and pins fontScale to 1.0 so the system font size
        // setting does not enlarge this screen's text; the override is applied here, after
        // super.attachBaseContext and before any view is inflated.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1.0f;
        applyOverrideConfiguration(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        this.activity = this;

        // Created before setContentView and before any AppController preferences, flags or
        // localized strings are read further down.
        new AppController(getApplicationContext());
        setContentView(R.layout.activity_matching);

        // Views must be bound before setLabels and setClickListeners touch them.
        bindViews();
        setLabels();
        initData();
        setClickListeners();

        // Builds a standard banner for the wait panel. The unit id comes from the "admobBannerId"
        // preference when that value is non-empty, otherwise from the fixed id written here.
        waitAdView = new AdView(this);
        waitAdView.setAdSize(AdSize.BANNER);
        if (!AppController.preferences.getString("admobBannerId", "").isEmpty()) {
            waitAdView.setAdUnitId(AppController.preferences.getString("admobBannerId", ""));
        } else {
            waitAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        }
        if (waitAdView.getAdSize() != null || waitAdView.getAdUnitId() != null) {
            waitAdView.loadAd(AppController.bannerAdRequest);
        }
        waitAdContainer.addView(waitAdView);

        // Same setup for a second banner in the matched panel, so each panel owns its own AdView;
        // both load with the shared AppController.bannerAdRequest.
        matchedAdView = new AdView(this);
        matchedAdView.setAdSize(AdSize.BANNER);
        if (!AppController.preferences.getString("admobBannerId", "").isEmpty()) {
            matchedAdView.setAdUnitId(AppController.preferences.getString("admobBannerId", ""));
        } else {
            matchedAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        }
        if (matchedAdView.getAdSize() != null || matchedAdView.getAdUnitId() != null) {
            matchedAdView.loadAd(AppController.bannerAdRequest);
        }
        matchedAdContainer.addView(matchedAdView);

        matchTimeout = new Random().nextInt(5000) + 2000;

        // In generated mode the first local match arrives after 2000..4999 ms: nextInt(3000)
        // yields 0..2999 and 2000 is added, so a draw of 1200 gives 3200 ms. The runnable goes
        // through matchTimer so onDestroy can drop it.
        if (AppController.generatedMatchesEnabled) {
            int timer = new Random().nextInt(3000) + 2000;
            matchTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    generateMatch();
                }
            }, timer);
        }

        // Left set so the first window focus in onWindowFocusChanged starts the wait panel
        // fade-in.
        waitAnimationPending = true;
        // fit sizes the decoded image to the ImageView and centerCrop fills it, cropping whatever
        // overflows.
        Picasso.get().load(R.drawable.background).fit().centerCrop().into(backgroundImage);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The 10 ms delay runs maybeShowWait after the current focus dispatch. The pending flag
        // lets only the first gain of focus play the animation, so later gains, such as returning
        // from a dialog, do nothing.
        if (hasFocus) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeShowWait();
                }
            }, 10);
        } else {
            AppController.logDebug("FOCUS LOST");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registerReceivers in onResume, so broadcasts sent while this screen is
        // paused or stopped are not delivered here.
        unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceivers();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppController.logDebug("onSaveInstanceState");
        // Clearing the flag here keeps a later regain of focus from replaying the wait panel
        // fade-in.
        waitAnimationPending = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending generateMatch runnables so none fire against the views of a destroyed
        // activity.
        matchTimer.removeCallbacksAndMessages(null);
    }

    /**
     * Handles "closeMatchingViewController" by stopping the match and closing the screen, the same
     * path as the cancel button and close icon.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissView();
        }
    };

    /**
     * Handles "openMatchingViewControllerPopup"; the match data is taken from
     * AppController.matchContent, not from the intent.
     */
    BroadcastReceiver openPopupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPendingMatch();
        }
    };

    /**
     * Handles "matchedViewControllerCancel" the same way as the Keep searching button, including
     * the stopConversation call in non-generated mode.
     */
    BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelMatch();
        }
    };

    /**
     * Handles "matchedViewControllerCancelNoDb": returns to the wait panel like cancelMatch but
     * never calls AppController.stopConversation.
     */
    BroadcastReceiver cancelNoDbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartSearch();
        }
    };

    private void bindViews() {
        backgroundImage = findViewById(R.id.matching_background);
        waitContainer = findViewById(R.id.matching_wait_container);
        waitSubtitle = findViewById(R.id.matching_wait_subtitle);
        waitTitle = findViewById(R.id.matching_wait_title);
        loadingIndicator = findViewById(R.id.matching_wait_indicator);
        waitCancelButton = findViewById(R.id.matching_wait_cancel_button);
        waitAdContainer = findViewById(R.id.matching_wait_ad);
        closeIcon = findViewById(R.id.matching_close_icon);
        matchedContainer = findViewById(R.id.matching_matched_container);
        matchedSubtitle = findViewById(R.id.matching_matched_subtitle);
        matchedTitle = findViewById(R.id.matching_matched_title);
        matchedCancelButton = findViewById(R.id.matching_matched_cancel_button);
        matchedChatButton = findViewById(R.id.matching_matched_chat_button);
        waitingOtherText = findViewById(R.id.matching_matched_waitingother);
        matchedAdContainer = findViewById(R.id.matching_matched_ad);
    }

    private void setLabels() {
        waitSubtitle.setText(AppController.localize("Searching for a match"));
        waitTitle.setText(AppController.localize("PLEASE WAIT"));
        matchedSubtitle.setText(AppController.localize("You have been matched with"));
        waitingOtherText.setText(AppController.localize("Waiting for user to accept"));
        waitCancelButton.setText(AppController.localize("Cancel"));
        matchedChatButton.setText(AppController.localize("Chat"));
        matchedCancelButton.setText(AppController.localize("Keep searching"));
    }

    private void initData() {
    }

    /**
     * Each handler checks AppController.matchingPaused first, so taps made while a panel animation
     * runs are dropped rather than queued.
     */
    private void setClickListeners() {
        waitCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppController.matchingPaused) {
                    dismissView();
                }
            }
        });
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppController.matchingPaused) {
                    dismissView();
                }
            }
        });
        matchedCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppController.matchingPaused) {
                    cancelMatch();
                }
            }
        });
        matchedChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppController.matchingPaused) {
                    requestChat();
                }
            }
        });
    }

    /**
     * Registers on the application context's LocalBroadcastManager, so only senders in this
     * process using these action strings reach the receivers; unregisterReceivers must be given
     * the same receiver instances.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(closeReceiver,
                new IntentFilter("closeMatchingViewController"));
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(openPopupReceiver,
                new IntentFilter("openMatchingViewControllerPopup"));
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(cancelReceiver,
                new IntentFilter("matchedViewControllerCancel"));
        LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(cancelNoDbReceiver,
                new IntentFilter("matchedViewControllerCancelNoDb"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(closeReceiver);
        LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(openPopupReceiver);
        LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(cancelReceiver);
        LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(cancelNoDbReceiver);
    }

    /**
     * The flag is cleared before showWaitView runs, so a second focus callback finds it false and
     * the fade-in plays at most once.
     */
    private void maybeShowWait() {
        if (waitAnimationPending){
            waitAnimationPending = false;
            showWaitView();
        }
    }

    private void showWaitView() {
        // Stays raised until the fade-in ends; the panel starts at alpha 0 and is made visible
        // when the animation starts.
        AppController.matchingPaused = true;
        waitContainer.setAlpha(0.0f);
        waitContainer.animate().alpha(1.0f).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                waitContainer.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                AppController.matchingPaused = false;
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
        });
    }

    /**
     * Stops matching in AppController first, then fades both panels out over 300 ms. Only the wait
     * panel's end listener calls finish, so the activity closes once that fade completes, and
     * matchingPaused blocks taps in between.
     */
    private void dismissView() {
        AppController.logDebug("XXXXX - dismissViewController");

        AppController.stopMatch();
        AppController.matchingPaused = true;

        waitContainer.animate().alpha(0.0f).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                AppController.matchingPaused = false;
                finish();
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        // Runs alongside the wait fade so that a visible matched panel disappears in step; its
        // listener does nothing.
        matchedContainer.animate().alpha(0.0f).setDuration(300).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
        });
    }

    /**
     * Builds a local match without any server data. A searchGender of 1 picks a male name and 2 a
     * female one. Any other value draws nextInt(10): 7, 8 and 9 give male (3 in 10) and 0 to 6
     * give female (7 in 10), and gender is rewritten to 1 or 2 to agree.
     */
    private void generateMatch() {
        String name = "User";
        int gender = AppController.searchGender;
        // An empty name list makes nextInt(0) throw IllegalArgumentException; the catch leaves
        // name as "User" and gender as searchGender.
        try {
            if (gender == 1) {
                int randomIndex = new Random().nextInt(AppController.maleNames.size());
                name = AppController.maleNames.get(randomIndex);
            } else if (gender == 2) {
                int randomIndex = new Random().nextInt(AppController.femaleNames.size());
                name = AppController.femaleNames.get(randomIndex);
            } else {
                int i = new Random().nextInt(10);
                if (i > 6) {
                    int randomIndex = new Random().nextInt(AppController.maleNames.size());
                    name = AppController.maleNames.get(randomIndex);
                    gender = 1;
                } else {
                    int randomIndex = new Random().nextInt(AppController.femaleNames.size());
                    name = AppController.femaleNames.get(randomIndex);
                    gender = 2;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        // The result has the shape {"user":{"username","gender","avatar"}}, the keys showMatch
        // reads.
        JSONObject user = new JSONObject();
        JSONObject matchContent = new JSONObject();
        try {
            user.put("username", name);
        } catch (Exception err) {
            err.printStackTrace();
        }
        try {
            user.put("gender", gender);
        } catch (Exception err) {
            err.printStackTrace();
        }
        try {
            // The avatar index is 1..20: nextInt(20) gives 0..19, plus one.
            user.put("avatar", (new Random().nextInt(20) + 1));
        } catch (Exception err) {
            err.printStackTrace();
        }
        try {
            matchContent.put("user", user);
        } catch (Exception err) {
            err.printStackTrace();
        }
        showMatch(matchContent);
    }

    /**
     * Switches from the wait panel to the matched panel. Each field is read in its own try, so a
     * missing key only falls back to its own default ("" for the name, 0 for gender and avatar)
     * without skipping the others.
     */
    private void showMatch(JSONObject content) {
        AppController.matchingPaused = true;
        isMatched = true;
        chatRequested = false;

        String name = "";
        try {
            name = content.getJSONObject("user").getString("username");
        } catch (Exception err) {
            err.printStackTrace();
        }
        matchedTitle.setText(name);

        int gender = 0;
        try {
            gender = content.getJSONObject("user").getInt("gender");
        } catch (Exception err) {
            err.printStackTrace();
        }
        int avatar = 0;
        try {
            avatar = content.getJSONObject("user").getInt("avatar");
        } catch (Exception err) {
            err.printStackTrace();
        }
        // A gender of 2 maps to "woman"; 1, 0 or any other value keeps "man".
        String gstring = "man";
        if (gender == 2) {
            gstring = "woman";
        }

        waitContainer.animate().alpha(0.0f).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                waitContainer.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        // Undoes what requestChat may have left from an earlier match: Chat and Keep searching are
        // visible at full alpha and the waiting text is hidden.
        matchedChatButton.setAlpha(1.0f);
        matchedCancelButton.setAlpha(1.0f);
        matchedChatButton.setVisibility(View.VISIBLE);
        matchedCancelButton.setVisibility(View.VISIBLE);
        waitingOtherText.setVisibility(View.INVISIBLE);

        // matchingPaused, raised at the top of this method, is lowered only when the matched panel
        // has fully faded in.
        matchedContainer.animate().alpha(1.0f).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                matchedContainer.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                AppController.matchingPaused = false;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    private void cancelMatch() {
        AppController.logDebug("XXXXX - matchedViewControllerCancel");

        // Acts only while a match is shown, so a button tap and a broadcast for the same match
        // cancel it once.
        if (isMatched) {
            isMatched = false;
            resetToWait();

            if (AppController.generatedMatchesEnabled) {
                // The next local match arrives after 5000..7999 ms (nextInt(3000) plus 5000), a
                // longer wait than the first delay set in onCreate.
                int timer = new Random().nextInt(3000) + 5000;
                matchTimer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        generateMatch();
                    }
                }, timer);
            } else {
                try {
                    // Reads the chat id from the stored match content. If the chat object or id is
                    // missing, the exception is caught and resetMatchState still runs.
                    String chatId = AppController.matchContent.getJSONObject("chat").getString("id");
                    AppController.stopConversation(chatId, true);
                } catch (Exception err) {
                    err.printStackTrace();
                }

                AppController.resetMatchState();
            }
        }
    }

    /**
     * In generated mode there is no partner to accept, so Chat closes this screen and calls
     * AppController.openPremium. For any other match it sets matchConfirmed and swaps both buttons
     * for the waiting text.
     */
    private void requestChat() {
        if (isMatched && !chatRequested) {
            chatRequested = true;

            if (AppController.generatedMatchesEnabled) {
                dismissView();
                AppController.openPremium(context);
            } else {
                AppController.matchConfirmed = true;
                AppController.matchingPaused = true;
                // The cancel button's alpha is set back to 1 once it is hidden; the chat button is
                // left at alpha 0 until showMatch resets it.
                matchedCancelButton.animate().alpha(0).withLayer().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        matchedCancelButton.setVisibility(View.INVISIBLE);
                        matchedCancelButton.setAlpha(1.0f);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                matchedChatButton.animate().alpha(0).withLayer().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                // Starts from alpha 0 and becomes visible when its fade starts; matchingPaused is
                // lowered only at the end of this fade.
                waitingOtherText.setAlpha(0.0f);
                waitingOtherText.animate().alpha(1).withLayer().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        waitingOtherText.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        AppController.matchingPaused = false;
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            }
        }
    }

    /**
     * Reverses showMatch: the matched panel fades out and ends GONE while the wait panel fades in
     * from alpha 0. Only the wait fade's end lowers matchingPaused.
     */
    private void resetToWait() {
        AppController.matchingPaused = true;
        chatRequested = false;

        matchedContainer.animate().alpha(0).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                matchedContainer.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        waitContainer.setAlpha(0.0f);
        waitContainer.animate().alpha(1.0f).withLayer().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                waitContainer.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                AppController.matchingPaused = false;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Does nothing when no match content is stored, so an early broadcast has no effect.
     */
    private void showPendingMatch() {
        if (AppController.matchContent != null) {
            showMatch(AppController.matchContent);
        }
    }

    /**
     * Follows the same path as cancelMatch but without the stopConversation call. Generated mode
     * again schedules a local match 5000..7999 ms later.
     */
    private void restartSearch() {
        if (isMatched) {
            isMatched = false;
            resetToWait();

            if (AppController.generatedMatchesEnabled) {
                int timer = new Random().nextInt(3000) + 5000;
                matchTimer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        generateMatch();
                    }
                }, timer);
            } else {
                AppController.resetMatchState();
            }
        }

    }
}
