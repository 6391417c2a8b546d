/*
 * Covers what surrounds a chat: conversations saved under userchats, the unread badge, push
 * messages and tokens, the session check run on resume, the closed screen and the rate prompt.
 * savedChat writes the records that AppController.startChatSession loads into chatObjects, which
 * both the home badge and the messages list read. Several tests first point apiUrl at a failing
 * address to bring up the error dialog, then restore it from the resources and retry, so the order
 * of those steps matters. Server-side changes are made through api calls or the test server and
 * awaited with waitFor.
 */
package com.ixrilor.omegarandomvideochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Saved chats, the unread badge, push, the session check and the closed screen (jobs 14, 15, 19-21). */
public class SessionTest extends AppTest {

    /** A saved conversation as ChatActivity stores it under userchats/{me}. */
    private static void savedChat(String me, String chatId, String userId, String name, String unread, String time) {
        // Every field is stored as a string, unread and avatar included, and the time is text in a
        // year-first form, so it sorts in date order.
        Map<String, Object> user = new HashMap<>(Map.of("id", userId, "username", name, "avatar", "3", "gender", "2"));
        Map<String, Object> chat = new HashMap<>(Map.of("id", chatId, "is_chat", "1"));
        db("userchats/" + me + "/" + chatId).setValue(new HashMap<>(Map.of("user", user, "chat", chat,
                "message", "See you", "time", time, "from", "1", "unread", unread)));
    }

    @Test
    public void messagesListShowsSavedChatsHidesBlockedAndOpensNotLive() throws Exception {
        String me = logIn(uniqueName("keeper"), 1);
        AppController.preferences.edit().putString("profileBlocked", "[\"blockedUser\"]").apply();
        savedChat(me, "chatOld", "friend1", "Alice", "2", "2026-01-01 10:00:00");
        savedChat(me, "chatNew", "friend2", "Bea", "1", "2026-06-01 10:00:00");
        savedChat(me, "chatBlocked", "blockedUser", "Carl", "5", "2026-07-01 10:00:00");
        // Loading keeps the blocked user's chat; only the messages list leaves it out.
        AppController.startChatSession();
        idle(100);
        assertEquals(3, AppController.chatObjects.size());

        MainActivity main = start(MainActivity.class);
        // The badge shows 3 for the three saved chats, the blocked one included.
        assertEquals("3", text(main, R.id.main_messages_badge_textview));

        MessagesActivity messages = start(MessagesActivity.class);
        ListView list = messages.findViewById(R.id.messages_listview);
        // Two rows remain once the blocked chat is hidden, and the chat with the later time comes
        // first.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Bea", ((android.widget.TextView) first.findViewById(R.id.message_row_username)).getText().toString());
        assertEquals("1", ((android.widget.TextView) first.findViewById(R.id.message_row_unread)).getText().toString());

        // Opening a saved chat clears the live flag and makes that chat the current match content.
        AppController.isLiveConversation = true;
        list.performItemClick(first, 0, 0);
        Intent chat = nextStarted(messages);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertFalse(AppController.isLiveConversation);
        assertEquals("chatNew", AppController.matchContent.getJSONObject("chat").getString("id"));
    }

    @Test
    public void longPressBlocksThePressedUser() throws Exception {
        String me = logIn(uniqueName("blocker"), 1);
        String first = newUser(uniqueName("first"), 2).getString("id");
        String second = newUser(uniqueName("second"), 2).getString("id");
        savedChat(me, "chatA", first, "First", "0", "2026-06-01 10:00:00");
        savedChat(me, "chatB", second, "Second", "0", "2026-01-01 10:00:00");
        AppController.startChatSession();
        idle(100);
        // matchContent names the first user, but the long press is on row 1, the second user (that
        // chat's earlier time places it second), so the block must go to the pressed row, not to
        // the current partner.
        AppController.matchContent = new JSONObject().put("user", new JSONObject().put("id", first));
        MessagesActivity messages = start(MessagesActivity.class);
        ListView list = messages.findViewById(R.id.messages_listview);
        View row = list.getAdapter().getView(1, null, list);
        // The first attempt goes to a failing API: after the confirm, an error dialog appears and
        // nothing is stored; the retry against the real URL then succeeds.
        AppController.apiUrl = failingApiUrl();
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        confirmDialog();
        waitFor(() -> dialogText().equals("There has been an error during the operation, please retry."));
        confirmDialog();
        AppController.apiUrl = app.getString(R.string.api_url);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        confirmDialog();
        waitFor(() -> dialogText().startsWith("This user has been blocked"));
        // Only the second user ends up on the block list, and that user's row is gone once the
        // last dialog is confirmed.
        assertEquals("[\"" + second + "\"]", AppController.preferences.getString("profileBlocked", ""));
        confirmDialog();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void pushShowsANotificationAndANewTokenIsStored() {
        // A stored user id is needed so the new token can be written under devtokens and devlangs
        // for that id.
        AppController.preferences.edit().putString("profileUserId", "u42").apply();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("title", "New message");
        data.putString("message", "Alice wrote to you");
        // A data-only payload with title and message keys becomes exactly one posted notification.
        service.onMessageReceived(new RemoteMessage(data));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New message", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Alice wrote to you", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // The new token goes to the database next to the device's language code and is also kept
        // in preferences.
        service.onNewToken("token-1");
        assertEquals("token-1", read("devtokens/u42"));
        assertEquals(Locale.getDefault().getLanguage(), read("devlangs/u42"));
        assertEquals("token-1", AppController.preferences.getString("firebase token", ""));
    }

    @Test
    public void sessionCheckOpensUpdateScreenForAnOldVersionAndRefreshesTheProfile() throws Exception {
        String name = uniqueName("checked");
        logIn(name, 1);
        MainActivity main = start(MainActivity.class);
        String version = AppController.bundleVersion;
        try {
            // Claiming an older installed version makes the resume check fetch the required
            // version and open the update screen; the finally block restores the real version so
            // later tests are not affected.
            AppController.bundleVersion = "0.9";
            AppController.onAppResume();
            // requiredAppVersion stays empty until the check's reply arrives, so waiting on it
            // waits for that reply.
            waitFor(() -> !AppController.requiredAppVersion.isEmpty());
            assertEquals(VersionErrorActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            AppController.bundleVersion = version;
        }
        String id = AppController.preferences.getString("profileUserId", "");
        // Once the server records a purchase, the next resume refreshes the stored profile to
        // paid, and the home screen hides its ad when it resumes.
        api("action", "purchase", "id", id, "password", "secret1", "sku", "premium_1_month", "token", "t");
        AppController.onAppResume();
        waitFor(() -> AppController.preferences.getInt("profilePaid", 0) == 1);
        main.onResume();
        assertEquals(View.GONE, main.findViewById(R.id.main_ad).getVisibility());
    }

    @Test
    public void closedScreenSendsUnpaidUsersToPremiumAndMakesAPermanentChatForPaidOnes() throws Exception {
        logIn(uniqueName("closer"), 1);
        String friend = newUser(uniqueName("friend"), 2).getString("id");
        AppController.matchContent = new JSONObject().put("user", new JSONObject().put("id", friend).put("username", "Friend"))
                .put("chat", new JSONObject().put("id", "chatPermanent").put("is_chat", "0"));
        ClosedActivity closed = start(ClosedActivity.class, new Intent(app, ClosedActivity.class).putExtra("closedByYou", true));
        // An unpaid user asking for a permanent chat is sent to the premium screen.
        closed.findViewById(R.id.closed_permanent_button).performClick();
        idle(1000);
        assertEquals(PremiumActivity.class.getName(), nextStarted(closed).getComponent().getClassName());

        // The user is made paid both on the server and locally before trying again.
        api("action", "purchase", "id", AppController.preferences.getString("profileUserId", ""), "password", "secret1",
                "sku", "premium_1_month", "token", "t");
        AppController.preferences.edit().putInt("profilePaid", 1).apply();
        // Set to true so the test can see it cleared once the permanent chat opens.
        AppController.isLiveConversation = true;
        ClosedActivity again = start(ClosedActivity.class, new Intent(app, ClosedActivity.class).putExtra("closedByYou", true));
        // With a failing API the press shows the error and brings the buttons back; after the URL
        // is restored, the second press creates the chat, finishes the screen, opens ChatActivity
        // and sets is_chat to 1.
        AppController.apiUrl = failingApiUrl();
        again.findViewById(R.id.closed_permanent_button).performClick();
        idle(1000);
        waitFor(() -> dialogText().equals("There has been an error during the operation, please retry."));
        idle(1000);
        // The buttons come back for a retry.
        assertEquals(1f, again.findViewById(R.id.closed_buttons_container).getAlpha(), 0f);
        AppController.apiUrl = app.getString(R.string.api_url);
        again.findViewById(R.id.closed_permanent_button).performClick();
        idle(1000);
        waitFor(again::isFinishing);
        assertEquals(ChatActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        assertTrue(server.isPermanentChat("chatPermanent"));
        assertFalse(AppController.isLiveConversation);
        assertEquals("1", AppController.matchContent.getJSONObject("chat").getString("is_chat"));
    }

    @Test
    public void afterALiveChatTheRatePromptLeadsToFeedback() throws Exception {
        logIn(uniqueName("rater"), 1);
        // With rating enabled, ending a live chat leaves a prompt pending; the next home screen
        // shows and clears it, and its neutral button leads to feedback.
        AppController.preferences.edit().putInt("rateIsEnabled", 1).apply();
        AppController.isLiveConversation = true;
        AppController.stopConversation("chatRated", false);
        assertTrue(AppController.ratePromptPending);
        MainActivity main = start(MainActivity.class);
        assertFalse(AppController.ratePromptPending);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals(FeedbackActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void checkLoginOfABannedUserOpensTheBannedScreen() throws Exception {
        String id = logIn(uniqueName("banned"), 1);
        MainActivity main = start(MainActivity.class);
        // Three reports from three different users get this user banned on the server, and the
        // next resume check notices the ban and replaces the home screen.
        for (int i = 0; i < 3; i++) {
            String reporter = newUser(uniqueName("witness"), 2).getString("id");
            api("action", "report", "id", reporter, "password", "secret1", "report_id", id, "type", "1");
        }
        AppController.onAppResume();
        waitFor(main::isFinishing);
        assertEquals(BannedActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
