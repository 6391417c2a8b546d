/*
 * Holds process-wide static state and helpers for the app's screens, and runs the chat session,
 * random partner matching and the subscription store. The constructor fills the statics once per
 * application context and starts the billing connection; every other member is static. Session and
 * matching code listens to Firebase Realtime Database paths and reaches the screens only through
 * local broadcasts with fixed action names. A match moves from prepareMatching, through the queue
 * listener that writes matches for both users, to onMatchChanged, then to a main-thread loop that
 * writes the acceptance, and finally to the accepted listener that opens the live chat. Account
 * API calls go through post, which appends a hash of the fields.
 */
package com.ixrilor.omegarandomvideochat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's shared state and helpers. Every screen constructs it with the application context;
 * the one-time set-up runs once per application, so a value set before a screen starts stays.
 * It also runs the session (chat list, connection state, session check), the matching through
 * the database and the store.
 */
public class AppController {

    // State
    public static Context appContext;
    /**
     * Holds the profile keys, all prefixed "profile" so clearSession can drop them, plus flags
     * such as logged_in, is_banned and rateIsEnabled.
     */
    public static SharedPreferences preferences;
    public static String bundleId = "";
    public static String bundleVersion = "";
    public static String apiUrl = "";
    public static final int cameraRequestCode = 101;
    public static final int galleryRequestCode = 102;
    public static final int genderRequestCode = 201;
    public static final int avatarRequestCode = 202;
    public static final int settingsRequestCode = 203;
    /**
     * Set by the constructor to upload.jpg in the app's cache directory.
     */
    public static String tempUploadPath = "";
    /**
     * Full display height in pixels, read once at construction, so it is not refreshed when the
     * screen rotates.
     */
    public static int contentHeightPx;
    /**
     * Offset from UTC in minutes, including daylight saving at construction time; for example, a
     * zone two hours ahead gives 7200000 / 60000 = 120.
     */
    public static int timezoneOffset;
    public static String termsUrl = "";
    /**
     * Filled from a "version" answer to checklogin just before VersionErrorActivity is started.
     */
    public static String requiredAppVersion = "";
    public static final List<String> maleNames = Arrays.asList("James", "Luca", "Daniel", "Marco", "Adam", "Leo", "Noah", "Samuel");
    public static final List<String> femaleNames = Arrays.asList("Emma", "Sofia", "Giulia", "Anna", "Chloe", "Laura", "Mia", "Sara");
    /**
     * Replaced as a whole list by the userchats listener, sorted newest first; it is never changed
     * in place here.
     */
    public static ArrayList<JSONObject> chatObjects = new ArrayList<>();

    // Matching: matchType 0 text, 1 video; searchGender 0 anyone, 1 man, 2 woman
    public static int matchType;
    public static int searchGender;
    /**
     * Reset to 0 by resetMatchState; nothing else in this class reads it.
     */
    public static int matchStatus;
    /**
     * Raised once a match record arrives for this user; while it is true, later queue and match
     * events are ignored.
     */
    public static boolean matchFound;
    /**
     * Raised when both users have written their acceptance; it stops the acceptance loop and the
     * cancel broadcasts.
     */
    public static boolean matchConnected;
    /**
     * Gates pairFromQueue, onMatchChanged and matchLoop; resetMatchState sets it and stopMatch
     * clears it.
     */
    public static boolean matchSearching;
    public static boolean matchStopped;
    /**
     * Raised by the matching screen; matchLoop turns it into the accepted/{chatId}/{me} write.
     */
    public static boolean matchConfirmed;
    public static boolean matchingPaused;
    public static boolean premiumRequired;
    /**
     * Set when a match connects and read by stopConversation to decide on the rate prompt; this
     * class never clears it.
     */
    public static boolean isLiveConversation;
    /**
     * Shaped as {"user": {id, username, gender, avatar}, "chat": {id, is_chat}}, as built by
     * matchValue for the partner's side.
     */
    public static JSONObject matchContent;
    public static boolean profileSaveDisabled;
    /** Locally generated matches (R.integer.generated_matches_enabled). */
    public static boolean generatedMatchesEnabled;
    public static DatabaseReference deviceTokenRef;
    public static DatabaseReference deviceLanguageRef;

    // Database references and listeners of the open chat
    public static DatabaseReference messagesRef;
    public static DatabaseReference closedRef;
    public static DatabaseReference videoRef;
    public static DatabaseReference typingRef;
    public static DatabaseReference userChatsRef;
    public static DatabaseReference friendChatsRef;
    public static StorageReference storageRef;
    public static Query messagesQuery;
    public static ChildEventListener messagesChildListener;
    public static ValueEventListener closedListener;
    public static ValueEventListener videoListener;
    public static ValueEventListener typingListener;

    public static AdRequest bannerAdRequest;
    public static AdRequest interstitialAdRequest;
    /**
     * Raised by stopConversation when a live conversation ends from the chat and rating is
     * enabled.
     */
    public static boolean ratePromptPending;
    public static boolean conversationEnded;

    // Store
    public static BillingClient billingClient;
    /**
     * True only after details for all three subscription SKUs have arrived; a lost billing
     * connection clears it.
     */
    public static boolean storeReady;
    public static String monthSku = "";
    public static String sixMonthSku = "";
    public static String twelveMonthSku = "";
    public static String monthPrice = "";
    public static String sixMonthPrice = "";
    public static String twelveMonthPrice = "";
    /**
     * Prices in currency units, converted from the store's micros.
     */
    public static double monthPriceAmount;
    public static double sixMonthPriceAmount;
    public static double twelveMonthPriceAmount;

    // Session and matching listeners
    private static DatabaseReference chatsRef, connectedRef, queueRef, matchRef, acceptedRef, matchClosedRef;
    private static ValueEventListener chatsListener, connectedListener, queueListener, matchListener, acceptedListener, matchClosedListener;
    /**
     * Makes sure the acceptance is written only once per match; resetMatch clears it.
     */
    private static boolean acceptedWritten;
    private static Handler handler;
    /**
     * Polls every 250 ms on the main thread while a search runs and no match has connected. It
     * stops rescheduling itself once matchSearching drops or matchConnected rises, and
     * clearMatchListeners removes any pending run.
     */
    private static final Runnable matchLoop = new Runnable() {
        @Override
        public void run() {
            if (!matchSearching || matchConnected) return;
            // MatchingActivity only raises matchConfirmed; the acceptance is written from here.
            if (matchFound && matchConfirmed && !acceptedWritten) {
                acceptedWritten = true;
                // Each side writes only its own id, and the accepted listener in onMatchChanged
                // waits until both ids are present.
                root().child("accepted").child(chatId()).child(myId()).setValue(true);
            }
            handler.postDelayed(this, 250);
        }
    };

    /**
     * Screens construct this freely. Only the first construction for an application context fills
     * the statics, so values that screens set later are not overwritten.
     */
    public AppController(Context context) {
        Context application = context.getApplicationContext();
        // Comparing against the application context, not the passed context, makes every screen
        // after the first return here.
        if (application == appContext) return;
        appContext = application;
        handler = new Handler(Looper.getMainLooper());
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        bundleId = appContext.getPackageName();
        try {
            // If the lookup fails, bundleVersion keeps its empty default and is still sent with
            // API requests.
            bundleVersion = appContext.getPackageManager().getPackageInfo(bundleId, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        apiUrl = appContext.getString(R.string.api_url);
        termsUrl = appContext.getString(R.string.terms_url);
        tempUploadPath = new File(appContext.getCacheDir(), "upload.jpg").getAbsolutePath();
        contentHeightPx = appContext.getResources().getDisplayMetrics().heightPixels;
        timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        // Any nonzero value of the integer resource enables generated matches.
        generatedMatchesEnabled = appContext.getResources().getInteger(R.integer.generated_matches_enabled) != 0;
        bannerAdRequest = new AdRequest.Builder().build();
        interstitialAdRequest = new AdRequest.Builder().build();
        monthSku = appContext.getString(R.string.month_sku);
        sixMonthSku = appContext.getString(R.string.six_month_sku);
        twelveMonthSku = appContext.getString(R.string.twelve_month_sku);
        // Runs last because the store reads the SKU fields and appContext set above.
        startStore();
    }

    // Helpers

    /** The English text is the key; there are no other languages. */
    public static String localize(String text) {
        return text;
    }

    public static void logDebug(String message) {
        Log.d("AppController", message);
    }

    /**
     * A single-button dialog; it passes a null cancel text, so no cancel button is added.
     */
    public static void showPrettyDialog(Context context, String title, String message, String button, final Runnable action) {
        showPrettyDialogWithCancel(context, title, message, button, action, null, null);
    }

    public static void showPrettyDialogWithCancel(Context context, String title, String message, String confirm,
                                                  final Runnable confirmAction, String cancel, final Runnable cancelAction) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.NORMAL_TYPE);
        dialog.setTitleText(title);
        dialog.setContentText(message);
        dialog.setConfirmText(confirm);
        // The dialog is dismissed before the action runs, so the action can open another dialog or
        // leave the screen.
        dialog.setConfirmClickListener(d -> {
            d.dismiss();
            if (confirmAction != null) confirmAction.run();
        });
        if (cancel != null) {
            dialog.setCancelText(cancel);
            dialog.setCancelClickListener(d -> {
                d.dismiss();
                if (cancelAction != null) cancelAction.run();
            });
        }
        // Back presses and outside taps do not close it; only the buttons do.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returned so the caller can close it later with dismissDialog.
     */
    public static SweetAlertDialog showLoadingDialog(Context context) {
        SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        dialog.setTitleText(localize("Loading, please wait..."));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void dismissDialog(SweetAlertDialog dialog) {
        // Skips a dialog that is null or already hidden; any exception from dismissing is logged
        // and ignored.
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SHA-256 (hex) of the request's fields sorted by name as "name=value" joined by "&", followed
     * by the key R.string.api_hash_key. The API stand-in checks it the same way.
     */
    public static String computeRequestHash(RequestParams params) {
        // Reads the URL-encoded body from the params, decodes each name and value, and sorts them
        // by name in a TreeMap. For example, b=2 and a=1 give "a=1&b=2" followed by the key. A
        // pair with no '=' or an empty name is dropped, and for a repeated name the last value
        // wins. Any failure returns an empty string.
        try {
            TreeMap<String, String> fields = new TreeMap<>();
            for (String pair : EntityUtils.toString(params.getEntity(null), "UTF-8").split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
            // Dropping an existing hash field means hashing params that already carry a hash gives
            // the same result as before it was added.
            fields.remove("hash");
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (text.length() > 0) text.append('&');
                text.append(field.getKey()).append('=').append(field.getValue());
            }
            // The key is appended directly after the last value, with no separator.
            text.append(appContext.getString(R.string.api_hash_key));
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes("UTF-8"))) {
                // Two lowercase hex digits per byte, so the SHA-256 digest gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no status_bar_height resource.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Scales the image at source to fit in width x height and saves it as JPEG at destination. */
    public static void saveScaledImage(String source, String destination, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(source);
        // An unreadable source writes nothing, and any earlier file at destination stays as it
        // was.
        if (bitmap == null) return;
        // The scale is capped at 1, so images are only shrunk. For example, 4000x3000 into
        // 1000x1000 gives min(0.25, 0.333) = 0.25, which is 1000x750; Math.max keeps each side at
        // least 1 pixel.
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        saveJpeg(Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true), destination);
    }

    /** Scales the bitmap to cover width x height, crops the middle and saves it as JPEG at path. */
    public static void saveCenterCropBitmap(Bitmap bitmap, String path, int width, int height) {
        // The larger ratio makes the image cover the whole target. For example, 4000x3000 into
        // 500x500 gives scale 0.1667, so the image becomes 667x500 and the crop starts at x = (667
        // - 500) / 2 = 83.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Math.max keeps the scaled size at least the target even when rounding falls short, so
        // the crop below stays inside the bitmap.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(width, Math.round(bitmap.getWidth() * scale)),
                Math.max(height, Math.round(bitmap.getHeight() * scale)), true);
        saveJpeg(Bitmap.createBitmap(scaled, (scaled.getWidth() - width) / 2, (scaled.getHeight() - height) / 2, width, height), path);
    }

    private static void saveJpeg(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // JPEG at quality 90. A failed write is only logged, so the file may be missing or
            // partial.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These getters return a default when the key is missing or its value cannot be read as the
     * requested type.
     */
    public static String getStringOrEmpty(JSONObject object, String key) {
        try {
            return object.getString(key);
        } catch (Exception e) {
            return "";
        }
    }

    public static int getIntOrZero(JSONObject object, String key) {
        try {
            return object.getInt(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean getBooleanOrFalse(JSONObject object, String key) {
        try {
            return object.getBoolean(key);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the same object so calls can be chained, and a failed put leaves it unchanged.
     */
    public static JSONObject putSafely(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public static boolean isYesterday(long millis) {
        // Adds one day and asks whether that moment falls today. For example, 23:00 yesterday plus
        // 24 h is 23:00 today, so the result is true.
        return DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS);
    }

    public static void openPremium(Context context) {
        Intent intent = new Intent(context, PremiumActivity.class);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Always shows the dialog; callers decide when to call it, for example after ratePromptPending
     * is set.
     */
    public static void maybeShowRatePrompt(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(localize("Do you like the app?"))
                .setMessage(localize("Rate it in the store or tell us what to improve."))
                .setPositiveButton(localize("Rate now"), (dialog, which) -> {
                    try {
                        // Tries the store app's market URI first and falls back to the web page
                        // when no app handles it.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + bundleId)));
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + bundleId)));
                    }
                })
                .setNeutralButton(localize("Send feedback"), (dialog, which) ->
                        context.startActivity(new Intent(context, FeedbackActivity.class)))
                .setNegativeButton(localize("Later"), null)
                .show();
    }

    private static void broadcast(String action) {
        // Local broadcasts reach only receivers registered inside this process.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(action));
    }

    private static DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference();
    }

    private static String myId() {
        // Empty when no one is logged in; startChatSession returns early in that case.
        return preferences.getString("profileUserId", "");
    }

    /**
     * Empty when there is no match yet or matchContent lacks chat.id.
     */
    private static String chatId() {
        try {
            return matchContent.getJSONObject("chat").getString("id");
        } catch (Exception e) {
            return "";
        }
    }

    private static String partnerId() {
        try {
            return matchContent.getJSONObject("user").getString("id");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Turns a Firebase value (maps, lists, primitives) into JSON through Gson. A value that is not
     * a JSON object, or fails to convert, becomes an empty object.
     */
    private static JSONObject toJson(Object value) {
        try {
            return new JSONObject(new Gson().toJson(value));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void removeListener(DatabaseReference ref, ValueEventListener listener) {
        if (ref != null && listener != null) ref.removeEventListener(listener);
    }

    /**
     * Every account request carries the app identity and the stored credentials.
     */
    private static RequestParams accountParams(String action) {
        RequestParams params = new RequestParams();
        params.put("action", action);
        params.put("bundle_id", bundleId);
        params.put("bundle_version", bundleVersion);
        params.put("id", myId());
        params.put("password", preferences.getString("profilePassword", ""));
        return params;
    }

    private static void post(RequestParams params, JsonHttpResponseHandler responseHandler) {
        // The hash must be the last field added; a field put after this would not be covered by
        // it.
        params.put("hash", computeRequestHash(params));
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(10);
        client.post(apiUrl, params, responseHandler);
    }

    /** Also hands a reply that is not JSON (a server's error page) to the JSON failure handler. */
    public static class JsonResponseHandler extends JsonHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // Routes a failure whose body is plain text to the JSON failure callback with a null
            // body, so subclasses handle one failure path.
            onFailure(statusCode, headers, throwable, (JSONObject) null);
        }
    }

    // Session

    /** Keeps chatObjects (newest first) from userchats/{me} and reports the connection state. */
    public static void startChatSession() {
        // Detaches the previous listeners first, so repeated calls, such as one per resume, never
        // stack them.
        stopChatSession();
        if (myId().isEmpty()) return;
        chatsRef = root().child("userchats").child(myId());
        chatsListener = chatsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<JSONObject> chats = new ArrayList<>();
                for (DataSnapshot chat : snapshot.getChildren()) {
                    chats.add(toJson(chat.getValue()));
                }
                // Sorts by descending "time" string. This works as a date order for a fixed-width
                // format like the one stopConversation writes; a chat without time compares as ""
                // and ends up last.
                Collections.sort(chats, (a, b) -> getStringOrEmpty(b, "time").compareTo(getStringOrEmpty(a, "time")));
                // The list is swapped in only after sorting, so readers never see a half-built
                // list.
                chatObjects = chats;
                broadcast("reloadMessages");
            }

            @Override
            public void onCancelled(DatabaseError error) {
                logDebug("userchats: " + error.getMessage());
            }
        });
        // .info/connected is Firebase's built-in path reporting whether this client is connected
        // to the database.
        connectedRef = root().child(".info/connected");
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Any value other than true, including null, is reported as disconnected.
                broadcast(Boolean.TRUE.equals(snapshot.getValue()) ? "chatConnected" : "chatDisconnected");
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private static void stopChatSession() {
        removeListener(chatsRef, chatsListener);
        removeListener(connectedRef, connectedListener);
        chatsListener = connectedListener = null;
    }

    /** Tells an open chat to restore its typing flag, then runs the session check. */
    public static void onAppResume() {
        // Sent before the login check, so an open chat restores typing even when no one is logged
        // in.
        broadcast("restoreTyping");
        if (!preferences.getBoolean("logged_in", false)) return;
        startChatSession();
        // A plain handler, so network failures and unknown answers are ignored.
        post(accountParams("checklogin"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String answer = response.optString("response");
                JSONObject content = response.optJSONObject("content");
                // Only banned, version and success are acted on; version and success also need a
                // content object.
                if (answer.equals("banned")) {
                    preferences.edit().putBoolean("is_banned", true).apply();
                    broadcast("userBanned");
                } else if (answer.equals("version") && content != null) {
                    requiredAppVersion = content.optString("version");
                    appContext.startActivity(new Intent(appContext, VersionErrorActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (answer.equals("success") && content != null) {
                    JSONArray blocked = content.optJSONArray("blocked");
                    preferences.edit()
                            .putString("profileEmail", content.optString("email"))
                            .putInt("profileAvatar", content.optInt("avatar"))
                            .putString("profileLanguageId", content.optString("language_id"))
                            .putString("profileBlocked", blocked == null ? "[]" : blocked.toString())
                            .putInt("profilePaid", content.optInt("paid"))
                            .putInt("rateIsEnabled", content.optInt("rate"))
                            .apply();
                    broadcast("doCheckLoginCallBack");
                }
            }
        });
    }

    public static void onAppPause() {
        broadcast("removeTyping");
    }

    /** Forgets the stored profile, stops the session listeners and tells the screens. */
    public static void clearSession() {
        stopChatSession();
        chatObjects = new ArrayList<>();
        SharedPreferences.Editor editor = preferences.edit();
        // Removes only keys starting with "profile"; other keys such as is_banned and
        // rateIsEnabled stay.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith("profile")) editor.remove(key);
        }
        editor.putBoolean("logged_in", false).apply();
        broadcast("doLogoutCallBack");
    }

    // Matching, through queue/, matches/, accepted/ and closed/ in the database

    /** Enters queue/{me} and pairs with the first compatible waiting user, now or when one comes. */
    public static void prepareMatching() {
        // These fields are what other clients read in pairFromQueue to check type and gender
        // compatibility.
        Map<String, Object> entry = new HashMap<>();
        entry.put("id", myId());
        entry.put("username", preferences.getString("profileUsername", ""));
        entry.put("gender", preferences.getInt("profileGender", 0));
        entry.put("avatar", preferences.getInt("profileAvatar", 0));
        entry.put("search_gender", searchGender);
        entry.put("type", matchType);
        DatabaseReference myQueueEntry = root().child("queue").child(myId());
        matchRef = root().child("matches").child(myId());
        // Clears any earlier match before the listener is attached, so its first event does not
        // see an old match.
        matchRef.removeValue();
        myQueueEntry.setValue(entry);
        // The server removes the queue entry if this client drops, so a lost user is not left
        // waiting to be paired.
        myQueueEntry.onDisconnect().removeValue();
        matchListener = matchRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                onMatchChanged(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        queueRef = root().child("queue");
        queueListener = queueRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                pairFromQueue(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Removing before posting ensures only one matchLoop runs even when searching restarts.
        handler.removeCallbacks(matchLoop);
        handler.post(matchLoop);
    }

    private static boolean wants(JSONObject searcher, JSONObject other) {
        // search_gender 0 accepts anyone; otherwise it must equal the other user's gender, for
        // example 2 only accepts gender 2.
        return searcher.optInt("search_gender") == 0 || searcher.optInt("search_gender") == other.optInt("gender");
    }

    private static void pairFromQueue(DataSnapshot queue) {
        // Pairs only while searching and unmatched, and only while this user's own entry is still
        // in the queue, which pairing removes.
        if (!matchSearching || matchFound || !queue.hasChild(myId())) return;
        JSONObject me = toJson(queue.child(myId()).getValue());
        String blocked = preferences.getString("profileBlocked", "");
        for (DataSnapshot waiting : queue.getChildren()) {
            JSONObject other = toJson(waiting.getValue());
            String otherId = waiting.getKey();
            // Skips this user, blocked ids, users of the other match type and anyone for whom the
            // gender wish fails in either direction.
            if (otherId.equals(myId()) || blocked.contains("\"" + otherId + "\"")
                    || other.optInt("type") != me.optInt("type") || !wants(me, other) || !wants(other, me)) {
                continue;
            }
            // A push key serves as the new chat id; nothing is written under chats/ here.
            String newChatId = root().child("chats").push().getKey();
            // Each side receives the other user's public fields, so both clients get matched
            // through their matches/ listeners.
            root().child("matches").child(myId()).setValue(matchValue(other, newChatId));
            root().child("matches").child(otherId).setValue(matchValue(me, newChatId));
            root().child("queue").child(myId()).removeValue();
            root().child("queue").child(otherId).removeValue();
            // Stops after the first compatible user, in Firebase's key order.
            return;
        }
    }

    private static Map<String, Object> matchValue(JSONObject user, String newChatId) {
        Map<String, Object> partner = new HashMap<>();
        for (String key : new String[]{"id", "username", "gender", "avatar"}) {
            partner.put(key, user.opt(key));
        }
        Map<String, Object> chat = new HashMap<>();
        chat.put("id", newChatId);
        // The flag is stored as the string "0", not a number.
        chat.put("is_chat", "0");
        Map<String, Object> match = new HashMap<>();
        match.put("user", partner);
        match.put("chat", chat);
        return match;
    }

    private static void onMatchChanged(Object value) {
        // A null value means the match record was removed, either by the clear at start or by a
        // stopMatch on either side.
        if (value == null) {
            // The partner left before any chat started.
            if (matchFound && !matchConnected) broadcast("matchedViewControllerCancelNoDb");
            return;
        }
        // Once a match has been taken, later writes to matches/{me} are ignored.
        if (!matchSearching || matchFound) return;
        matchContent = toJson(value);
        matchFound = true;
        acceptedRef = root().child("accepted").child(chatId());
        acceptedListener = acceptedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Connects only when both ids are under accepted/{chatId}.
                if (matchFound && !matchConnected && snapshot.hasChild(myId()) && snapshot.hasChild(partnerId())) {
                    matchConnected = true;
                    isLiveConversation = true;
                    // This also stops matchLoop, since matchConnected is now true.
                    clearMatchListeners();
                    broadcast("closeMatchingViewController");
                    broadcast("openLiveChat");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        matchClosedRef = root().child("closed").child(chatId());
        matchClosedListener = matchClosedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // stopConversation writes closed/{chatId} when a side closes; it cancels only
                // while the match is shown but not yet connected.
                if (snapshot.getValue() != null && matchFound && !matchConnected) broadcast("matchedViewControllerCancel");
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        broadcast("openMatchingViewControllerPopup");
    }

    private static void clearMatchListeners() {
        removeListener(queueRef, queueListener);
        removeListener(matchRef, matchListener);
        removeListener(acceptedRef, acceptedListener);
        removeListener(matchClosedRef, matchClosedListener);
        // Nulling the listeners makes later removeListener calls no-ops.
        queueListener = matchListener = acceptedListener = matchClosedListener = null;
        if (handler != null) handler.removeCallbacks(matchLoop);
    }

    /** Leaves the queue and its listeners; a match not yet accepted is withdrawn for both. */
    public static void stopMatch() {
        // Worked out before clearing: a match that is shown but not yet accepted by both is
        // withdrawn from both users' matches/ entries. The partner's listener then sees null and
        // cancels.
        boolean pending = matchFound && !matchConnected;
        clearMatchListeners();
        root().child("queue").child(myId()).removeValue();
        if (pending) {
            root().child("matches").child(myId()).removeValue();
            root().child("matches").child(partnerId()).removeValue();
        }
        matchSearching = false;
        // matchFound and matchContent are kept; resetMatch clears them before the next search.
        matchStopped = true;
    }

    /** Clears the match state before a search. */
    public static void resetMatch() {
        // Leaves matchSearching and matchStopped alone; resetMatchState sets those.
        clearMatchListeners();
        matchContent = null;
        matchFound = false;
        matchConnected = false;
        matchConfirmed = false;
        acceptedWritten = false;
    }

    /** Clears the match state and searches again. */
    public static void resetMatchState() {
        resetMatch();
        matchStatus = 0;
        // Must be true before prepareMatching, because pairFromQueue, onMatchChanged and matchLoop
        // all check it.
        matchSearching = true;
        matchStopped = false;
        prepareMatching();
    }

    /** Closes the conversation for both sides by writing closed/{chatId}. */
    public static void stopConversation(String chatId, boolean fromMatching) {
        // Without a chat id nothing is written and no rate prompt is scheduled.
        if (chatId == null || chatId.isEmpty()) return;
        // Writes the closing time in GMT as a fixed-width string, so it sorts correctly as text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("gmt"));
        Map<String, Object> closed = new HashMap<>();
        closed.put("user_id", myId());
        closed.put("time", format.format(new Date()));
        root().child("closed").child(chatId).setValue(closed);
        // The rate prompt is queued only when a live chat ends from the chat screen and the server
        // enabled rating.
        if (!fromMatching && isLiveConversation && preferences.getInt("rateIsEnabled", 0) == 1) {
            ratePromptPending = true;
        }
    }

    // Store

    private static void startStore() {
        billingClient = BillingClient.newBuilder(appContext).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                // Cancelled, failed or empty updates only log and change nothing.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                    logDebug("purchase not completed: " + result.getDebugMessage());
                    return;
                }
                for (Purchase purchase : purchases) {
                    // Marks the profile as paid locally before the server has seen the purchase,
                    // once per purchase in the list.
                    preferences.edit().putInt("profilePaid", 1).apply();
                    RequestParams params = accountParams("purchase");
                    params.put("sku", purchase.getSku());
                    params.put("token", purchase.getPurchaseToken());
                    // The server's reply is ignored.
                    post(params, new JsonHttpResponseHandler());
                    broadcast("purchasesUpdated");
                }
            }
        }).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // If setup fails, no prices load and storeReady stays false.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Arrays.asList(monthSku, sixMonthSku, twelveMonthSku))
                        .setType(BillingClient.SkuType.SUBS).build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult detailsResult, List<SkuDetails> details) {
                        if (details == null) return;
                        int found = 0;
                        for (SkuDetails detail : details) {
                            // Micros divided by 1e6 give currency units; for example, 4990000
                            // becomes 4.99.
                            double amount = detail.getPriceAmountMicros() / 1e6;
                            if (detail.getSku().equals(monthSku)) {
                                monthPrice = detail.getPrice();
                                monthPriceAmount = amount;
                            } else if (detail.getSku().equals(sixMonthSku)) {
                                sixMonthPrice = detail.getPrice();
                                sixMonthPriceAmount = amount;
                            } else if (detail.getSku().equals(twelveMonthSku)) {
                                twelveMonthPrice = detail.getPrice();
                                twelveMonthPriceAmount = amount;
                            } else {
                                // SKUs that are not among the three are skipped without counting.
                                continue;
                            }
                            found++;
                        }
                        // A store missing any of the three SKUs stays not ready.
                        storeReady = found == 3;
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection marks the store not ready; nothing here reconnects.
                storeReady = false;
            }
        });
    }
}
