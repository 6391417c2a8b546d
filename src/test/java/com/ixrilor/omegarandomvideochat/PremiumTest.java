/*
 * Checks the premium store screen and the paid-only rules around it, with AppController's store
 * state, billing client and stored profilePaid acting as shared switches. Most tests idle briefly
 * first so the store connection has time to set storeReady before PremiumActivity reads it. The
 * tests then press offers or home-screen buttons and assert which panel shows, which screen starts
 * next and what profilePaid becomes.
 */
package com.ixrilor.omegarandomvideochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

/** The store, the offers, a purchase and the paid rules; interstitial pacing (jobs 7, 16). */
public class PremiumTest extends AppTest {

    /**
     * Shorthand for a view's visibility; the id must belong to the premium layout, or findViewById
     * returns null and this throws.
     */
    private static int visibility(PremiumActivity premium, int id) {
        return premium.findViewById(id).getVisibility();
    }

    @Test
    public void storeNotConnectedShowsTheNotReadyPanel() {
        idle(100);
        // Forced off after the idle, so the screen starts as if the store never connected.
        AppController.storeReady = false;
        PremiumActivity premium = start(PremiumActivity.class);
        assertEquals(View.VISIBLE, visibility(premium, R.id.premium_notready_layout));
        assertEquals(View.GONE, visibility(premium, R.id.premium_notvip_layout));
    }

    @Test
    public void offersShowCataloguePricesAndDiscounts() {
        idle(100);
        assertTrue(AppController.storeReady);
        PremiumActivity premium = start(PremiumActivity.class);
        assertEquals(View.VISIBLE, visibility(premium, R.id.premium_notvip_layout));
        assertEquals("$4.99", text(premium, R.id.premium_field_1_price));
        assertEquals("$19.99", text(premium, R.id.premium_field_2_price));
        assertEquals("$29.99", text(premium, R.id.premium_field_3_price));
        // Field 2 is the six-month plan, bought below with sixMonthSku: 19.99 against 6 × 4.99 =
        // 29.94 comes to about 33% off.
        assertTrue(text(premium, R.id.premium_field_2_price_subtitle).contains("Discount  33%"));
        assertTrue(text(premium, R.id.premium_field_3_price_subtitle).contains("Discount  49%"));
    }

    @Test
    public void buyingNeedsLoginIsAnsweredUnpaidAndOnlyACompletedPurchaseMakesVip() throws Exception {
        idle(100);
        // Not logged in yet, so pressing an offer sends the user to login and closes the store
        // screen.
        PremiumActivity loggedOut = start(PremiumActivity.class);
        loggedOut.findViewById(R.id.premium_field_1).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(loggedOut).getComponent().getClassName());
        assertTrue(loggedOut.isFinishing());

        String name = uniqueName("buyer");
        logIn(name, 1);
        PremiumActivity premium = start(PremiumActivity.class);
        // Pressing an offer alone leaves the user unpaid; the purchase counts only once the test
        // billing client reports it completed.
        premium.findViewById(R.id.premium_field_2).performClick();
        idle(100);
        assertEquals(View.VISIBLE, visibility(premium, R.id.premium_notvip_layout));
        assertEquals(0, AppController.preferences.getInt("profilePaid", 0));

        // Completing the purchase switches to the VIP panel and stores profilePaid = 1; the
        // server's copy of the user turns paid a little later, so the test waits for it.
        AppController.billingClient.completePurchaseForTest(AppController.sixMonthSku);
        idle(100);
        assertEquals(View.VISIBLE, visibility(premium, R.id.premium_vip_layout));
        assertEquals(1, AppController.preferences.getInt("profilePaid", 0));
        waitFor(() -> ((Number) server.user(name).get("paid")).intValue() == 1);
    }

    @Test
    public void filteredTextAndVideoSearchesNeedPremium() throws Exception {
        logIn(uniqueName("filter"), 1);
        // Sets the interstitial counter to 100 so that every Start press below starts a screen
        // instead of being taken by an ad.
        AppController.preferences.edit().putInt("admobInterstitialFirstCounter", 100).apply();
        MainActivity main = start(MainActivity.class);
        // Filtering for women needs premium, and so does a video search even with everyone
        // selected; an unpaid user is sent to the store both times.
        main.findViewById(R.id.main_selectgender_woman_imageview).performClick();
        main.findViewById(R.id.start_button).performClick();
        assertEquals(PremiumActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.main_selectgender_everyone_imageview).performClick();
        main.findViewById(R.id.layout_type_video).performClick();
        main.findViewById(R.id.start_button).performClick();
        assertEquals(PremiumActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // Once the user is paid, the same video search for everyone goes straight to matching.
        AppController.preferences.edit().putInt("profilePaid", 1).apply();
        main.findViewById(R.id.start_button).performClick();
        assertEquals(MatchingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(AppController.matchSearching);
    }

    @Test
    public void interstitialShowsOnTheSecondPressThenEveryFifth() throws Exception {
        logIn(uniqueName("viewer"), 1);
        MainActivity main = start(MainActivity.class);
        StringBuilder presses = new StringBuilder();
        // Each press is recorded as m when a screen was started and A when none was, meaning the
        // interstitial took that press.
        for (int press = 1; press <= 8; press++) {
            main.findViewById(R.id.start_button).performClick();
            Intent started = nextStarted(main);
            presses.append(started == null ? "A" : "m");
        }
        // Ads fall on press 2 and then five presses later on press 7, so the next would come on
        // press 12.
        assertEquals("mAmmmmAm", presses.toString());
        assertTrue(AppController.preferences.getBoolean("interstitialShown", false));
        // The loop consumed every started Intent, so none is left over.
        assertNull(nextStarted(main));
    }
}
