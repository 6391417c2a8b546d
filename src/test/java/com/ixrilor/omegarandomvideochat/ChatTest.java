/*
 * Plays a chat partner in the tests by writing directly to the database nodes the partner's app
 * would write: messages, typing, closed and video. The tests then check what the ChatActivity
 * shows and what it writes back. prepareChat must run before a chat screen starts, because it logs
 * in, signs up the partner and sets AppController.matchContent and isLiveConversation, which the
 * screen reads. Stored values are checked with read, list rows through the ListView's adapter, and
 * private fields of the screen and adapter by reflection.
 */
package com.ixrilor.omegarandomvideochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.appspot.apprtc.CallActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

/** A live chat with the partner played by the test, writing the nodes its app writes (jobs 9-14). */
public class ChatTest extends AppTest {
    /**
     * The logged-in user's id, set by prepareChat.
     */
    private String me;
    private String partner;
    /**
     * A new id per test, so one test's messages are never seen by another.
     */
    private String chatId;

    private ChatActivity openLiveChat(String partnerName) throws Exception {
        prepareChat(partnerName, true);
        ChatActivity chat = start(ChatActivity.class);
        // One second of looper time lets the screen attach its database listeners before the test
        // writes.
        idle(1000);
        return chat;
    }

    /** Logs in, signs the partner up and makes their chat the current one (live or saved). */
    private void prepareChat(String partnerName, boolean live) throws Exception {
        me = logIn(uniqueName("talker"), 1);
        partner = newUser(partnerName, 2).getString("id");
        chatId = "chat" + uniqueName("");
        // The partner is sent as gender 2 with avatar 3; is_chat is "0" for a live chat and "1"
        // for a saved one.
        AppController.matchContent = new JSONObject().put("user", new JSONObject().put("id", partner)
                .put("username", partnerName).put("gender", 2).put("avatar", 3))
                .put("chat", new JSONObject().put("id", chatId).put("is_chat", live ? "0" : "1"));
        AppController.isLiveConversation = live;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String gmt(long millis) {
        // The same "yyyy-MM-dd HH:mm:ss" pattern, in GMT, that stored message times use.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("gmt"));
        return format.format(new Date(millis));
    }

    /** The partner's app writing a text message. */
    private void partnerSays(String text, long millis) {
        Map<String, Object> message = new HashMap<>();
        message.put("user_id", partner);
        message.put("recipient_id", me);
        message.put("message", text);
        message.put("time", gmt(millis));
        message.put("type", "0");
        // push gives each message a new child key, so repeated calls add messages instead of
        // replacing one.
        db("chats/" + chatId + "/messages").push().setValue(message);
        idle(100);
    }

    @Test
    public void aSavedChatPagesBackOnceThroughYesterdaysMessages() throws Exception {
        prepareChat(uniqueName("Zoe"), false);
        // The page size of the chat list; the test writes five more messages than one page holds.
        int limit = app.getResources().getInteger(R.integer.chat_messages_limit);
        // The device clock, which tells the list what today is.
        long start = ShadowSystem.currentTimeMillis() - android.text.format.DateUtils.DAY_IN_MILLIS;
        // Messages one second apart, so their order by time is the order in which they were
        // written.
        for (int i = 0; i < limit + 5; i++) partnerSays("Message " + i, start + i * 1000L);
        ChatActivity chat = start(ChatActivity.class);
        idle(2000);
        ListView list = chat.findViewById(R.id.chat_listview);
        // All messages must be in the adapter: one page shown on opening, and the five older ones
        // loaded by one page back.
        assertEquals(limit + 5, list.getAdapter().getCount());
        for (int i = 0; i < limit + 5; i++) assertEquals("Message " + i, row(chat, i).getString("message"));
        // The first message of the page shown on opening carries the date, as yesterday's.
        View dated = list.getAdapter().getView(5, null, list);
        assertTrue(((android.widget.TextView) dated.findViewById(R.id.chat_row_time)).getText().toString().startsWith("Yesterday "));
    }

    private static JSONObject row(ChatActivity chat, int position) {
        return (JSONObject) ((ListView) chat.findViewById(R.id.chat_listview)).getAdapter().getItem(position);
    }

    /** The single message of the given type stored for this chat. */
    private Map<?, ?> storedMessage(String type) {
        // Throws a NullPointerException when the chat has no messages node at all, and an
        // AssertionError when it has messages but none of this type.
        Map<?, ?> messages = (Map<?, ?>) read("chats/" + chatId + "/messages");
        for (Object message : messages.values()) {
            if (type.equals(((Map<?, ?>) message).get("type"))) return (Map<?, ?>) message;
        }
        throw new AssertionError("no message of type " + type);
    }

    private static void reportMenu(ChatActivity chat, int item) {
        chat.findViewById(R.id.chat_report_button).performClick();
        // Chooses a menu entry by its position in the newest alert dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(100);
    }

    @Test
    public void textMessagesGoBothWaysWithDateHeaders() throws Exception {
        ChatActivity chat = openLiveChat(uniqueName("Sofia"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_stop_button_container).getVisibility());
        ((android.widget.EditText) chat.findViewById(R.id.chat_send_message)).setText("Hello there");
        chat.findViewById(R.id.chat_send_button).performClick();
        idle(500);
        // Type "0" is a text message; sending one also updates both users' conversation entries,
        // with the partner's unread count at "1".
        assertEquals("Hello there", storedMessage("0").get("message"));
        assertEquals("1", ((Map<?, ?>) read("userchats/" + partner + "/" + chatId)).get("unread"));
        assertEquals("Hello there", ((Map<?, ?>) read("userchats/" + me + "/" + chatId)).get("message"));

        long now = System.currentTimeMillis();
        // Two replies ten minutes apart; together with the sent message they make three rows.
        partnerSays("Hi!", now);
        partnerSays("Still there?", now + 10 * 60 * 1000);
        assertEquals(3, ((ListView) chat.findViewById(R.id.chat_listview)).getAdapter().getCount());
        // The test expects a date header on the first row and on the reply that came ten minutes
        // later, but not on "Hi!", which came at the same time as the row before it.
        assertTrue(row(chat, 0).getBoolean("must_show_date"));
        assertFalse(row(chat, 1).getBoolean("must_show_date"));
        assertTrue(row(chat, 2).getBoolean("must_show_date"));
        assertEquals("Still there?", row(chat, 2).getString("message"));
    }

    @Test
    public void typingIndicatorAndReconnectingBanner() throws Exception {
        ChatActivity chat = openLiveChat(uniqueName("Tina"));
        View typing = chat.findViewById(R.id.chat_typing_container);
        // The partner's typing flag, stored under their id and this chat.
        db("typing/" + partner + "/" + chatId).setValue(true);
        idle(100);
        assertEquals(View.VISIBLE, typing.getVisibility());
        db("typing/" + partner + "/" + chatId).removeValue();
        idle(100);
        assertEquals(View.GONE, typing.getVisibility());

        ((android.widget.EditText) chat.findViewById(R.id.chat_send_message)).setText("Half a sent");
        // With text in the field, pausing the app must remove this user's typing flag and resuming
        // must write it again.
        AppController.onAppPause();
        idle(100);
        assertNull(read("typing/" + me + "/" + chatId));
        AppController.onAppResume();
        idle(100);
        assertEquals(true, read("typing/" + me + "/" + chatId));

        // Starts the chat session so that going offline is noticed and the disconnected banner
        // appears.
        AppController.startChatSession();
        FirebaseDatabase.getInstance().goOffline();
        idle(100);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_disconnected_container).getVisibility());
        FirebaseDatabase.getInstance().goOnline();
        idle(100);
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.chat_disconnected_container).getVisibility());
    }

    @Test
    public void stoppingOrBeingStoppedOpensTheClosedScreen() throws Exception {
        ChatActivity chat = openLiveChat(uniqueName("Uma"));
        String name = AppController.matchContent.getJSONObject("user").getString("username");
        chat.findViewById(R.id.chat_stop_button).performClick();
        idle(100);
        // Stopping writes a closed node for the chat and opens the closed screen, marked as
        // stopped by this user.
        assertNotNull(read("closed/" + chatId));
        Intent closed = nextStarted(chat);
        assertTrue(closed.getBooleanExtra("closedByYou", false));
        ClosedActivity closedScreen = start(ClosedActivity.class, closed);
        assertEquals("You stopped the conversation with", text(closedScreen, R.id.closed_subtitle));
        assertEquals(name, text(closedScreen, R.id.closed_title));

        ChatActivity again = start(ChatActivity.class);
        idle(500);
        // The partner stopping writes the node with their own user_id, so the screen opens the
        // closed screen marked as not stopped by this user.
        db("closed/" + chatId).setValue(new HashMap<>(Map.of("user_id", partner)));
        idle(100);
        Intent byPartner = nextStarted(again);
        assertFalse(byPartner.getBooleanExtra("closedByYou", true));
        assertEquals("has stopped the conversation with you",
                text(start(ClosedActivity.class, byPartner), R.id.closed_permanent_title));
    }

    @Test
    public void pictureFromAlbumAndVoiceMessageAreStoredAndSent() throws Exception {
        ChatActivity chat = openLiveChat(uniqueName("Vera"));
        chat.findViewById(R.id.chat_send_image).performClick();
        // The picker menu is a popup window; its list is found by a depth-first search of its
        // content view.
        ListView menu = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        // Entry 1 of the menu is taken as the album choice, which then starts a chooser activity.
        menu.performItemClick(menu.getChildAt(1), 1, menu.getAdapter().getItemId(1));
        Intent chooser = nextStarted(chat);
        File photo = new File(app.getCacheDir(), "album.png");
        // A real 800 by 600 PNG on disk, so the picture the screen stores has content.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the chooser's result back as if the user had picked this file.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> ((Map<?, ?>) read("chats/" + chatId + "/messages")) != null);
        String picture = (String) storedMessage("1").get("picture");
        // Type "1" is a picture; its stored value is a URI whose file must not be empty.
        assertTrue(new File(Uri.parse(picture).getPath()).length() > 0);
        assertEquals("Picture", ((Map<?, ?>) read("userchats/" + partner + "/" + chatId)).get("message"));

        View audio = chat.findViewById(R.id.chat_send_audio);
        // Pressing the audio button starts recording; the test writes 2048 bytes to the recording
        // file so the clip sent has content.
        audio.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        try (FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/omegle_tmp_recording.mp3")) {
            out.write(new byte[2048]);
        }
        // Both real time and looper time pass, so the recording lasts long enough for a voiceTime
        // of at least 1.
        Thread.sleep(350);
        idle(400);
        audio.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> ((Map<?, ?>) read("chats/" + chatId + "/messages")).size() == 2);
        Map<?, ?> voice = storedMessage("2");
        assertTrue(((String) voice.get("voice")).endsWith(".mp3"));
        // Type "2" is a voice message; its length is stored as text in voiceTime.
        assertTrue(Integer.parseInt((String) voice.get("voiceTime")) >= 1);

        // Sliding off the button discards the recording and frees the microphone.
        audio.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        audio.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // Read by reflection: after the cancel, the recorder must no longer be recording.
        assertNotEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf((MediaRecorder) field(chat, "mediaRecorder")).getState());

        // A second clip tapped while the first is still preparing is the one that plays.
        String first = (String) voice.get("voice");
        String second = "https://files.example/second.mp3";
        Map<String, Object> message = new HashMap<>(Map.of("user_id", partner, "recipient_id", me, "voice", second,
                "voiceTime", "2", "time", gmt(System.currentTimeMillis()), "type", "2"));
        db("chats/" + chatId + "/messages").push().setValue(message);
        idle(100);
        // Each clip gets a duration of 5000 ms and a preparation delay of 1000 ms, so the first
        // tap is still preparing when the second tap comes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(5000, 1000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(5000, 1000));
        ListView list = chat.findViewById(R.id.chat_listview);
        MediaPlayer player = (MediaPlayer) field(list.getAdapter(), "player");
        // EMULATE makes calls in the wrong state act like a real player instead of failing the
        // test.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        int count = list.getAdapter().getCount();
        // The second-to-last row is this user's clip and the last is the partner's; both rows are
        // built fresh from the adapter and tapped one after the other.
        list.getAdapter().getView(count - 2, null, list).findViewById(R.id.chat_row_audio).performClick();
        list.getAdapter().getView(count - 1, null, list).findViewById(R.id.chat_row_audio).performClick();
        // 1500 ms is longer than the 1000 ms preparation delay, so the second clip is prepared and
        // playing.
        idle(1500);
        assertEquals(DataSource.toDataSource(second), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // Closing the screen stops the clip and frees the player.
        close(chat);
        // END is the state a released player is in.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null when the tree has
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void lockAndUnlockPhotosFlipsTheStoredState() throws Exception {
        ChatActivity chat = openLiveChat(uniqueName("Wendy"));
        // Menu entry 5 toggles the partner's media lock: the first use stores 1 under the
        // partner's id, and the second removes the key.
        reportMenu(chat, 5);
        assertEquals(1, new JSONObject(AppController.preferences.getString("unlockedMediaDict", "")).getInt(partner));
        reportMenu(chat, 5);
        assertFalse(new JSONObject(AppController.preferences.getString("unlockedMediaDict", "")).has(partner));
    }

    @Test
    public void reportAndBlockThePartner() throws Exception {
        ChatActivity chat = openLiveChat(uniqueName("Xena"));
        String name = AppController.matchContent.getJSONObject("user").getString("username");
        // Entry 0 sends a report; the server is expected to record one reporter for the partner.
        reportMenu(chat, 0);
        waitFor(() -> dialogText().equals("Your report has been sent successfully."));
        assertEquals(1, ((java.util.Collection<?>) server.user(name).get("reporters")).size());

        // Entry 4 blocks the partner after a confirmation; the id is then stored both in
        // profileBlocked and on the server's record of this user.
        reportMenu(chat, 4);
        confirmDialog();
        waitFor(() -> dialogText().startsWith("This user has been blocked"));
        assertTrue(AppController.preferences.getString("profileBlocked", "").contains("\"" + partner + "\""));
        assertTrue(((java.util.Collection<?>) server.user(AppController.preferences.getString("profileUsername", ""))
                .get("blocked")).contains(partner));
    }

    @Test
    public void videoNeedsPremiumAndRingsThePartner() throws Exception {
        ChatActivity chat = openLiveChat(uniqueName("Yara"));
        chat.findViewById(R.id.chat_video_button).performClick();
        // Without a paid profile, the video button opens the premium screen instead of a call.
        assertEquals(PremiumActivity.class.getName(), nextStarted(chat).getComponent().getClassName());

        AppController.preferences.edit().putInt("profilePaid", 1).apply();
        // With payment set and these permissions granted, the same button starts the call screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.findViewById(R.id.chat_video_button).performClick();
        Intent call = nextStarted(chat);
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        CallActivity callScreen = start(CallActivity.class, call);
        idle(100);
        // Starting the call writes a video node for the chat, addressed to the partner by user_id.
        assertEquals(partner, ((Map<?, ?>) read("video/" + chatId)).get("user_id"));

        // The partner's app: its own id, and this user as the chat partner.
        String myName = AppController.preferences.getString("profileUsername", "");
        // Switches the device to the partner's side: their id as the profile and this user as the
        // chat partner, so a new chat screen sees the call as incoming.
        AppController.preferences.edit().putString("profileUserId", partner).apply();
        AppController.matchContent.put("user", new JSONObject().put("id", me).put("username", myName));
        ChatActivity partnerChat = start(ChatActivity.class);
        idle(1500);
        assertEquals(View.VISIBLE, partnerChat.findViewById(R.id.chat_incomingvideo_container).getVisibility());
        // The incoming call banner must still be shown after a pause and a resume.
        getInstrumentation().callActivityOnPause(partnerChat);
        idle(1500);
        getInstrumentation().callActivityOnResume(partnerChat);
        idle(1500);
        assertEquals(View.VISIBLE, partnerChat.findViewById(R.id.chat_incomingvideo_container).getVisibility());

        // Leaving the call removes the video node, finishes the call screen and hides the
        // partner's incoming banner.
        callScreen.onBackPressed();
        idle(1500);
        assertNull(read("video/" + chatId));
        assertTrue(callScreen.isFinishing());
        assertEquals(View.GONE, partnerChat.findViewById(R.id.chat_incomingvideo_container).getVisibility());
    }
}
