/*
 * Runs the account screens end to end against the ApiServer that AppTest starts. Each test signs
 * users up over HTTP with the AppTest helpers, drives a screen by typing into fields and clicking
 * views, and then checks three things: the dialog text, the stored preferences and the server's
 * user record. Dialogs that depend on a server answer are awaited with waitFor, while checks made
 * on the device are asserted at once. The pick helper runs the whole start, choose, save and
 * result round trip for the profile's picker screens.
 */
package com.ixrilor.omegarandomvideochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Sign up with the pickers, log in, recover, edit, delete, feedback, web page (jobs 2-6, 17, 18). */
public class AccountTest extends AppTest {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the picker the row starts, lets it choose and hands its result back (job 3). */
    private static void pick(ProfileActivity profile, int row, int option, int save) {
        profile.findViewById(row).performClick();
        Intent request = nextStarted(profile);
        Activity picker = start(classOf(request), request);
        // For the avatar picker the option is a grid position, not a view id, so the item view is
        // built from the adapter and passed along with the position as both position and id.
        if (picker instanceof ProfileAvatarActivity) {
            GridView grid = picker.findViewById(R.id.profileavatar_gridview);
            grid.performItemClick(grid.getAdapter().getView(option, null, grid), option, option);
        } else {
            picker.findViewById(option).performClick();
        }
        // The picker must finish after saving; its result code and intent are then handed back to
        // the profile, as the host would do when the picker closes.
        picker.findViewById(save).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(profile).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void save(ProfileActivity profile) {
        profile.findViewById(R.id.profile_save_button).performClick();
    }

    @Test
    public void signUpWithPickers() throws Exception {
        // A user signed up beforehand, so the later save with this name meets a name that is
        // already taken.
        String taken = uniqueName("taken");
        newUser(taken, 1);
        ProfileActivity profile = start(ProfileActivity.class);
        pick(profile, R.id.profile_field_gender_container, R.id.profilegender_field_woman_container, R.id.profilegender_save_button);
        assertEquals("Woman", text(profile, R.id.profile_field_gender_value));
        // Grid position 4 is expected to be stored as avatar 5, because the stored number is one
        // higher than the position.
        pick(profile, R.id.profile_field_avatar_container, 4, R.id.profileavatar_save_button);
        pick(profile, R.id.profile_field_settings_container, R.id.profilesettings_field_disabled_container, R.id.profilesettings_save_button);

        // Both values are below six characters, so the check is made on the device and the dialog
        // text is asserted at once, with no waiting.
        type(profile, R.id.profile_field_username_value, "short");
        type(profile, R.id.profile_field_password_value, "pw");
        save(profile);
        assertEquals("Username and password must be at least 6 characters long.", dialogText());

        // The password is now long enough, so the request reaches the server and the test waits
        // for its "taken" answer.
        type(profile, R.id.profile_field_username_value, taken);
        type(profile, R.id.profile_field_password_value, "secret1");
        save(profile);
        waitFor(() -> dialogText().startsWith("This username is already taken"));

        String name = uniqueName("newbie");
        type(profile, R.id.profile_field_username_value, name);
        save(profile);
        // A fresh name passes the server check, and the adult confirmation must be accepted before
        // the sign-up completes and the profile screen finishes.
        waitFor(() -> dialogText().startsWith("I confirm that i am an adult"));
        confirmDialog();
        assertTrue(profile.isFinishing());
        assertTrue(AppController.preferences.getBoolean("logged_in", false));
        // The test expects the value 1 here once the settings picker has chosen its "disabled"
        // option.
        assertEquals(1, AppController.preferences.getInt("profileSettingsSound", 0));
        Map<String, Object> stored = server.user(name);
        // The Woman pick is sent as gender 2, and grid position 4 as avatar 5.
        assertEquals(2, ((Number) stored.get("gender")).intValue());
        assertEquals(5, ((Number) stored.get("avatar")).intValue());
    }

    @Test
    public void logInStoresProfileAndBannedUserIsShownBannedScreen() throws Exception {
        String name = uniqueName("login");
        String id = newUser(name, 1).getString("id");
        // The main screen is started first so it can later be checked for the banned screen it
        // opens.
        MainActivity main = start(MainActivity.class);
        LoginDoActivity login = start(LoginDoActivity.class);
        // With no password typed, the screen rejects the input itself, so the dialog is already
        // there after the click.
        type(login, R.id.logindo_field_username_value, "abc");
        login.findViewById(R.id.logindo_save_button).performClick();
        assertTrue(dialogText().startsWith("Please insert your username and password"));

        type(login, R.id.logindo_field_username_value, name);
        type(login, R.id.logindo_field_password_value, "wrongpass");
        login.findViewById(R.id.logindo_save_button).performClick();
        waitFor(() -> dialogText().equals("There has been an error while loggin in, please retry."));

        // A server error page: the loading dialog gives way to the error message.
        AppController.apiUrl = failingApiUrl();
        login.findViewById(R.id.logindo_save_button).performClick();
        waitFor(() -> dialogText().equals("There has been an error during the operation, please retry."));
        // Restores the real address so the next login reaches the ApiServer again.
        AppController.apiUrl = app.getString(R.string.api_url);

        type(login, R.id.logindo_field_password_value, "secret1");
        login.findViewById(R.id.logindo_save_button).performClick();
        waitFor(login::isFinishing);
        // After a successful login the server's id and the typed name are expected in the
        // preferences.
        assertEquals(id, AppController.preferences.getString("profileUserId", ""));
        assertEquals(name, AppController.preferences.getString("profileUsername", ""));

        // Three reports of type 0, each from a different new user, are expected to get the account
        // banned, so the next login ends on the banned screen.
        for (int i = 0; i < 3; i++) {
            String reporter = newUser(uniqueName("reporter"), 2).getString("id");
            api("action", "report", "id", reporter, "password", "secret1", "report_id", id, "type", "0");
        }
        LoginDoActivity again = start(LoginDoActivity.class);
        type(again, R.id.logindo_field_username_value, name);
        type(again, R.id.logindo_field_password_value, "secret1");
        again.findViewById(R.id.logindo_save_button).performClick();
        waitFor(again::isFinishing);
        // Gives the main screen time to react to the finished login before its next started intent
        // is read.
        idle(100);
        assertEquals(BannedActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void recoverAccount() throws Exception {
        String name = uniqueName("recover");
        newUser(name, 1);
        RecoveryActivity recovery = start(RecoveryActivity.class);
        // The window focus call is needed for the icon to slide in, and the second of main looper
        // time lets it finish.
        recovery.onWindowFocusChanged(true);
        idle(1000);
        // The icon slides in and stops at its margin, already in pixels at this density.
        assertEquals(app.getResources().getDimension(R.dimen.recovery_fields_icon_marginleft),
                recovery.findViewById(R.id.recovery_field_email_icon).getX(), 0.5f);
        // An address that no user signed up with, so the server answers "not registered"; the
        // second address matches the one newUser builds.
        type(recovery, R.id.recovery_field_email_value, "nobody@mail.example");
        recovery.findViewById(R.id.recovery_save_button).performClick();
        waitFor(() -> dialogText().startsWith("This email is not registered"));
        type(recovery, R.id.recovery_field_email_value, name + "@mail.example");
        recovery.findViewById(R.id.recovery_save_button).performClick();
        waitFor(() -> dialogText().startsWith("You will soon receive a email"));
    }

    @Test
    public void editProfileThenDeleteAccount() throws Exception {
        String name = uniqueName("editor");
        logIn(name, 1);
        ProfileActivity profile = start(ProfileActivity.class);
        // A logged-in user cannot change the username, so the field is disabled.
        assertFalse(profile.findViewById(R.id.profile_field_username_value).isEnabled());
        // Grid position 6 is expected to become avatar 7, both in the preferences and on the
        // server.
        pick(profile, R.id.profile_field_avatar_container, 6, R.id.profileavatar_save_button);
        save(profile);
        waitFor(profile::isFinishing);
        assertEquals(7, AppController.preferences.getInt("profileAvatar", 0));
        assertEquals(7, ((Number) server.user(name).get("avatar")).intValue());

        ProfileActivity again = start(ProfileActivity.class);
        // Deleting takes two confirmations: the first confirms the delete and sends the request,
        // and the second dismisses the result dialog, after which the screen finishes and the
        // login state is cleared.
        again.findViewById(R.id.profile_delete_button).performClick();
        confirmDialog();
        waitFor(() -> dialogText().equals("Your account has been permanently deleted."));
        confirmDialog();
        assertTrue(again.isFinishing());
        assertFalse(AppController.preferences.getBoolean("logged_in", false));
        assertEquals("", AppController.preferences.getString("profileUserId", ""));
        // The server is expected to have no record left for the deleted user.
        assertEquals(null, server.user(name));
    }

    @Test
    public void feedbackNeedsTwentyCharacters() throws Exception {
        logIn(uniqueName("critic"), 2);
        FeedbackActivity feedback = start(FeedbackActivity.class);
        // "too short" has 9 characters, below the minimum of 20, so the rejection is shown at
        // once; the second text has 28 characters and goes to the server.
        type(feedback, R.id.feedback_field, "too short");
        feedback.findViewById(R.id.feedback_save_button).performClick();
        assertEquals("Your feedback must be at least 20 characters long.", dialogText());
        type(feedback, R.id.feedback_field, "The matching works very well");
        feedback.findViewById(R.id.feedback_save_button).performClick();
        waitFor(() -> dialogText().equals("Your feedback has been sent successfully."));
        assertTrue(server.feedback().contains("The matching works very well"));
    }

    @Test
    public void webPageLoadsTheUrlAgainWhenRecreatedAndCloses() {
        // This activity is built here directly rather than through start, so AppTest's closing
        // step does not cover it, and the test ends its lifecycle itself at the end.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("url", "https://www.sample-host.example/terms.html")).setup();
        // Recreating destroys the activity and builds a new one from the same intent; the new one
        // must load the url from the extra again.
        controller.recreate();
        WebViewActivity page = controller.get();
        ShadowWebView web = shadowOf((android.webkit.WebView) page.findViewById(R.id.webview));
        assertEquals("https://www.sample-host.example/terms.html", web.getLastLoadedUrl());
        page.findViewById(R.id.close_button).performClick();
        assertTrue(page.isFinishing());
        // Completes the lifecycle of the activity that was set up outside the shared list.
        controller.pause().stop().destroy();
    }
}
