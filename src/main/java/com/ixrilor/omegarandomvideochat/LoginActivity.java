/*
 * Entry screen offering signup or login. The signup button opens ProfileActivity, the login button
 * opens LoginDoActivity, and each finishes this screen; the close icon only finishes. Each window
 * focus gain schedules pulseLogo 200 ms later, which plays a double pulse of the logo only while
 * animationReady is set. That flag is set in onCreate and cleared when the pulse starts and when
 * state is saved, so the pulse plays at most once per created instance.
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
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {

    private AppCompatActivity activity;
    private Context context;

    private ImageView logoView;
    private Button signupButton;
    private Button loginButton;
    private ImageView closeIcon;

    /**
     * Gate for pulseLogo. It is armed only in onCreate and cleared by pulseLogo and
     * onSaveInstanceState, so repeated focus gains do not replay the pulse.
     */
    private Boolean animationReady = true;


    /**
     * Must run after setContentView, because the views do not exist before the layout is inflated.
     */
    private void bindViews()
    {
        logoView = this.findViewById(R.id.login_logo);
        signupButton = this.findViewById(R.id.login_signup_button);
        loginButton = this.findViewById(R.id.login_dologin_button);
        closeIcon = this.findViewById(R.id.login_close_icon);
    }


    /**
     * The button texts go through AppController.localize, which needs AppController set up first;
     * onCreate does that before calling this.
     */
    private void setTexts()
    {
        // Deploy translations
        signupButton.setText(AppController.localize("SIGNUP"));
        loginButton.setText(AppController.localize("LOGIN"));
    }




    /**
     * Each button starts its screen and then finishes this one, so Back from the next screen does
     * not return here.
     */
    private void setListeners()
    {
        // Do stuff when signup button is pressed
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activityIntent = new Intent(context, ProfileActivity.class);
                startActivity(activityIntent);
                finish();
            }
        });

        // Open the login screen when the login button is pressed
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent activityIntent = new Intent(context, LoginDoActivity.class);
                startActivity(activityIntent);
                finish();
            }
        });

        // Close when the close icon is pressed
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }






    private void afterListeners() {


    }

    private void beforeListeners() {


    }


    /**
     * Four chained 100 ms steps scale the logo by +0.1, -0.1, +0.1 and -0.1 relative to its
     * current scale, each step started from the previous one's end callback. From 1.0 that gives
     * 1.1, 1.0, 1.1 and back to 1.0 after 400 ms. Because the steps are relative, the logo ends at
     * whatever scale it started from.
     */
    private void pulseLogo()
    {
        if(animationReady) {
            // Cleared before the first step starts, so a second focus gain during the 400 ms chain
            // does not start a second chain.
            animationReady = false;
            logoView.animate().scaleXBy(0.1f).scaleYBy(0.1f).setDuration(100).withLayer().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    logoView.animate().scaleXBy(-0.1f).scaleYBy(-0.1f).setDuration(100).withLayer().setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            logoView.animate().scaleXBy(0.1f).scaleYBy(0.1f).setDuration(100).withLayer().setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    logoView.animate().scaleXBy(-0.1f).scaleYBy(-0.1f).setDuration(100).withLayer().setListener(new Animator.AnimatorListener() {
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

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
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

        // AppController is constructed with the application context before setTexts reads its
        // localize method.
        new AppController(getApplicationContext());

        setContentView(R.layout.activity_login);

        bindViews();
        setTexts();
        beforeListeners();
        setListeners();



        // The order matters: the layout must be inflated and bound before the texts and listeners
        // use the views.
        afterListeners();

        // Allow the logo animation
        animationReady = true;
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
     * Clearing animationReady means that once state has been saved, later focus gains on this
     * instance do not pulse the logo.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AppController.logDebug("onSaveInstanceState");

        // Disable the logo animation
        animationReady = false;
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * The 200 ms delay lets the window settle before the pulse. Focus can be gained many times,
     * but pulseLogo plays only while it is armed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pulseLogo();
                }
            }, 200);
        } else {
            AppController.logDebug("FOCUS LOST");
        }
    }


}
