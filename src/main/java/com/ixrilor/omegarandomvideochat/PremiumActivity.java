/*
 * Shows the premium subscription screen with three plan tiles (one, six and twelve months) and
 * their prices and discount percentages, all read from AppController, plus feature descriptions
 * and links to the terms and privacy pages. updateVipState shows one of three layouts: already
 * VIP, purchase offer, or store not ready. It runs on creation and again whenever a local
 * "purchasesUpdated" broadcast arrives. Tapping a tile starts a billing flow for that plan's SKU
 * if the stored preferences say the user is logged in; otherwise it opens LoginActivity and closes
 * this screen. onCreate must run bindViews before setTexts, and onDestroy removes the receiver
 * that onCreate registers.
 */
package com.ixrilor.omegarandomvideochat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingFlowParams;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class PremiumActivity extends AppCompatActivity {

    private Context activityContext;
    private AppCompatActivity activity;
    private BroadcastReceiver purchasesReceiver;

    private TextView vipTextView;
    private TextView notReadyTextView;
    private LinearLayout notVipLayout;
    private LinearLayout vipLayout;
    private LinearLayout notReadyLayout;
    private TextView description1Title;
    private TextView description1Subtitle;
    private TextView description2Title;
    private TextView description2Subtitle;
    private TextView description3Title;
    private TextView description3Subtitle;
    private TextView description4Title;
    private TextView description4Subtitle;
    private ImageView closeIcon;
    private LinearLayout field1Layout;
    private TextView field1Number;
    private TextView field1Period;
    private TextView field1Price;
    private TextView field1Select;
    private LinearLayout field2Layout;
    private TextView field2Number;
    private TextView field2Period;
    private TextView field2Price;
    private TextView field2PriceSubtitle;
    private TextView field2Select;
    private LinearLayout field3Layout;
    private TextView field3Number;
    private TextView field3Period;
    private TextView field3Price;
    private TextView field3PriceSubtitle;
    private TextView field3Select;
    private Button termsButton;
    private Button privacyButton;
    /**
     * Set to true in onCreate, and set to false by onSaveInstanceState and by clearActiveFlag.
     * Because it starts as true and is only ever assigned true or false, unboxing it in
     * clearActiveFlag cannot fail.
     */
    private Boolean active = true;

    /**
     * Shows exactly one of three layouts. A store that is not ready overrides everything.
     * Otherwise the profilePaid preference decides: 1 means VIP, and any other value, including
     * the default 0 when the key is absent, shows the offer. It reads only shared static state, so
     * it can be called again at any time to refresh, as the purchases receiver does.
     */
    private void updateVipState() {
        if (AppController.storeReady) {
            if (AppController.preferences.getInt("profilePaid", 0) == 1) {
                vipLayout.setVisibility(View.VISIBLE);
                notVipLayout.setVisibility(View.GONE);
            } else {
                vipLayout.setVisibility(View.GONE);
                notVipLayout.setVisibility(View.VISIBLE);
            }
            notReadyLayout.setVisibility(View.GONE);
        } else {
            vipLayout.setVisibility(View.GONE);
            notVipLayout.setVisibility(View.GONE);
            notReadyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after setContentView, because findViewById returns null until the layout has been
     * inflated.
     */
    private void bindViews() {
        termsButton = findViewById(R.id.premium_terms_button);
        privacyButton = findViewById(R.id.premium_privacy_button);
        vipTextView = findViewById(R.id.premium_vip_textview);
        notReadyTextView = findViewById(R.id.premium_notready_textview);
        notVipLayout = findViewById(R.id.premium_notvip_layout);
        vipLayout = findViewById(R.id.premium_vip_layout);
        notReadyLayout = findViewById(R.id.premium_notready_layout);
        description1Title = findViewById(R.id.premium_description_1_title);
        description1Subtitle = findViewById(R.id.premium_description_1_subtitle);
        description2Title = findViewById(R.id.premium_description_2_title);
        description2Subtitle = findViewById(R.id.premium_description_2_subtitle);
        description3Title = findViewById(R.id.premium_description_3_title);
        description3Subtitle = findViewById(R.id.premium_description_3_subtitle);
        description4Title = findViewById(R.id.premium_description_4_title);
        description4Subtitle = findViewById(R.id.premium_description_4_subtitle);
        closeIcon = findViewById(R.id.premium_close_icon);
        field1Layout = findViewById(R.id.premium_field_1);
        field1Number = findViewById(R.id.premium_field_1_number);
        field1Period = findViewById(R.id.premium_field_1_period);
        field1Price = findViewById(R.id.premium_field_1_price);
        field1Select = findViewById(R.id.premium_field_1_select);
        field2Layout = findViewById(R.id.premium_field_2);
        field2Number = findViewById(R.id.premium_field_2_number);
        field2Period = findViewById(R.id.premium_field_2_period);
        field2Price = findViewById(R.id.premium_field_2_price);
        field2PriceSubtitle = findViewById(R.id.premium_field_2_price_subtitle);
        field2Select = findViewById(R.id.premium_field_2_select);
        field3Layout = findViewById(R.id.premium_field_3);
        field3Number = findViewById(R.id.premium_field_3_number);
        field3Period = findViewById(R.id.premium_field_3_period);
        field3Price = findViewById(R.id.premium_field_3_price);
        field3PriceSubtitle = findViewById(R.id.premium_field_3_price_subtitle);
        field3Select = findViewById(R.id.premium_field_3_select);
    }

    /**
     * Needs bindViews first, since every view field is null before it. It also reads translations
     * and prices from AppController, so AppController must already be constructed. Each title must translate
     * to non-empty text, because the capitalization at the end calls substring(0, 1), which throws
     * on an empty string.
     */
    private void setTexts() {
        termsButton.setText(AppController.localize("Terms and conditions"));
        privacyButton.setText(AppController.localize("Privacy policy"));

        vipTextView.setText(AppController.localize("YOU ARE ALREADY") + "\n" + AppController.localize("VIP"));
        notReadyTextView.setText(AppController.localize("The store is not ready at the moment, please retry later."));

        description1Title.setText(AppController.localize("UNLOCK FILTERS"));
        description1Subtitle.setText(AppController.localize("Get matched with men or women"));

        description2Title.setText(AppController.localize("INFINITE MESSAGING"));
        description2Subtitle.setText(AppController.localize("Continue chatting with anyone you want"));

        description3Title.setText(AppController.localize("ENABLE VIDEOCHAT"));
        description3Subtitle.setText(AppController.localize("Avoid writing, start videochatting now"));

        description4Title.setText(AppController.localize("REMOVE ADS"));
        description4Subtitle.setText(AppController.localize("Do not get interrupted ever again"));

        // No fraction digits with FLOOR rounding, so a discount is cut down rather than rounded
        // up; for example 19.9 is shown as 19.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setRoundingMode(RoundingMode.FLOOR);
        format.setMaximumFractionDigits(0);
        // Discount of the six-month plan against six monthly payments. With a month price of 10
        // and a six-month price of 48: 48 / 6 = 8 per month, 8 / 10 * 100 = 80, so disc6 = 20. The
        // 6.0 literal forces floating-point division.
        double disc6 = 100 - AppController.sixMonthPriceAmount / 6.0 / AppController.monthPriceAmount * 100;
        // Same formula over twelve months. A yearly price of 84 against a month price of 10 gives
        // 84 / 12 = 7, which is 70 percent, so disc12 = 30.
        double disc12 = 100 - AppController.twelveMonthPriceAmount / 12.0 / AppController.monthPriceAmount * 100;

        field1Number.setText("1");
        field2Number.setText("6");
        field3Number.setText("12");

        field1Period.setText("MONTH");
        field2Period.setText("MONTHS");
        field3Period.setText("MONTHS");

        field1Select.setText("SELECT");
        field2Select.setText("SELECT");
        field3Select.setText("SELECT");

        // Html.fromHtml turns the character entity into a Spanned. Concatenating it with strings
        // flattens it to plain text around the localized word and the percentage.
        field2PriceSubtitle.setText(Html.fromHtml("&#9733;")+"  "+AppController.localize("Discount")+"  "+format.format(disc6)+"%  "+Html.fromHtml("&#9733;"));
        // The leading empty string makes the whole expression a string concatenation. This is
        // needed because the first two operands are both Spanned, and + is not defined between two
        // non-String objects.
        field3PriceSubtitle.setText(""+Html.fromHtml("&#9733;")+Html.fromHtml("&#9733;")+"  "+AppController.localize("Discount")+"  "+format.format(disc12)+"%  "+Html.fromHtml("&#9733;")+Html.fromHtml("&#9733;"));

        // Concatenating with an empty string turns each stored price into text, whatever its type.
        field1Price.setText(""+AppController.monthPrice);
        field2Price.setText(""+AppController.sixMonthPrice);
        field3Price.setText(""+AppController.twelveMonthPrice);

        // first letter uppercase, rest lowercase
        description1Title.setText(description1Title.getText().toString().substring(0, 1).toUpperCase() + description1Title.getText().toString().substring(1).toLowerCase());
        description2Title.setText(description2Title.getText().toString().substring(0, 1).toUpperCase() + description2Title.getText().toString().substring(1).toLowerCase());
        description3Title.setText(description3Title.getText().toString().substring(0, 1).toUpperCase() + description3Title.getText().toString().substring(1).toLowerCase());
        description4Title.setText(description4Title.getText().toString().substring(0, 1).toUpperCase() + description4Title.getText().toString().substring(1).toLowerCase());
    }

    private void initData() {

    }

    /**
     * Runs from the delayed task that onWindowFocusChanged posts.
     */
    private void clearActiveFlag() {
        if (active) active = false;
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

        // Inflates the layout before bindViews, which needs the views to exist.
        setContentView(R.layout.activity_premium);

        // Order matters: bindViews fills the view fields that setTexts writes to.
        bindViews();
        setTexts();
        initData();

        // Each local broadcast with action purchasesUpdated re-runs updateVipState, so the screen
        // switches layouts when purchase state changes. The receiver is kept in a field so
        // onDestroy can unregister that same instance.
        LocalBroadcastManager.getInstance(activityContext).registerReceiver(purchasesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateVipState();
            }
        }, new IntentFilter("purchasesUpdated"));

        // Monthly plan tile. The billing flow starts only when the logged_in preference is true.
        // Otherwise LoginActivity is opened and this screen is finished, so it is not left
        // underneath.
        field1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (AppController.preferences.getBoolean("logged_in", false)) {

                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSku(AppController.monthSku)
                                .build();
                        AppController.billingClient.launchBillingFlow(activity, flowParams);

                    } else {
                        // user is not logged in
                        startActivity(new Intent(activityContext, LoginActivity.class));
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Six-month tile, with the same login check and error handling as the monthly tile but
        // using sixMonthSku.
        field2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (AppController.preferences.getBoolean("logged_in", false)) {

                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSku(AppController.sixMonthSku)
                                .build();
                        AppController.billingClient.launchBillingFlow(activity, flowParams);

                    } else {
                        // user is not logged in
                        startActivity(new Intent(activityContext, LoginActivity.class));
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Twelve-month tile, with the same logic using twelveMonthSku.
        field3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (AppController.preferences.getBoolean("logged_in", false)) {

                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSku(AppController.twelveMonthSku)
                                .build();
                        AppController.billingClient.launchBillingFlow(activity, flowParams);

                    } else {
                        // user is not logged in
                        startActivity(new Intent(activityContext, LoginActivity.class));
                        finish();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppController.logDebug("premium_privacy_button CLICKED");
                // Opens the privacy page in WebViewActivity, passing its address in the url extra.
                Intent privacyIntent = new Intent(getBaseContext(), WebViewActivity.class);
                privacyIntent.putExtra("url", "https://www.sample-host.example/privacy.html");
                startActivity(privacyIntent);
            }
        });

        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppController.logDebug("premium_terms_button CLICKED");
                // Same as the privacy button, but for the terms page.
                Intent termsIntent = new Intent(getBaseContext(), WebViewActivity.class);
                termsIntent.putExtra("url", "https://www.sample-host.example/terms.html");
                startActivity(termsIntent);
            }
        });


        // Marks the screen active again at the end of setup; the focus task and
        // onSaveInstanceState later set it back to false.
        active = true;

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without starting any purchase.
                finish();
            }
        });

        // Sets the first layout from the current store and payment state, since a purchasesUpdated
        // broadcast may never arrive.
        updateVipState();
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
        // Marks the activity inactive once its state is being saved.
        active = false;
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(purchasesReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // A Handler built with no looper uses the current thread's looper, here the main thread.
        // So clearActiveFlag runs on the UI thread about 200 ms after focus is gained; losing
        // focus only logs.
        if (hasFocus) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearActiveFlag();
                }
            }, 200);
        } else {
            AppController.logDebug("FOCUS LOST");
        }
    }
}
