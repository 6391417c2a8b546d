/*
 * Drives matching end to end through the database, with the test playing the partner's side.
 * partnerWaits writes a queue entry the way another app would. startSearch presses Start on the
 * home screen and opens the matching screen with the Intent that press launched. Each test then
 * reads or writes the queue, matches, accepted and closed paths and asserts on what the screen
 * shows. The idle() pauses give the app's database listeners time to react before each assertion.
 */
package com.ixrilor.omegarandomvideochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import org.appspot.apprtc.CallActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Matching through the database, the partner played by the test, and the accepted video call (jobs 7, 8). */
public class MatchingTest extends AppTest {

    /** The partner's app waiting in the queue. */
    private static void partnerWaits(String id, String name, int gender, int searchGender) {
        // The entry holds every field the matcher reads as numbers; the tests show that a
        // search_gender of 0 is matched against either gender.
        Map<String, Object> entry = new HashMap<>();
        entry.put("id", id);
        entry.put("username", name);
        entry.put("gender", gender);
        entry.put("avatar", 4);
        entry.put("search_gender", searchGender);
        entry.put("type", 0);
        // The entry is stored under the partner's own id, so the queue holds one entry per user,
        // and setValue replaces any earlier entry for that id.
        db("queue/" + id).setValue(entry);
    }

    /**
     * The current test's home screen, kept so that Intents it starts later, such as the chat
     * screen after both users accept, can be read from it.
     */
    private MainActivity main;

    /**
     * Follows the user's path: checks that Start leads to MatchingActivity, then starts that
     * activity with the very same Intent; the one-second idle lets the first queue read and any
     * match settle before callers assert.
     */
    private MatchingActivity startSearch() {
        main = start(MainActivity.class);
        main.findViewById(R.id.start_button).performClick();
        Intent matching = nextStarted(main);
        assertEquals(MatchingActivity.class.getName(), matching.getComponent().getClassName());
        MatchingActivity screen = start(MatchingActivity.class, matching);
        idle(1000);
        return screen;
    }

    @Test
    public void compatibleUsersMatchAndBothAcceptingOpensTheLiveChat() throws Exception {
        // The seeker is gender 1 and the partner is gender 2 searching for anyone, so the two are
        // compatible.
        String me = logIn(uniqueName("seeker"), 1);
        partnerWaits("partner1", "Paula", 2, 0);
        MatchingActivity matching = startSearch();
        assertEquals("Paula", text(matching, R.id.matching_matched_title));
        String chatId = AppController.matchContent.getJSONObject("chat").getString("id");
        // The match is written under the partner's id with the seeker as its user, and both queue
        // entries are removed.
        assertEquals(me, ((Map<?, ?>) ((Map<?, ?>) read("matches/partner1")).get("user")).get("id"));
        assertNull(read("queue"));

        // Accepting writes only this user's flag under accepted/{chatId}; the screen finishes and
        // marks the chat live only after the test also writes the partner's flag.
        matching.findViewById(R.id.matching_matched_chat_button).performClick();
        idle(1000);
        assertEquals(true, read("accepted/" + chatId + "/" + me));
        db("accepted/" + chatId + "/partner1").setValue(true);
        idle(500);
        assertTrue(matching.isFinishing());
        assertTrue(AppController.isLiveConversation);
        // The chat Intent is read from the Intents the home screen started, not from the matching
        // screen.
        Intent chat = nextStarted(main);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Paula", text(start(ChatActivity.class, chat), R.id.chat_header_username));
    }

    @Test
    public void wrongGenderAndBlockedUsersAreNotMatched() throws Exception {
        // This user is gender 2 and has blocked1 on the stored block list, so wantsWoman0
        // (searching for gender 1) and blocked1 are both skipped.
        logIn(uniqueName("picky"), 2);
        AppController.preferences.edit().putString("profileBlocked", "[\"blocked1\"]").apply();
        partnerWaits("wantsWoman0", "Mark", 1, 1);
        partnerWaits("blocked1", "Bob", 1, 0);
        MatchingActivity matching = startSearch();
        assertEquals("", text(matching, R.id.matching_matched_title));
        // With nobody matched, the queue holds three entries: the two skipped partners and this
        // user's own.
        assertEquals(3, ((Map<?, ?>) read("queue")).size());

        // A compatible entry added later is picked up by the search that is already running,
        // without restarting it.
        partnerWaits("fine1", "Fred", 1, 0);
        idle(500);
        assertEquals("Fred", text(matching, R.id.matching_matched_title));
    }

    @Test
    public void keepSearchingClosesTheMatchForThePartnerAndSearchesAgain() throws Exception {
        String me = logIn(uniqueName("restless"), 1);
        partnerWaits("partner2", "Greta", 2, 0);
        MatchingActivity matching = startSearch();
        String chatId = AppController.matchContent.getJSONObject("chat").getString("id");
        // Keep searching writes under closed/{chatId} so the partner sees the match end, and puts
        // this user back in the queue with the search still on.
        matching.findViewById(R.id.matching_matched_cancel_button).performClick();
        idle(500);
        assertNotNull(read("closed/" + chatId));
        assertNotNull(read("queue/" + me));
        assertTrue(AppController.matchSearching);
    }

    @Test
    public void partnerLeavingBeforeAcceptingSendsTheSearchBackToWaiting() throws Exception {
        String me = logIn(uniqueName("waiter"), 1);
        partnerWaits("partner3", "Hanna", 2, 0);
        MatchingActivity matching = startSearch();
        assertEquals("Hanna", text(matching, R.id.matching_matched_title));
        // Deleting this user's match entry plays a partner who leaves before accepting; the screen
        // goes back to its waiting view and re-queues the user.
        db("matches/" + me).removeValue();
        idle(1000);
        assertEquals(android.view.View.VISIBLE, matching.findViewById(R.id.matching_wait_container).getVisibility());
        assertNotNull(read("queue/" + me));
    }

    @Test
    public void generatedMatchShowsAndChatOpensPremium() throws Exception {
        logIn(uniqueName("lonely"), 1);
        // With generated matches on and an empty queue, a partner named from the app's name lists
        // appears after a delay, and the six-second idle waits for it.
        AppController.generatedMatchesEnabled = true;
        MatchingActivity matching = startSearch();
        idle(6000);
        assertTrue(AppController.femaleNames.contains(text(matching, R.id.matching_matched_title))
                || AppController.maleNames.contains(text(matching, R.id.matching_matched_title)));
        // Asking to chat with a generated partner opens the premium screen instead of a chat.
        matching.findViewById(R.id.matching_matched_chat_button).performClick();
        assertEquals(PremiumActivity.class.getName(), nextStarted(matching).getComponent().getClassName());
    }

    @Test
    public void anAcceptedVideoMatchStartsTheCallOnceCameraAndMicrophoneAreGranted() throws Exception {
        logIn(uniqueName("viewer"), 1);
        // Type 1 makes this a video match; the match content is built by hand so the openLiveChat
        // broadcast can be sent without going through matching.
        AppController.matchType = 1;
        AppController.matchContent = new JSONObject().put("user", new JSONObject().put("id", "partner9").put("username", "Vic"))
                .put("chat", new JSONObject().put("id", "chatVideo"));
        main = start(MainActivity.class);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("openLiveChat"));
        idle(0);
        // The broadcast makes the home screen ask for permissions; the test grants exactly what
        // was asked and replays the result with every entry 0, which is PERMISSION_GRANTED, and
        // only then is the call screen started.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertEquals(CallActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
