/*
 * Starts every screen in the app and exercises the home screen's toggles and drawer, using
 * AppController's static state as input. everyScreenStarts fills matchContent first because the
 * matching, chat, closed and call screens read the partner and the chat from it. It then checks
 * that no activity finishes as soon as it starts. The other tests check that a destroyed home
 * screen stops acting on local broadcasts, and that the type and gender choices set matchType,
 * searchGender and the VIP labels.
 */
package com.ixrilor.omegarandomvideochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import org.appspot.apprtc.CallActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Every screen starts from an Intent like its caller's; the home screen's choices (job 1). */
public class ScreensTest extends AppTest {

    @Test
    public void everyScreenStarts() throws Exception {
        logIn(uniqueName("screens"), 1);
        // Supplies a partner and a chat for the screens that read the current match; an is_chat of
        // 0 marks a chat that is not yet permanent.
        AppController.matchContent = new JSONObject("{\"user\":{\"id\":\"99\",\"username\":\"Partner\",\"gender\":2,\"avatar\":3},"
                + "\"chat\":{\"id\":\"chat-screens\",\"is_chat\":\"0\"}}");
        Class<?>[] screens = {MainActivity.class, LoginActivity.class, LoginDoActivity.class, RecoveryActivity.class,
                ProfileActivity.class, ProfileGenderActivity.class, ProfileAvatarActivity.class, ProfileSettingsActivity.class,
                MatchingActivity.class, ChatActivity.class, ClosedActivity.class, MessagesActivity.class, PremiumActivity.class,
                WebViewActivity.class, FeedbackActivity.class, BannedActivity.class, VersionErrorActivity.class};
        // The screen's name is the assertion message, so a failure tells which activity did not
        // start.
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = start((Class<Activity>) screen);
            assertNotNull(screen.getSimpleName(), activity.getWindow().getDecorView());
            assertFalse(screen.getSimpleName(), activity.isFinishing());
        }
        // The call screen takes the match, the partner and the room from these extras; the room id
        // is the chat id with a fixed text in front.
        Intent call = new Intent(app, CallActivity.class)
                .putExtra("org.appspot.apprtc.CURRENTCHAT", AppController.matchContent.toString())
                .putExtra("org.appspot.apprtc.USERID", "99").putExtra("org.appspot.apprtc.USERNAME", "Partner")
                .putExtra("org.appspot.apprtc.ROOMID", "chatliveidchat-screens");
        assertFalse(start(CallActivity.class, call).isFinishing());
    }

    @Test
    public void aClosedHomeScreenNoLongerAnswersBroadcasts() {
        // The home screen is set up and then destroyed, and after that the openProfile broadcast
        // must start nothing from it.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        closed.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("openProfile"));
        idle(0);
        assertNull(nextStarted(closed.get()));
    }

    @Test
    public void homeTogglesSetTypeGenderAndVipLabels() {
        MainActivity main = start(MainActivity.class);
        assertEquals("Start chat", text(main, R.id.start_button));
        View manVip = main.findViewById(R.id.main_selectgender_man_vip_label);
        View anyoneVip = main.findViewById(R.id.main_selectgender_everyone_vip_label);

        // Choosing video makes the everyone option VIP as well; choosing text hides that label
        // again, while the man option keeps its VIP label.
        main.findViewById(R.id.layout_type_video).performClick();
        assertEquals(1, AppController.matchType);
        assertEquals(View.VISIBLE, anyoneVip.getVisibility());

        main.findViewById(R.id.layout_type_chat).performClick();
        assertEquals(0, AppController.matchType);
        assertEquals(View.INVISIBLE, anyoneVip.getVisibility());
        assertEquals(View.VISIBLE, manVip.getVisibility());

        // searchGender uses the same numbers as the profile gender, 2 for woman, and 0 stands for
        // everyone.
        main.findViewById(R.id.main_selectgender_woman_imageview).performClick();
        assertEquals(2, AppController.searchGender);
        main.findViewById(R.id.main_selectgender_everyone_imageview).performClick();
        assertEquals(0, AppController.searchGender);
        // No user is logged in here, so the banner ad shows and the drawer offers login rather
        // than profile.
        assertTrue(main.findViewById(R.id.main_ad).getVisibility() == View.VISIBLE);

        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        assertTrue(drawer.findItem(R.id.navigation_menu_login).isVisible());
        assertFalse(drawer.findItem(R.id.navigation_menu_profile).isVisible());
        // The messages screen can be opened from the drawer even when logged out.
        main.onNavigationItemSelected(drawer.findItem(R.id.navigation_menu_messages));
        assertEquals(MessagesActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
