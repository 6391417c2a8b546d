/*
 * Shared base for the Robolectric tests. Before each test it builds a new AppController, starts
 * the ApiServer once per JVM on the port of the configured API address, and clears the
 * preferences, the database root and the match state. The helpers run the main looper (waitFor,
 * idle, read), send signed form posts to the server (api, newUser, logIn), and start and close
 * activities through lists of controllers, so that only one screen is resumed at a time and every
 * screen is closed after each test. The dialog helpers read and confirm the newest SweetAlert
 * dialog.
 */
package com.ixrilor.omegarandomvideochat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.loopj.android.http.RequestParams;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Shared set-up: the API stand-in on the address of R.string.api_url, a fresh AppController. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so one server serves every test in the JVM.
     */
    static ApiServer server;
    /**
     * Counts the calls to uniqueName; its value modulo 100 is added to the time so names made in
     * the same microsecond still differ.
     */
    static int userCount;
    /**
     * Set once per JVM, when MainActivity has been started for the first time.
     */
    static boolean appResumed;
    Application app;

    /** Ends this test's screens, so their receivers don't hear the next test. */
    @After
    public void closeScreens() {
        // Only resumed controllers are paused first; the others were already paused by start, and
        // Robolectric lifecycle steps must run in order.
        for (ActivityController<?> controller : started) {
            if (resumed.contains(controller)) controller.pause();
            controller.stop().destroy();
        }
        started.clear();
        resumed.clear();
    }

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Built before the server check because apiPort reads AppController.apiUrl.
        new AppController(app);
        if (server == null) {
            ApiServer api = new ApiServer(apiPort(), app.getString(R.string.api_hash_key), "1.0");
            api.start();
            server = api;
        }
        // Clears the preferences and the whole database tree so no login or chat data carries over
        // between tests.
        AppController.preferences.edit().clear().apply();
        db("").removeValue();
        // Match fields are static and outlive a test, so each one is reset here.
        AppController.matchType = 0;
        AppController.searchGender = 0;
        AppController.matchContent = null;
        AppController.isLiveConversation = false;
        AppController.generatedMatchesEnabled = false;
        AppController.resetMatch();
        if (!appResumed) {
            // The process comes to the foreground once per test JVM (its lifecycle owner lives on):
            // let that happen logged out, so no session check answers in the middle of a test.
            appResumed = true;
            start(MainActivity.class);
        }
    }

    private static String failingApiUrl;

    /** An address whose server answers every request with an HTTP 500 plain-text page. */
    static String failingApiUrl() throws Exception {
        if (failingApiUrl == null) {
            // Port 0 gives a free port chosen by the system; the server is created only once and
            // its address is cached in the field above.
            HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            failing.createContext("/", exchange -> {
                byte[] page = "Internal Server Error".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            failing.start();
            // The API path is appended so the address has the same shape as the app's, and only
            // the failing status differs.
            failingApiUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + failing.getAddress().getPort() + "/api.php";
        }
        return failingApiUrl;
    }

    private static int apiPort() {
        // The port comes from the configured address; the ApiServer binds to it so requests from
        // the app reach it.
        return java.net.URI.create(AppController.apiUrl).getPort();
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive from other threads). */
    static void waitFor(BooleanSupplier condition) {
        // A deadline of ten seconds of real time, after which the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Fifty milliseconds of main looper time per round lets posted callbacks and timers
            // run, and the short real sleep gives background HTTP threads time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static DatabaseReference db(String path) {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        return path.isEmpty() ? root : root.child(path);
    }

    /** The database value at path, as the app's listeners would read it. */
    static Object read(String path) {
        // A one-element array, because the anonymous listener can only write to an effectively
        // final variable.
        final Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs what is already queued on the main looper; if the value has not arrived by then,
        // null is returned.
        idle(0);
        return value[0];
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Posts one request to the API stand-in, signed the way the app signs it. */
    static JSONObject api(String... fields) throws Exception {
        RequestParams params = new RequestParams();
        // The bundle fields go in first, so the hash below covers them together with the caller's
        // fields.
        params.put("bundle_id", AppController.bundleId);
        params.put("bundle_version", AppController.bundleVersion);
        // Fields come as name and value pairs; an odd count makes the last read go past the end of
        // the array.
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        // The hash is computed over all parameters before it is added, so it never covers itself.
        params.put("hash", AppController.computeRequestHash(params));
        HttpURLConnection connection = (HttpURLConnection) new URL(AppController.apiUrl).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            params.getEntity(null).writeTo(out);
        }
        // The reply is parsed as JSON; for an error status HttpURLConnection throws from
        // getInputStream instead.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A username no other test uses: the prefix and consonants (digit runs and bad words count as explicit). */
    static String uniqueName(String prefix) {
        StringBuilder name = new StringBuilder(prefix);
        String consonants = "bcdfghjklmnpqrstvwxz";
        // Writes the number in base 20, least significant digit first, one consonant per digit.
        // For example, n = 45 gives 45 % 20 = 5 ('h'), then n = 2 gives 'd', and then n = 0 stops,
        // so the result is the prefix followed by "hd".
        for (long n = System.nanoTime() / 1000 * 100 + (++userCount) % 100; n > 0; n /= consonants.length())
            name.append(consonants.charAt((int) (n % consonants.length())));
        return name.toString();
    }

    /** Signs a user up at the stand-in; returns the profile content. */
    static JSONObject newUser(String username, int gender) throws Exception {
        // Every user gets the password "secret1", avatar 2 and an email made from the username,
        // which the recovery test relies on.
        return api("action", "signup", "username", username, "password", "secret1", "newpassword", "secret1",
                "email", username + "@mail.example", "gender", "" + gender, "avatar", "2").getJSONObject("content");
    }

    /** Stores a signed-up user as the logged-in profile, as the login screen does. */
    static String logIn(String username, int gender) throws Exception {
        JSONObject profile = newUser(username, gender);
        // Writes the same preference keys the login test checks, so screens start as if a login
        // had just succeeded, with an empty blocked list.
        AppController.preferences.edit().putBoolean("logged_in", true)
                .putString("profileUserId", profile.getString("id")).putString("profileUsername", username)
                .putString("profilePassword", "secret1").putInt("profileGender", gender)
                .putInt("profileAvatar", 2).putString("profileBlocked", "[]").apply();
        return profile.getString("id");
    }

    static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * The controllers whose screens are currently resumed; after start there is only ever one.
     */
    private static final List<ActivityController<?>> resumed = new ArrayList<>();
    /**
     * Every controller started in this test, so that closeScreens can end them all.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** Starts a screen the way the host does: the screen on top is paused first. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Pauses the current top screen before the new one resumes, which is the order in which
        // the host moves between screens.
        for (ActivityController<?> top : resumed) top.pause();
        resumed.clear();
        // setup takes the new screen through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        resumed.add(controller);
        started.add(controller);
        return controller.get();
    }

    /** Ends one screen the way the host does when it is closed. */
    static void close(Activity activity) {
        // Walks over a copy, because matching controllers are removed from started inside the
        // loop.
        for (ActivityController<?> controller : new ArrayList<>(started)) {
            if (controller.get() != activity) continue;
            // Pauses only when the screen was still resumed, then stops and destroys it.
            if (resumed.remove(controller)) controller.pause();
            controller.stop().destroy();
            started.remove(controller);
        }
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the newest dialog (SweetAlertDialog content, or an AlertDialog's message). */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(cn.pedant.SweetAlert.R.id.content_text);
        // Gives empty text when the newest dialog has no SweetAlert content view.
        return content != null ? content.getText().toString() : "";
    }

    static void confirmDialog() {
        View button = ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button);
        button.performClick();
        // Gives the click's effects time to run on the main looper before the test goes on.
        idle(100);
    }
}
