/*
 * Runs a one-to-one conversation of text, picture and voice messages with the matched user read
 * from AppController.matchContent. It keeps the messages, typing flags, video-call requests and
 * closed flags in Firebase Realtime Database, and stores media in Firebase Storage. onCreate binds
 * the views, wires the handlers, stores the database references in AppController's shared static
 * fields and starts the message and typing listeners. onResume attaches the video listener and the
 * local broadcast receivers, and onPause detaches them. Every send path writes one message node,
 * typed "0", "1" or "2", and then storeMessageInChats updates both users' conversation summaries.
 * Paid status, the "is_chat" flag and a resource flag decide whether a send goes through or opens
 * PremiumActivity.
 */
package com.ixrilor.omegarandomvideochat;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.wang.avi.AVLoadingIndicatorView;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.appspot.apprtc.CallActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity
  extends androidx.appcompat.app.AppCompatActivity
{
  /**
   * Filled from matchContent "chat.id" in onCreate. It names the child used under chats, closed,
   * video and typing, and it stays empty if that JSON lookup fails.
   */
  private String chatId = "";
  private androidx.appcompat.app.AppCompatActivity activity;
  private Context context;
  /**
   * Set by stopConversation or by the closed-chat listener. Once it is true, sends return early
   * unless the chat is flagged is_chat, and listenForVideoState attaches nothing.
   */
  private boolean conversationClosed = false;
  /**
   * Tracks whether the incoming-call banner is shown. hideIncomingVideo animates only while it is
   * true, and onVideoButtonClicked lets an unpaid user start a call while it is set.
   */
  private boolean incomingVideoVisible = false;
  /**
   * The matched user's id from matchContent. listenForTyping watches typing/<userId>, and
   * launchCallActivity passes it on to the call.
   */
  private String userId = "";
  private String username = "";
  private String draftText = "";
  /**
   * Time string of the last message processed. Each new message is compared with it by
   * isGapOverFiveMinutes. It starts empty, so the first message handled always gets must_show_date
   * true.
   */
  private String lastMessageTime = "";
  private ImageView backgroundImage;
  private RelativeLayout headerContainer;
  private TextView headerUsername;
  private ImageButton reportButton;
  private RelativeLayout buttonsContainer;
  private RelativeLayout stopButtonContainer;
  private Button stopButton;
  private Button videoButton;
  private RelativeLayout incomingVideoContainer;
  private Button incomingVideoButton;
  private ListView chatListView;
  private ChatAdapter chatAdapter;
  private LinearLayout typingContainer;
  private AVLoadingIndicatorView typingIndicator;
  private TextView typingTextView;
  private LinearLayout disconnectedContainer;
  private AVLoadingIndicatorView disconnectedIndicator;
  private TextView disconnectedTextView;
  private LinearLayout sendContainer;
  private RelativeLayout sendMessageContainer;
  private EditText messageInput;
  private ImageButton sendImageButton;
  private ImageButton sendAudioButton;
  private ImageButton sendButton;
  private LinearLayout audioLayout;
  private TextView audioCounter;
  private TextView audioDescription;
  
  private void setupLayout()
  {
  }
  
  /**
   * Attaches handlers to the fields filled by bindViews, so it must run after bindViews. Each
   * handler forwards to a private method of this activity.
   */
  private void setupListeners() {
    reportButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // The item order matters. The dialog reports the tapped index, and the switch below maps
        // indexes 0 to 3 to report types, 4 to block and 5 to the adapter's photo lock toggle.
        CharSequence[] actions = {AppController.localize("Report spam"), AppController.localize("Report explicit images"),
                AppController.localize("Report explicit messages"), AppController.localize("Report fake profile"),
                AppController.localize("Block user"),
                AppController.localize("Lock photos") + " / " + AppController.localize("Unlock photos")};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(AppController.localize("Select an option from the list to report this user."));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setItems(actions, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dlg, int which)
          {
            switch (which)
            {
              case 0:
              case 1:
              case 2:
              case 3:
                // The index itself, as a string, becomes the report "type" posted by
                // reportOrBlock. For example, "Report fake profile" at index 3 posts type "3".
                reportOrBlock(which + "");
                break;
              case 4:
                reportOrBlock("block");
                break;
              case 5:
                chatAdapter.toggleUnlock();
            }
          }
        });
        builder.create().show();

      }
    });

    stopButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        AppController.logDebug("chat_stop_button CLICKED");

        stopConversation();
      }
    });
    videoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppController.logDebug("chat_video_button CLICKED");

        onVideoButtonClicked();
      }
    });

    incomingVideoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppController.logDebug("chat_incomingvideo_button CLICKED");

        onVideoButtonClicked();
      }
    });

    sendImageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onSendImageClicked();
      }
    });

    // Press-and-hold recording. ACTION_DOWN starts a recording. Lifting the finger inside the
    // button sends it. Lifting outside the button, or a gesture the system cancels, discards it.
    sendAudioButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
          startRecording();
        } else if(event.getAction() == MotionEvent.ACTION_UP){
          // Event coordinates are relative to the button. A release at x = -5, or at a y beyond
          // getHeight(), counts as sliding off and goes to cancelRecording.
          if(event.getX() > 0 && event.getX() < sendAudioButton.getWidth()
                  && event.getY() > 0 && event.getY() < sendAudioButton.getHeight()){
            stopRecordingAndSend();
          } else {
            cancelRecording();
          }
        } else if(event.getAction() == MotionEvent.ACTION_CANCEL){
          cancelRecording();
        }
        // Returning false leaves the event unconsumed, so the button still runs its own touch
        // handling.
        return false;
      }
    });

    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppController.logDebug("chat_send_button CLICKED");

        // trim drops surrounding whitespace, so an input of only spaces sends nothing and leaves
        // the text in the box.
        String message = messageInput.getText().toString().trim();
        if(message.length() > 0){
          sendMessage(message);
        }
      }
    });

    messageInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change toggles the send and media buttons. setSendButtonsVisible also sets or
        // removes this user's typing flag, so each change writes to the database.
        setSendButtonsVisible(s.toString().length() > 0);
      }
      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL covers the hardware Enter key, which sends on its key down only, as well as the
        // keyboard's Done action.
        if (actionId == EditorInfo.IME_ACTION_DONE  || actionId == EditorInfo.IME_NULL
                && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
          String message = messageInput.getText().toString().trim();
          if(message.length() > 0){
            sendMessage(message);
          }
        }
        // Returning true consumes every editor action, including those that send nothing.
        return true;
      }
    });
  }

  /**
   * Must run after setContentView in onCreate, because findViewById searches the inflated
   * activity_chat layout. Every later method assumes these fields are set.
   */
  private void bindViews() {
    backgroundImage = findViewById(R.id.chat_background);
    headerContainer = findViewById(R.id.chat_header_container);
    headerUsername = findViewById(R.id.chat_header_username);
    reportButton = findViewById(R.id.chat_report_button);
    buttonsContainer = findViewById(R.id.chat_buttons_container);
    stopButtonContainer = findViewById(R.id.chat_stop_button_container);
    stopButton = findViewById(R.id.chat_stop_button);
    videoButton = findViewById(R.id.chat_video_button);
    incomingVideoContainer = findViewById(R.id.chat_incomingvideo_container);
    incomingVideoButton = findViewById(R.id.chat_incomingvideo_button);
    chatListView = findViewById(R.id.chat_listview);
    typingContainer = findViewById(R.id.chat_typing_container);
    typingIndicator = findViewById(R.id.chat_typing_indicator);
    typingTextView = findViewById(R.id.chat_typing_textview);
    disconnectedContainer = findViewById(R.id.chat_disconnected_container);
    disconnectedIndicator = findViewById(R.id.chat_disconnected_indicator);
    disconnectedTextView = findViewById(R.id.chat_disconnected_textview);
    sendContainer = findViewById(R.id.chat_send_container);
    sendMessageContainer = findViewById(R.id.chat_send_message_container);
    messageInput = findViewById(R.id.chat_send_message);
    sendImageButton = findViewById(R.id.chat_send_image);
    sendAudioButton = findViewById(R.id.chat_send_audio);
    sendButton = findViewById(R.id.chat_send_button);
    audioLayout = findViewById(R.id.chat_audio_layout);
    audioCounter = findViewById(R.id.chat_audio_counter);
    audioDescription = findViewById(R.id.chat_audio_description);
  }

  /**
   * Sets only the fixed labels. The typing text and the incoming-call button include the matched
   * username, so onCreate sets them after reading matchContent.
   */
  private void applyLocalizedText() {
    disconnectedTextView.setText(AppController.localize("Reconnecting to chat"));
    messageInput.setHint(AppController.localize("Write your message"));
    stopButton.setText(AppController.localize("STOP"));
    videoButton.setText(AppController.localize("VIDEOCHAT"));
    audioDescription.setText(AppController.localize("Slide up to cancel"));
  }

  /**
   * Runtime permission checks start at API 23, which is why the comparison uses > LOLLIPOP_MR1 (22).
   */
  protected boolean shouldRequestPermissions() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
  }

  /**
   * Gathers each of the four permissions not yet granted and asks for all of them in one request
   * with code 11110. If none are missing, it starts the call at once. The answer arrives in
   * onRequestPermissionsResult.
   */
  @TargetApi(Build.VERSION_CODES.M)
  protected void requestCallPermissions() {
    List<String> perms = new ArrayList<String>();

    int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
    int hasAudioPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
    int hasReadStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
      perms.add(Manifest.permission.CAMERA);
    }
    if (hasAudioPermission != PackageManager.PERMISSION_GRANTED) {
      perms.add(Manifest.permission.RECORD_AUDIO);
    }
    if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
      perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
      perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    if (!perms.isEmpty()) {
      androidx.core.app.ActivityCompat.requestPermissions(activity, perms.toArray(new String[perms.size()])
              , 11110);
    } else {
      launchCallActivity();
    }
  }

  @Override
  protected void attachBaseContext(Context base) {
    // Reset font size to 1.0 to avoid auto font size adaption of system settings
    super.attachBaseContext(base);
    // Copies the base configuration and forces fontScale to 1.0, so text keeps its designed size
    // whatever the system font setting is. applyOverrideConfiguration must run before the
    // activity's resources are first used, which is why it sits in attachBaseContext.
    Configuration config = new Configuration(base.getResources().getConfiguration());
    config.fontScale = 1.0f;
    applyOverrideConfiguration(config);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Ignores requestCode and grantResults and checks the current state again. Only camera and
    // microphone decide the outcome, so a denied storage permission still lets the call start.
    boolean missingPermission = false;
    int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
    int hasAudioPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
    int hasReadStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
      missingPermission = true;
    }
    if (hasAudioPermission != PackageManager.PERMISSION_GRANTED) {
      missingPermission = true;
    }
    if (missingPermission) {
      AppController.showPrettyDialog(context, AppController.localize("Oops!"), AppController.localize("You need to enable video camera and microphone permissions to use this feature."), AppController.localize("Continue"), null);
    } else {
      launchCallActivity();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Starts false and is switched to true by a Runnable posted one second after onCreate.
   */
  private boolean ready;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    context = this;
    activity = this;

    // Every voice recording is written to this one path, so each new recording replaces the
    // previous file.
    recordingPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/omegle_tmp_recording.mp3";

    new AppController(getApplicationContext());

    // The interstitial starts loading here so onResume has an ad to show. After each close, the
    // listener builds a fresh request and loads again, ready for the next show.
    interstitialAd = new InterstitialAd(this);
    interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    interstitialAd.loadAd(AppController.interstitialAdRequest);
    interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
      public void onAdClosed() {
        AppController.interstitialAdRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        interstitialAd.loadAd(AppController.interstitialAdRequest);
      }
    });

    setContentView(R.layout.activity_chat);

    bindViews();
    applyLocalizedText();
    setupLayout();
    setupListeners();

    username = "";
    userId = "";
    chatId = "";
    try {
      // The three lookups share one try block. If "user.username" is missing, the lookups after it
      // are skipped, so chatId and userId also stay empty.
      username = AppController.matchContent.getJSONObject("user").getString("username");
      chatId = AppController.matchContent.getJSONObject("chat").getString("id");
      userId = AppController.matchContent.getJSONObject("user").getString("id");
    } catch (Exception e) { e.printStackTrace(); }
    headerUsername.setText(username);
    typingTextView.setText("");
    try { typingTextView.setText(AppController.matchContent.getJSONObject("user").getString("username") + " " + AppController.localize("is typing")); } catch (Exception e) { e.printStackTrace(); }
    incomingVideoButton.setText(username + " " + AppController.localize("is calling you.\nTap to join the videochat now."));

    // ready stays false for the first 1000 ms after creation; the Handler posts to the main
    // thread.
    ready = false;
    new Handler().postDelayed(new Runnable() {
      public void run() {
        ready = true;
      }
    }, 1000L);

    // The adapter starts empty with automatic change notification turned off. Any code that edits
    // items must call notifyDataSetChanged itself, as the message listeners do.
    chatAdapter = new ChatAdapter(activity, new ArrayList<JSONObject>());
    chatAdapter.setNotifyOnChange(false);
    chatAdapter.items.clear();
    chatListView.setAdapter(chatAdapter);
    // Lifting a finger on the list hides the soft keyboard when a view has focus. Returning false
    // lets the list still scroll and handle item touches.
    chatListView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
          if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
          }
        }
        return false;
      }
    });

    chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      // onScroll fires repeatedly while the top row is visible. Every call with firstVisibleItem 0
      // outside a live conversation calls loadOlderMessages, which asks once per oldest message.
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem == 0) {
          if (!AppController.isLiveConversation) {
            loadOlderMessages();
          }
        }
      }
    });

    // Only live conversations show the stop button. INVISIBLE keeps the button's layout space, so
    // the header does not shift.
    if(AppController.isLiveConversation){
      stopButtonContainer.setVisibility(View.VISIBLE);
    } else {
      stopButtonContainer.setVisibility(View.INVISIBLE);
    }

    // These references live in AppController statics. onPause and onDestroy remove listeners from
    // these same fields. For example, messages are read from and pushed to
    // chats/<chatId>/messages.
    AppController.messagesRef = FirebaseDatabase.getInstance().getReference().child("chats").child(chatId).child("messages");
    AppController.closedRef = FirebaseDatabase.getInstance().getReference().child("closed").child(chatId);
    AppController.videoRef = FirebaseDatabase.getInstance().getReference().child("video").child(chatId);
    AppController.typingRef = FirebaseDatabase.getInstance().getReference().child("typing");
    // userchats/<own id>/<chatId> holds this user's summary of the conversation, and
    // friendChatsRef below holds the matched user's. keepSynced keeps both mirrored locally for
    // the single reads in storeMessageInChats.
    try { AppController.userChatsRef = FirebaseDatabase.getInstance().getReference().child("userchats").child(AppController.preferences.getString("profileUserId", "")).child(chatId); } catch (Exception e) { e.printStackTrace(); }
    AppController.userChatsRef.keepSynced(true);
    try { AppController.friendChatsRef = FirebaseDatabase.getInstance().getReference().child("userchats").child(AppController.matchContent.getJSONObject("user").getString("id")).child(chatId); } catch (Exception e) { e.printStackTrace(); }
    AppController.friendChatsRef.keepSynced(true);
    AppController.storageRef = com.google.firebase.storage.FirebaseStorage.getInstance().getReference();

    // The closed flag is watched only in live conversations, the only kind this screen can end
    // with the stop button.
    listenForMessages();
    listenForTyping();
    if (AppController.isLiveConversation) {
      listenForClosedChat();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    AppController.logDebug("onSaveInstanceState");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == AppController.cameraRequestCode) {
      if (resultCode == Activity.RESULT_OK) {
        AppController.saveScaledImage(AppController.tempUploadPath, AppController.tempUploadPath, 560, 560);
        sendPicture();
      }
    } else if (requestCode == AppController.galleryRequestCode) {
      if (resultCode == Activity.RESULT_OK) {
        Uri uri = data.getData();
        try {
          Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
          AppController.saveCenterCropBitmap(bitmap, AppController.tempUploadPath, 560, 560);
          sendPicture();
        } catch (Exception e) {
          e.printStackTrace();
          // A failed decode or crop shows the retry dialog and uploads nothing.
          AppController.showPrettyDialog(context, "", AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    if (AppController.isLiveConversation) {
      stopConversation();
    } else {
      finish();
    }
  }

  @Override
  protected  void onResume() {
    super.onResume();
    
    // Interstitials apply only to logged-in, unpaid users, and only when the interstitial_enabled
    // resource is nonzero.
    if (AppController.preferences.getBoolean("logged_in", false)
    && AppController.preferences.getInt("profilePaid", 0) != 1
    && this.getResources().getInteger(R.integer.interstitial_enabled) != 0) {
      // interstitialCount persists across resumes. It is increased here and reset to 0 each time
      // interstitialAd.show() is reached.
      int count = AppController.preferences.getInt("interstitialCount", 0) + 1;
      if (!AppController.preferences.getBoolean("interstitialShown", false)) {
        // The first ad shows once the count reaches admobInterstitialFirstCounter (default 2), and
        // later ads every admobInterstitialCounter resumes (default 5). With the defaults, resume
        // 1 stores 1 and resume 2 shows the first ad and stores 0. The next ad then comes on the
        // fifth resume after that.
        if (count >= AppController.preferences.getInt("admobInterstitialFirstCounter", 2)) {
          AppController.preferences.edit().putBoolean("interstitialShown", true).apply();
          interstitialAd.show();
          count = 0;
        }
      } else if (count >= AppController.preferences.getInt("admobInterstitialCounter", 5)) {
        interstitialAd.show();
        count = 0;
      }
      AppController.preferences.edit().putInt("interstitialCount", count).apply();
    }

    // The video listener, typing flag and receivers are attached on every resume and detached in
    // onPause, so they act only while this screen is in front.
    listenForVideoState();
    restoreTyping();
    registerReceivers();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // hideIncomingVideo runs while the flag may still be true, so a shown banner slides out.
    // Resetting the flag afterwards means that, on resume, the video listener shows the banner
    // again if the call request is still stored.
    removeTyping();
    hideIncomingVideo();
    incomingVideoVisible = false;
    unregisterReceivers();
    try { AppController.typingRef.removeEventListener(AppController.typingListener); } catch (Exception e) { e.printStackTrace(); }
    try { AppController.videoRef.removeEventListener(AppController.videoListener); } catch (Exception e) { e.printStackTrace(); }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops the countdown thread and removes the message and closed listeners here rather than in
    // onPause. Messages therefore keep arriving while the screen is paused.
    scheduler.shutdownNow();
    try { chatAdapter.releasePlayer(); } catch (Exception e) { e.printStackTrace(); }
    try { AppController.messagesQuery.removeEventListener(AppController.messagesChildListener); } catch (Exception e) { e.printStackTrace(); }
    try { AppController.closedRef.removeEventListener(AppController.closedListener); } catch (Exception e) { e.printStackTrace(); }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Each call is wrapped on its own, so a recorder that never started still gets released.
    // startRecording creates a new recorder after the field is cleared to null.
    try { mediaRecorder.stop(); } catch (Exception e) { e.printStackTrace(); }
    try { mediaRecorder.release(); } catch (Exception e) { e.printStackTrace(); }
    try { mediaRecorder = null; } catch (Exception e) { e.printStackTrace(); }
  }

  private void removeTyping() {
    // Deletes typing/<own id>/<chatId>. The other device watches typing/<its matched user's id>
    // and hides the indicator once this chatId child is gone.
    AppController.typingRef.child(AppController.preferences.getString("profileUserId", "")).child(chatId).removeValue();
  }

  /**
   * Each TranslateAnimation value uses RELATIVE_TO_SELF, so the banner starts -100 times its own
   * height above its place and slides into place over one second.
   */
  private void showIncomingVideo(){
    incomingVideoContainer.setVisibility(View.VISIBLE);
    AnimationSet animSet = new AnimationSet(true);
    TranslateAnimation slideDownAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -100.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    animSet.addAnimation(slideDownAnimation);
    animSet.setDuration(1000);
    animSet.setStartOffset(0);
    incomingVideoContainer.startAnimation(animSet);
  }

  /**
   * Animates only while the banner is flagged visible, and sets GONE when the slide ends so the
   * banner stays on screen during the slide. Otherwise it hides the banner at once.
   */
  private void hideIncomingVideo(){
    if(incomingVideoVisible) {
      AnimationSet animSet = new AnimationSet(true);
      TranslateAnimation slideUpAnimation = new TranslateAnimation(
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
              Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -100.0f);
      animSet.addAnimation(slideUpAnimation);
      animSet.setDuration(1000);
      animSet.setStartOffset(0);
      animSet.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          incomingVideoContainer.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
      });
      incomingVideoContainer.startAnimation(animSet);
    } else {
      incomingVideoContainer.setVisibility(View.GONE);
    }

  }

  /**
   * Below API 23, permissions are granted at install, so the call activity starts straight away.
   */
  private void startVideoCallFlow() {
    if (shouldRequestPermissions()) {
      requestCallPermissions();
    } else {
      launchCallActivity();
    }
  }

  /**
   * Starts CallActivity with the whole matchContent and a room id made from "chatliveid" plus
   * chatId. Both users of one chat therefore get the same room; for example, chat 42 gives
   * "chatliveid42". The remaining extras set fixed call options.
   */
  private void launchCallActivity() {
    Intent intent = new Intent(activity, CallActivity.class);
    intent.setData(Uri.parse("https://appr.tc"));

    intent.putExtra("org.appspot.apprtc.CURRENTCHAT", AppController.matchContent.toString());
    intent.putExtra("org.appspot.apprtc.USERID", userId);
    intent.putExtra("org.appspot.apprtc.USERNAME", username);
    intent.putExtra("org.appspot.apprtc.ROOMID", "chatliveid" + chatId);
    intent.putExtra("org.appspot.apprtc.LOOPBACK", false);
    intent.putExtra("org.appspot.apprtc.VIDEO_CALL", true);
    intent.putExtra("org.appspot.apprtc.SCREENCAPTURE", false);
    intent.putExtra("org.appspot.apprtc.CAMERA2", true);
    intent.putExtra("org.appspot.apprtc.VIDEO_WIDTH", 0);
    intent.putExtra("org.appspot.apprtc.VIDEO_HEIGHT", 0);
    intent.putExtra("org.appspot.apprtc.VIDEO_FPS", 0);
    intent.putExtra("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", false);
    intent.putExtra("org.appspot.apprtc.VIDEO_BITRATE", 0);
    intent.putExtra("org.appspot.apprtc.VIDEOCODEC", "H264 Baseline");
    intent.putExtra("org.appspot.apprtc.HWCODEC", true);
    intent.putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", true);
    intent.putExtra("org.appspot.apprtc.FLEXFEC", false);
    intent.putExtra("org.appspot.apprtc.NOAUDIOPROCESSING", false);
    intent.putExtra("org.appspot.apprtc.AECDUMP", false);
    intent.putExtra("org.appspot.apprtc.OPENSLES", true);
    intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AEC", false);
    intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_AGC", false);
    intent.putExtra("org.appspot.apprtc.DISABLE_BUILT_IN_NS", false);
    intent.putExtra("org.appspot.apprtc.ENABLE_LEVEL_CONTROL", false);
    intent.putExtra("org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL", false);
    intent.putExtra("org.appspot.apprtc.AUDIO_BITRATE", 0);
    intent.putExtra("org.appspot.apprtc.AUDIOCODEC", "OPUS");
    intent.putExtra("org.appspot.apprtc.DISPLAY_HUD", false);
    intent.putExtra("org.appspot.apprtc.TRACING", false);
    intent.putExtra("org.appspot.apprtc.CMDLINE", false);
    intent.putExtra("org.appspot.apprtc.RUNTIME", 0);
    intent.putExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED", true);
    intent.putExtra("org.appspot.apprtc.ORDERED", true);
    intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS_MS", -1);
    intent.putExtra("org.appspot.apprtc.MAX_RETRANSMITS", -1);
    intent.putExtra("org.appspot.apprtc.PROTOCOL", "");
    intent.putExtra("org.appspot.apprtc.NEGOTIATED", false);
    intent.putExtra("org.appspot.apprtc.ID", -1);

    startActivityForResult(intent, 1);
  }

  // Key of the oldest message currently shown, used to page back in history
  String lastKey = "";

  /**
   * Holds the older messages gathered by loadOlderMessages until the page's anchor message
   * arrives. Each new page replaces it with a new list.
   */
  private ArrayList<JSONObject> pendingMessages = new ArrayList<JSONObject>();
  private ValueEventListener messagesListener;
  /**
   * Works in two modes. In a live conversation it reads the current messages once, records their
   * keys, then attaches a child listener and shows only children whose key was not in that read,
   * so a live chat opens empty and shows new messages only. In a non-live conversation it shows
   * every child of the same limited query, which gives the recent history. A cancelled read or
   * query retries after 500 ms.
   */
  private void listenForMessages() {
  if(AppController.isLiveConversation){
      messagesListener = new ValueEventListener() {

        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
          final ArrayList<String> currentKeys = new ArrayList<String>();
          if(dataSnapshot != null && dataSnapshot.getValue() != null){
            AppController.logDebug(dataSnapshot.getValue().toString());
            for (com.google.firebase.database.DataSnapshot child : dataSnapshot.getChildren()) {
              currentKeys.add(child.getKey());
            }
          }
          // Removes any earlier child listener first, so a retry or a repeated call cannot leave
          // two listeners that each add every message.
          if (AppController.messagesChildListener != null) {
            try {
              AppController.messagesQuery.removeEventListener(AppController.messagesChildListener);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          AppController.messagesChildListener = new com.google.firebase.database.ChildEventListener() {
            public void onChildRemoved(com.google.firebase.database.DataSnapshot snapshot) {

            }

            @Override
            public void onChildAdded(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {
              if (snapshot != null && snapshot.getValue() != null) {

                // Gson turns the snapshot value (maps, strings, numbers) into JSON text so it can
                // be parsed as a JSONObject. A parse failure leaves an empty object that still
                // gets its "key".
                com.google.gson.Gson gson = new com.google.gson.Gson();
                String jsonString = gson.toJson(snapshot.getValue());
                JSONObject message = new JSONObject();
                try { message = new JSONObject(jsonString); } catch (Exception e) {}
                try { message.put("key", snapshot.getKey()); } catch (Exception e) { e.printStackTrace(); }
                String time = "";
                try {
                  time = message.getString("time");
                  // For example, a previous time of 10:00:00 and this time of 10:06:00 are six
                  // minutes apart, so must_show_date is true and the adapter can show a date above
                  // this row.
                  message.put("must_show_date", isGapOverFiveMinutes(lastMessageTime, time));
                } catch (Exception e) {
                  e.printStackTrace();
                }
                // Messages already present at subscription time are skipped
                if (!currentKeys.contains(snapshot.getKey())) {
                  chatAdapter.items.add(message);
                  lastMessageTime = time;
                  // Every shown message resets this user's unread count to "0", because the
                  // conversation is on screen.
                  markMessagesRead();
                  chatAdapter.notifyDataSetChanged();
                }
              }
            }

            public void onChildChanged(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {

            }

            public void onChildMoved(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {

            }

            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
          };
          // Push keys sort by creation time, so orderByKey with limitToLast returns the newest
          // chat_messages_limit messages, then every message added later.
          AppController.messagesQuery = AppController.messagesRef.orderByKey().limitToLast(getResources().getInteger(R.integer.chat_messages_limit));
          AppController.messagesQuery.addChildEventListener(AppController.messagesChildListener);
          try {
            AppController.messagesRef.removeEventListener(this);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
          new Handler().postDelayed(new Runnable() {
            public void run() {
              listenForMessages();
            }
          }, 500L);
        }
      };
      AppController.messagesRef.addListenerForSingleValueEvent(messagesListener);
    } else {
    AppController.messagesChildListener = new com.google.firebase.database.ChildEventListener() {
      public void onChildRemoved(com.google.firebase.database.DataSnapshot snapshot) {

      }

      public void onChildAdded(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {
        if (snapshot != null && snapshot.getValue() != null) {
          com.google.gson.Gson gson = new com.google.gson.Gson();
          String jsonString = gson.toJson(snapshot.getValue());
          JSONObject message = new JSONObject();
          try { message = new JSONObject(jsonString); } catch (Exception e) {}
          try { message.put("key", snapshot.getKey()); } catch (Exception e) { e.printStackTrace(); }
          String time = "";
          try {
            time = message.getString("time");
            message.put("must_show_date", isGapOverFiveMinutes(lastMessageTime, time));
          } catch (Exception e) {
            e.printStackTrace();
          }
          chatAdapter.items.add(message);
          lastMessageTime = time;
          markMessagesRead();
          chatAdapter.notifyDataSetChanged();
        }
      }

      public void onChildChanged(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {

      }

      public void onChildMoved(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {

      }

      public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
        new Handler().postDelayed(new Runnable() {
          public void run() {
            listenForMessages();
          }
        }, 500L);
      }
    };
    try {
      AppController.messagesQuery = AppController.messagesRef.orderByKey().limitToLast(getResources().getInteger(R.integer.chat_messages_limit));
      AppController.messagesQuery.addChildEventListener(AppController.messagesChildListener);
    } catch (Exception e) {
      e.printStackTrace();
    }
    }
  }

  /**
   * Watches video/<chatId>. When the node's user_id equals this user's own id, the banner is shown
   * once. A different user_id, no user_id or an empty node hides it. Nothing is attached once the
   * conversation is closed, and an earlier listener is removed first so only one stays active.
   */
  private void listenForVideoState() {
    if (!conversationClosed) {
      if (AppController.videoListener != null) {
        try {
          AppController.videoRef.removeEventListener(AppController.videoListener);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      AppController.videoListener = new ValueEventListener() {
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
          if (dataSnapshot != null && dataSnapshot.getValue() != null) {
            String jsonString = new com.google.gson.Gson().toJson(dataSnapshot.getValue());
            JSONObject videoState = new JSONObject();
            try { videoState = new JSONObject(jsonString); } catch (Exception e) {}
            try {
              if (videoState.has("user_id")) {
                if (videoState.getString("user_id").equals(AppController.preferences.getString("profileUserId", ""))) {
                  if (!incomingVideoVisible) {
                    incomingVideoVisible = true;
                    showIncomingVideo();
                  }
                  // Returning here means a repeated event with the same user_id leaves a shown
                  // banner untouched.
                  return;
                }
                incomingVideoVisible = false;
              } else {
                incomingVideoVisible = false;
              }
              hideIncomingVideo();
            } catch (Exception e) {
              e.printStackTrace();
            }
          } else {
            incomingVideoVisible = false;
            hideIncomingVideo();
          }
        }

        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

        }
      };
      AppController.videoRef.addValueEventListener(AppController.videoListener);
    }
  }

  /**
   * Deletes closed/<chatId> first, and attaches the listener only after that delete completes, so
   * the listener's first event sees the cleared node. A failed delete, or a cancelled listener,
   * calls this method again after 500 ms.
   */
  private void listenForClosedChat() {
    AppController.logDebug("XXXXX - listenForClosedChat");
    AppController.closedRef.removeValue(new DatabaseReference.CompletionListener() {
      public void onComplete(com.google.firebase.database.DatabaseError databaseError, DatabaseReference databaseReference) {
        AppController.logDebug("XXXXX - listenForClosedChat - onComplete");
        if (databaseError != null) {
          new Handler().postDelayed(new Runnable() {
            public void run() {
              listenForClosedChat();
            }
          }, 500L);
        } else {
          if (AppController.closedListener != null) {
            try {
              AppController.closedRef.removeEventListener(AppController.closedListener);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          AppController.closedListener = new ValueEventListener() {
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
              // Any non-null value ends the conversation. conversationClosed makes this run only
              // once, and the listener removes itself before opening ClosedActivity with
              // closedByYou false.
              if (dataSnapshot != null && dataSnapshot.getValue() != null && AppController.isLiveConversation
                      && !conversationClosed) {
                conversationClosed = true;
                AppController.closedRef.removeEventListener(this);
                Intent intent = new Intent(getBaseContext(), ClosedActivity.class);
                intent.putExtra("closedByYou", false);
                startActivity(intent);
                AppController.conversationEnded = true;
                finish();
              }
            }

            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
              new Handler().postDelayed(new Runnable() {
                public void run() {
                  listenForClosedChat();
                }
              }, 500L);
            }
          };
          AppController.closedRef.addValueEventListener(AppController.closedListener);
        }
      }
    });
  }

  /**
   * Watches typing/<matched user id>. That node holds one child per chat the user is typing in, so
   * the indicator shows only when it holds this chatId. For example, typing/<userId>/<chatId> =
   * true shows the indicator.
   */
  private void listenForTyping() {
    if(AppController.typingListener != null) {
      try {
        AppController.typingRef.removeEventListener(AppController.typingListener);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    AppController.typingListener = new ValueEventListener() {
      public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
        // A missing node has no children, so an absent typing flag hides the indicator.
        if (dataSnapshot.hasChild(chatId)) {
          typingContainer.setVisibility(View.VISIBLE);
        } else {
          typingContainer.setVisibility(View.GONE);
        }
      }

      public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

      }
    };
    AppController.typingRef.child(userId).addValueEventListener(AppController.typingListener);
  }

  /**
   * Makes this user's typing flag match whether the input box currently holds text. restoreTyping
   * calls it after resume or after a restoreTyping broadcast.
   */
  private void updateTypingStatus(){
    if (messageInput.getText().toString().length() > 0) {
      AppController.typingRef.child(AppController.preferences.getString("profileUserId", "")).child(chatId).setValue(Boolean.valueOf(true));
    } else {
      AppController.typingRef.child(AppController.preferences.getString("profileUserId", "")).child(chatId).removeValue();
    }
  }
  
  /**
   * Order of steps: mark the conversation closed so later sends and listeners stop, open
   * ClosedActivity with closedByYou true, set the shared conversationEnded flag, finish, then let
   * AppController stop this chat.
   */
  private void stopConversation() {
    AppController.logDebug("XXXXX - ChatActivity.stopConversation");
    conversationClosed = true;
    Intent intent = new Intent(getBaseContext(), ClosedActivity.class);
    intent.putExtra("closedByYou", true);
    startActivity(intent);
    AppController.conversationEnded = true;
    finish();
    AppController.stopConversation(chatId, false);
  }

  /**
   * Paid users can always call. Unpaid users can call only while the banner flag is set.
   * hideIncomingVideo runs first but does not clear that flag, so the check below still sees it.
   */
  private void onVideoButtonClicked() {
    hideIncomingVideo();
    if(AppController.preferences.getInt("profilePaid", 0) == 1 || incomingVideoVisible){
      startVideoCallFlow();
    } else {
      Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
      startActivity(intent);
    }
  }

  /**
   * A logged-out user gets a dialog that can open LoginActivity and close this screen. A logged-in
   * user continues only while the conversation is open or the chat has is_chat "1". Then either
   * PremiumActivity or the camera/album menu follows.
   */
  private void onSendImageClicked(){
    if(!AppController.preferences.getBoolean("logged_in", false)){
      AppController.showPrettyDialogWithCancel(context,
              AppController.localize("Oops!"),
              AppController.localize("You have to be registered and logged in to continue.") + "\n"
                      + AppController.localize("Do you want to register now?"),
              AppController.localize("Sign up or Login"), new Runnable() {
                @Override
                public void run() {
                  // Execute alert button action
                  Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                  startActivity(intent);
                  finish();
                }
              }, AppController.localize("Cancel"), null);
    } else{
      try {
        if(!conversationClosed || AppController.matchContent.getJSONObject("chat").getString("is_chat").equals("1")) {
          // && binds tighter than ||, so this reads as (not live and not chat and unpaid) or
          // (unpaid and needs_premium_to_write is "1"). For example, an unpaid user in a live chat
          // with the flag set to "0" gets the menu, but with "1" gets PremiumActivity.
          if(!AppController.isLiveConversation && !AppController.matchContent.getJSONObject("chat")
                  .getString("is_chat").equals("1") && AppController.preferences.getInt("profilePaid", 0) != 1
                  || AppController.preferences.getInt("profilePaid", 0) != 1
                  && getResources().getString(R.string.needs_premium_to_write).equals("1")) {
            Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
            startActivity(intent);
          } else {
            PopupMenu popup = new PopupMenu(context, sendImageButton);
            final Menu menu = popup.getMenu();
            menu.add(Menu.NONE, 1, Menu.NONE, AppController.localize("Take picture from Camera"));
            menu.add(Menu.NONE, 2, Menu.NONE, AppController.localize("Select photo from Album"));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
              public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                  case 1:
                    Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes straight into tempUploadPath through a FileProvider URI
                    // with authority "<package>.provider". onActivityResult then rescales that
                    // same file.
                    intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT,
                            androidx.core.content.FileProvider
                                    .getUriForFile(
                                            ChatActivity.this.context,
                                            ChatActivity.this.getApplicationContext()
                                                    .getPackageName() + ".provider",
                                            new File(AppController.tempUploadPath)));
                    ChatActivity.this.startActivityForResult(intentTakePhoto, AppController.cameraRequestCode);
                    return true;
                  case 2:
                    try {
                      Intent intent = new Intent();
                      intent.setType("image/*");
                      intent.setAction(Intent.ACTION_GET_CONTENT);
                      ChatActivity.this.startActivityForResult(Intent.createChooser(intent,
                              AppController.localize("Select photo from Album")),
                              AppController.galleryRequestCode);
                    } catch (Exception e) {}
                    return true;
                  default:
                    return true;
                }
              }
            });
            popup.show();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reads is_chat with getInt. If the field is missing or is not a number, isChat stays false.
   */
  private void sendMessage(final String message) {
    boolean isChat = false;
    try {
      isChat = AppController.matchContent.getJSONObject("chat").getInt("is_chat") == 1;
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      // A paying user's first message in a non-live, non-chat conversation marks matchContent as a
      // chat and posts set_chat. The local isChat still holds the value read before that, so the
      // checks below treat this send as a non-chat one.
      if(!AppController.isLiveConversation && !isChat && AppController.preferences.getInt("profilePaid", 0) == 1){
        JSONObject tmpChat = AppController.matchContent.getJSONObject("chat");
        tmpChat.put("is_chat", "1");
        AppController.matchContent.put("chat", tmpChat);

        RequestParams params = new RequestParams();
        params.put("action", "set_chat");
        params.put("bundle_id", AppController.bundleId);
        params.put("bundle_version", AppController.bundleVersion);
        params.put("id", AppController.preferences.getString("profileUserId", ""));
        params.put("password", AppController.preferences.getString("profilePassword", ""));
        params.put("chat_id", chatId);
        params.put("friend_id", AppController.matchContent.getJSONObject("user").getString("id"));
        params.put("hash", AppController.computeRequestHash(params));

        AppController.logDebug("https://api.chatservice.example/app/api.php - POST");

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(10);
        client.post(AppController.apiUrl, params, new JsonHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
              if (response.getString("response").equals("success")) {
                AppController.logDebug("Conversation became a chat");
              } else if (response.getString("response").equals("notpaid")) {
                AppController.logDebug("Not paid");
              } else {
                AppController.logDebug("Conversation NOT became a chat");
                AppController.logDebug("https://api.chatservice.example/app/api.php - ERROR: " + response.toString());
              }
            } catch (Exception e) {
              AppController.logDebug("Conversation NOT became a chat");
              AppController.logDebug("https://api.chatservice.example/app/api.php - ERROR: " + e.toString());
            }
          }
          @Override
          public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, e, errorResponse);
            e.printStackTrace();
          }
        });
      }

      // Sends only while the conversation is open or the chat is flagged is_chat. The premium rule
      // matches the picture menu's: with && before ||, an unpaid user is sent to PremiumActivity
      // in a non-live, non-chat conversation, or anywhere when needs_premium_to_write is "1".
      if (!conversationClosed || isChat) {
        if (!AppController.isLiveConversation && !isChat && AppController.preferences.getInt("profilePaid", 0) != 1
                || AppController.preferences.getInt("profilePaid", 0) != 1
                && getResources().getString(R.string.needs_premium_to_write).equals("1")) {
          Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
          startActivity(intent);
        } else {
          // Clearing the box first means setSendButtonsVisible(false) also removes this user's
          // typing flag.
          messageInput.setText("");
          setSendButtonsVisible(false);
          // Message times are UTC strings in "yyyy-MM-dd HH:mm:ss" form. isGapOverFiveMinutes
          // parses them with the same pattern.
          SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          simpleDate.setTimeZone(TimeZone.getTimeZone("gmt"));
          String time = simpleDate.format(new Date());

          Map<String, Object> data = new HashMap<String, Object>();
          data.put("user_id", AppController.preferences.getString("profileUserId", ""));
          data.put("recipient_id", AppController.matchContent.getJSONObject("user").getString("id"));
          data.put("message", message.trim());
          data.put("time", time);
          data.put("type", "0");
          // push() creates a new time-ordered key. The completion runs after the write finishes,
          // with or without an error, and then updates both conversation summaries with the text.
          AppController.messagesRef.push().setValue(data, new DatabaseReference.CompletionListener() {
            public void onComplete(com.google.firebase.database.DatabaseError databaseError, DatabaseReference databaseReference) {
              storeMessageInChats(message.trim(), databaseReference.getKey());
            }
          });
        }
      }
    } catch (Exception e) {
      AppController.logDebug("sendMessage - ERROR: " + e.toString());
    }
  }

  /**
   * Only the "unread" field is written, so the rest of this user's summary stays as it is.
   */
  private void markMessagesRead(){
    Map<String, Object> update = new HashMap<String, Object>();
    update.put("unread", "0");
    AppController.userChatsRef.updateChildren(update);
  }

  /**
   * Pages back from the oldest shown message. It returns at once when the list is empty, because
   * there is no key to page from, and when the page before the oldest shown message was already
   * asked for.
   */
  private void loadOlderMessages() {
    if (chatAdapter.items.size() == 0) {
      return;
    }
    if (AppController.getStringOrEmpty(chatAdapter.items.get(0), "key").equals(lastKey)) {
      return;
    }
    com.google.firebase.database.ChildEventListener olderMessagesListener = new com.google.firebase.database.ChildEventListener() {
      public void onChildRemoved(com.google.firebase.database.DataSnapshot snapshot) {

      }

      public void onChildAdded(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {
        if (snapshot != null && snapshot.getValue() != null) {
          String jsonString = new com.google.gson.Gson().toJson(snapshot.getValue());
          JSONObject message = new JSONObject();
          try { message = new JSONObject(jsonString); } catch (Exception e) {}
          try { message.put("key", snapshot.getKey()); } catch (Exception e) {}
          try {
            String displayName;
            // Own messages get from "0" and this user's profile name. The other side's get from
            // "1" and the name from the message's "user" object. If either lookup throws, the try
            // ends and the remaining fields are left unset.
            if (message.getString("user_id").equals(AppController.preferences.getString("profileUserId", ""))) {
              message.put("from", "0");
              displayName = AppController.preferences.getString("profileUsername", "");
            } else {
              message.put("from", "1");
              displayName = message.getJSONObject("user").getString("username");
            }
            message.put("displayname", displayName);
          } catch (Exception e) {}
          String time = "";
          try {
            time = message.getString("time");
            message.put("must_show_date", isGapOverFiveMinutes(lastMessageTime, time));
          } catch (Exception e) {
            e.printStackTrace();
          }
          lastMessageTime = time;
          // Collect messages until the oldest shown one arrives, then prepend them
          if (!snapshot.getKey().equals(lastKey)) {
            pendingMessages.add(message);
          } else {
            // Once the message with lastKey arrives, everything collected before it is inserted at
            // the top, oldest first, and this page's listener is handed back. The lastKey message
            // itself is not added again.
            chatAdapter.items.addAll(0, pendingMessages);
            chatAdapter.notifyDataSetChanged();
            AppController.messagesRef.removeEventListener(this);
          }
        }
      }

      public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

      }

      public void onChildChanged(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {

      }

      public void onChildMoved(com.google.firebase.database.DataSnapshot snapshot, String previousChildName) {

      }
    };
    // endAt(lastKey) includes the anchor message itself. A page therefore holds up to
    // chat_messages_limit - 1 older messages plus the anchor. For example, a limit of 50 yields 49
    // new rows.
    lastKey = "";
    try {
      lastKey = chatAdapter.items.get(0).getString("key");
    } catch (Exception e) {
      e.printStackTrace();
    }
    pendingMessages = new ArrayList<JSONObject>();
    AppController.messagesRef.orderByKey().endAt(lastKey).limitToLast(getResources().getInteger(R.integer.chat_messages_limit)).addChildEventListener(olderMessagesListener);
  }

  /**
   * Uploads the image already at tempUploadPath. Here PremiumActivity opens only when all four
   * conditions hold: not live, not a chat, unpaid, and needs_premium_to_write is "1". A closed
   * non-chat conversation returns without uploading.
   */
  public void sendPicture(){
    if(!AppController.preferences.getBoolean("logged_in", false)){
      AppController.showPrettyDialog(context,
              AppController.localize("Oops!"),
              AppController.localize("You have to be registered and logged in to continue.") + "\n"
                      + AppController.localize("Do you want to register now?"),
              AppController.localize("Continue"), new Runnable() {
                @Override
                public void run() {
                  // Execute alert button action
                  Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
                  startActivity(intent);
                  finish();
                }
              });
    } else{
      try {
        boolean isChat = false;
        try {
          isChat = AppController.matchContent.getJSONObject("chat").getInt("is_chat") == 1;
        } catch (Exception e) {
          e.printStackTrace();
        }

        // Same conversion as in sendMessage. A paying user's media in a non-live, non-chat
        // conversation flags the chat locally (here as integer 1) and posts set_chat. The local
        // isChat keeps the value read before this.
        if(!AppController.isLiveConversation && !isChat && AppController.preferences.getInt("profilePaid", 0) == 1){
          try {
            JSONObject tmpChat = AppController.matchContent.getJSONObject("chat");
            tmpChat.put("is_chat", 1);
            AppController.matchContent.put("chat", tmpChat);
          } catch (Exception e) {
            e.printStackTrace();
          }

          RequestParams params = new RequestParams();
          params.put("bundle_id", AppController.bundleId);
          params.put("bundle_version", AppController.bundleVersion);
          params.put("action", "set_chat");
          params.put("id", AppController.preferences.getString("profileUserId", ""));
          params.put("password", AppController.preferences.getString("profilePassword", ""));
          params.put("chat_id", chatId);
          try {
            params.put("friend_id", AppController.matchContent.getJSONObject("user").getString("id"));
          } catch (Exception e) {
            e.printStackTrace();
          }
          params.put("hash", AppController.computeRequestHash(params));

          AppController.logDebug("https://api.chatservice.example/app/api.php - POST");

          AsyncHttpClient client = new AsyncHttpClient();
          client.setTimeout(10);
          client.post(AppController.apiUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
              try {
                if (response.getString("response").equals("success")) {
                  AppController.logDebug("Conversation became a chat");
                } else if (response.getString("response").equals("notpaid")) {
                  AppController.logDebug("Not paid");
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
              super.onFailure(statusCode, headers, e, errorResponse);
              AppController.logDebug("onFailure set_chat");
            }
          });
        }

        if (conversationClosed && !isChat) {
          return;
        }

        if (!AppController.isLiveConversation && !isChat && AppController.preferences.getInt("profilePaid", 0) != 1
                && getResources().getString(R.string.needs_premium_to_write).equals("1")) {
          Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
          startActivity(intent);
          return;
        }

        final SweetAlertDialog pDialog = AppController.showLoadingDialog(context);

        Uri filePath = androidx.core.content.FileProvider.getUriForFile(
                context,
                getApplicationContext().getPackageName() + ".provider",
                new File(AppController.tempUploadPath));

        // Create metadata
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .build();

        // The object name is the own id, "_" and the current Unix time in seconds, stored under
        // images/<chatId>. For example, user u7 gives "u7_1234".
        final StorageReference imageRef = AppController.storageRef.child("images").child(chatId).child(AppController.preferences.getString("profileUserId", "") + "_" + (int) (System.currentTimeMillis() / 1000L));

        // Listen for state changes, errors, and completion of the upload.
        UploadTask uploadPictureTask = imageRef.putFile(filePath, metadata);
        uploadPictureTask.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<UploadTask.TaskSnapshot>() {
          public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
            // The loading dialog closes when the upload succeeds, before the download URL is
            // fetched and the message is written.
            AppController.dismissDialog(pDialog);

            imageRef.getDownloadUrl().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
              @Override
              public void onSuccess(Uri downloadUrl) {
                String url = downloadUrl.toString();
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                simpleDate.setTimeZone(TimeZone.getTimeZone("gmt"));
                String time = simpleDate.format(new Date());

                Map<String, Object> data = new HashMap<String, Object>();
                try {
                  data.put("user_id", AppController.preferences.getString("profileUserId", ""));
                  data.put("recipient_id", AppController.matchContent.getJSONObject("user").getString("id"));
                  data.put("picture", url);
                  data.put("time", time);
                  data.put("type", "1");
                } catch (Exception e) {
                  e.printStackTrace();
                }
                AppController.messagesRef.push().setValue(data, new DatabaseReference.CompletionListener() {
                  public void onComplete(com.google.firebase.database.DatabaseError databaseError, DatabaseReference databaseReference) {
                    // Summaries show the fixed text "Picture" rather than the URL.
                    storeMessageInChats("Picture", databaseReference.getKey());
                  }
                });
              }
            });
          }
        });
        uploadPictureTask.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
          @Override
          public void onFailure(Exception e) {
            AppController.dismissDialog(pDialog);
            AppController.showPrettyDialog(context, "", AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
          }
        });

        uploadPictureTask.addOnProgressListener(new com.google.firebase.storage.OnProgressListener<UploadTask.TaskSnapshot>() {
          @Override
          public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
            // Percent complete is 100.0 times bytes transferred over total bytes: 512 of 2048 is 25.0.
            // The 100.0 literal makes the division floating point, so the ratio does not collapse to 0
            // when both values are integers.
            double progress = 100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
            pDialog.getProgressHelper().setProgress((float) progress);
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns true when either time is null or empty. Otherwise it returns true only when the times
   * are more than 300000 ms apart, in either order. For example, 12:00:00 and 12:05:00 on one day
   * differ by exactly 300000, which gives false, while 12:05:01 gives true. A parse failure leaves
   * the difference at 0, which gives false.
   */
  public boolean isGapOverFiveMinutes(String previousTime, String currentTime) {
    boolean mustShow = false;
    if (previousTime == null || currentTime == null || previousTime.isEmpty() || currentTime.isEmpty()) {
      mustShow = true;
    } else {
      long msDiff = 0;
      try {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date previousDate = sdf.parse(previousTime);
        Date currentDate = sdf.parse(currentTime);
        Calendar previousCalendar = toCalendar(previousDate);
        Calendar currentCalendar = toCalendar(currentDate);
        msDiff = Math.abs(currentCalendar.getTimeInMillis() - previousCalendar.getTimeInMillis());
      } catch (Exception e) {
        e.printStackTrace();
      }
      mustShow = msDiff > (300 * 1000);
    }
    return mustShow;
  }

  //
  //
  // AUDIO RECORDING
  //
  //

  private InterstitialAd interstitialAd;
  /**
   * Handle of the running countdown. startRecording, stopRecordingAndSend and cancelRecording
   * cancel it.
   */
  private Future<?> recordingTask;
  /**
   * Remaining tenths of a second, counting down from 600 (60 s). recordedTenths counts up
   * alongside it and becomes the voice message's length.
   */
  private int countdownTenths = 600;
  private int recordedTenths = 0;
  /**
   * One background thread runs the countdown ticks. onDestroy shuts it down.
   */
  private ScheduledExecutorService scheduler = Executors
          .newScheduledThreadPool(1);
  private MediaRecorder mediaRecorder = new MediaRecorder();
  private String recordingPath;

  /**
   * Shows the recording bar, resets both counters, starts a tick every 100 ms, then replaces the
   * recorder with a new one writing to recordingPath. Recorder errors are only printed, so the
   * countdown runs even if recording failed to start.
   */
  private void startRecording(){
    audioLayout.setVisibility(View.VISIBLE);
    try { recordingTask.cancel(true); } catch (Exception e) { e.printStackTrace(); }
    countdownTenths = 600;
    recordedTenths = 0;
    audioCounter.setText("" + countdownTenths);
    // Counts down in tenths of a second
    Runnable countdownTick = new Runnable() {
      public void run() {
        if (countdownTenths > 0) {
          countdownTenths--;
          recordedTenths++;
          runOnUiThread(new Runnable() {
            public void run() {
              // Inserts a decimal point before the last digit. For example, 594 becomes "59.4",
              // and 7 becomes ".7", which the next line pads to "0.7".
              String currentString = countdownTenths + "";
              String result = currentString.substring(0, currentString.length() - 1) + "." +
                      currentString.substring(currentString.length()-1, currentString.length());
              if (result.length() == 2) { result = "0" + result; }
              audioCounter.setText(result);
            }
          });
        } else {
          // At zero the countdown stops, and the recording is sent through runOnUiThread like
          // the label update above.
          recordingTask.cancel(false);
          runOnUiThread(new Runnable() {
            public void run() {
              stopRecordingAndSend();
            }
          });
        }
      }
    };
    // The first tick runs at once (delay 0), so the "600" set above is replaced by "59.9"
    // immediately.
    recordingTask = scheduler.scheduleAtFixedRate(countdownTick, 0, 100, TimeUnit.MILLISECONDS);
    // Releases the previous recorder before creating a new one. After onStop the field is null, so
    // this call throws and is caught.
    try { mediaRecorder.release(); } catch (Exception e) { e.printStackTrace(); }
    try {
      mediaRecorder = new MediaRecorder();
      mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      // The recorder writes an MPEG-4 container with AAC audio.
      mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      mediaRecorder.setOutputFile(recordingPath);
      mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      mediaRecorder.prepare();
      mediaRecorder.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Hides the bar and stops the countdown and the recorder. It then applies the same chat
   * conversion and premium rules as sendMessage, uploads the file under audio/<chatId> and writes
   * a type "2" message with the file's URL and length.
   */
  private void stopRecordingAndSend(){
    audioLayout.setVisibility(View.GONE);
    try { recordingTask.cancel(true); } catch (Exception e) { e.printStackTrace(); }
    // A failing stop (nothing was recorded, as after a very short tap) sends nothing.
    try { mediaRecorder.stop(); } catch (Exception e) { e.printStackTrace(); return; }
    boolean isChat = false;
    try {
      isChat = AppController.matchContent.getJSONObject("chat").getInt("is_chat") == 1;
    } catch (Exception e) {
      e.printStackTrace();
    }

    if(!AppController.isLiveConversation && !isChat && AppController.preferences.getInt("profilePaid", 0) == 1){
      try {
        JSONObject tmpChat = AppController.matchContent.getJSONObject("chat");
        tmpChat.put("is_chat", 1);
        AppController.matchContent.put("chat", tmpChat);
      } catch (Exception e) {
        e.printStackTrace();
      }

      RequestParams params = new RequestParams();
      params.put("bundle_id", AppController.bundleId);
      params.put("bundle_version", AppController.bundleVersion);
      params.put("action", "set_chat");
      params.put("id", AppController.preferences.getString("profileUserId", ""));
      params.put("password", AppController.preferences.getString("profilePassword", ""));
      params.put("chat_id", chatId);
      try {
        params.put("friend_id", AppController.matchContent.getJSONObject("user").getString("id"));
      } catch (Exception e) {
        e.printStackTrace();
      }
      params.put("hash", AppController.computeRequestHash(params));

      AppController.logDebug("https://api.chatservice.example/app/api.php - POST");

      AsyncHttpClient client = new AsyncHttpClient();
      client.setTimeout(10);
      client.post(AppController.apiUrl, params, new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          try {
            if (response.getString("response").equals("success")) {
              AppController.logDebug("Conversation became a chat");
            } else if (response.getString("response").equals("notpaid")) {
              AppController.logDebug("Not paid");
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
          super.onFailure(statusCode, headers, e, errorResponse);
          AppController.logDebug("onFailure set_chat");
        }
      });
    }

    if (conversationClosed && !isChat) {
      return;
    }

    if (!AppController.isLiveConversation && !isChat && AppController.preferences.getInt("profilePaid", 0) != 1
            || AppController.preferences.getInt("profilePaid", 0) != 1
            && getResources().getString(R.string.needs_premium_to_write).equals("1")) {
      Intent intent = new Intent(getBaseContext(), PremiumActivity.class);
      startActivity(intent);
      return;
    }

    // The object name is the own id, "_", the Unix seconds and ".mp3", for example "u7_1234.mp3".
    long timestamp = System.currentTimeMillis() / 1000L;
    final StorageReference audioRef = AppController.storageRef.child("audio").child(chatId).child(AppController.preferences.getString("profileUserId", "") + "_" + timestamp + ".mp3");

    Uri filePath = androidx.core.content.FileProvider.getUriForFile(
            context,
            getApplicationContext().getPackageName() + ".provider",
            new File(recordingPath));

    final SweetAlertDialog pDialog = AppController.showLoadingDialog(context);

    // Listen for state changes, upload.
    UploadTask uploadAudioTask = audioRef.putFile(filePath);
    uploadAudioTask.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<UploadTask.TaskSnapshot>() {
      public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        audioRef.getDownloadUrl().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Uri>() {
          @Override
          public void onSuccess(Uri downloadUrl) {
            String url = downloadUrl.toString();
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDate.setTimeZone(TimeZone.getTimeZone("gmt"));
            String time = simpleDate.format(new Date());

            Map<String, Object> data = new HashMap<String, Object>();
            try {
              data.put("user_id", AppController.preferences.getString("profileUserId", ""));
              data.put("recipient_id", AppController.matchContent.getJSONObject("user").getString("id"));
              data.put("voice", url);
              // Rounds the recorded tenths up to whole seconds. For example, 37 tenths is 3.7 s
              // and is stored as "4".
              data.put("voiceTime", "" + (int) Math.ceil(recordedTenths / 10.0));
              data.put("time", time);
              data.put("type", "2");
            } catch (Exception e) {
              e.printStackTrace();
            }
            AppController.messagesRef.push().setValue(data, new DatabaseReference.CompletionListener() {
              public void onComplete(com.google.firebase.database.DatabaseError databaseError, DatabaseReference databaseReference) {
                storeMessageInChats("Audio", databaseReference.getKey());
              }
            });
            // The dialog closes after the message write has been started. On a failed upload, the
            // failure listener closes it instead.
            AppController.dismissDialog(pDialog);
          }
        });
      }
    });
    uploadAudioTask.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        AppController.dismissDialog(pDialog);
        AppController.showPrettyDialog(context, "", AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
      }
    });

    uploadAudioTask.addOnProgressListener(new com.google.firebase.storage.OnProgressListener<UploadTask.TaskSnapshot>() {
      @Override
      public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
        double progress = 100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
        pDialog.getProgressHelper().setProgress((float) progress);
      }
    });
  }

  /**
   * Hides the bar and stops both the countdown and the recorder. The file stays on disk and
   * nothing is uploaded.
   */
  private void cancelRecording(){
    audioLayout.setVisibility(View.GONE);
    recordingTask.cancel(true);
    try { mediaRecorder.stop(); } catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Shows the reconnect banner and hides the typing row, so both are not shown at once.
   */
  private void showDisconnected() {
    disconnectedContainer.setVisibility(View.VISIBLE);
    typingContainer.setVisibility(View.INVISIBLE);
  }

  private void hideDisconnected() {
    disconnectedContainer.setVisibility(View.INVISIBLE);
  }

  /**
   * Local broadcasts named "chatConnected" and "chatDisconnected", sent elsewhere in the app,
   * toggle the reconnect banner while this screen is resumed.
   */
  BroadcastReceiver chatConnectedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      hideDisconnected();
    }
  };

  BroadcastReceiver chatDisconnectedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      showDisconnected();
    }
  };

  /**
   * A "removeTyping" broadcast clears this user's flag, and "restoreTyping" writes it again from
   * the current input.
   */
  BroadcastReceiver removeTypingReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      removeTyping();
    }
  };

  BroadcastReceiver restoreTypingReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      restoreTyping();
    }
  };

  /**
   * Runs in onResume and whenever the app broadcasts "restoreTyping" (restoreTypingReceiver).
   */
  private void restoreTyping() {
    // onDisconnect makes the server delete all of typing/<own id> if the connection drops.
    // updateTypingStatus then writes the flag for this chat again from the input box.
    AppController.typingRef.child(AppController.preferences.getString("profileUserId", "")).onDisconnect().removeValue();
    updateTypingStatus();
  }

  /**
   * Uses the application context's LocalBroadcastManager. Each registration here is undone by
   * unregisterReceivers in onPause, so the pair runs once per resume and pause.
   */
  private void registerReceivers() {
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(chatConnectedReceiver,
            new IntentFilter("chatConnected"));
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(chatDisconnectedReceiver,
            new IntentFilter("chatDisconnected"));
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(removeTypingReceiver,
            new IntentFilter("removeTyping"));
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppController.appContext).registerReceiver(restoreTypingReceiver,
            new IntentFilter("restoreTyping"));
  }

  private void unregisterReceivers() {
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(chatConnectedReceiver);
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(chatDisconnectedReceiver);
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(removeTypingReceiver);
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(AppController.appContext).unregisterReceiver(restoreTypingReceiver);
  }

  /**
   * With show true, the send button fades in while the image and audio buttons fade out, each over
   * 260 ms; with false, the reverse. A view that fades in is made VISIBLE when its fade starts,
   * and a view that fades out becomes INVISIBLE only when it is fully transparent. The method also
   * sets or removes this user's typing flag.
   */
  private void setSendButtonsVisible(Boolean show) {
    ViewPropertyAnimator animator;
    Animator.AnimatorListener listener;
    if(show){
      AppController.typingRef.child(AppController.preferences.getString("profileUserId", "")).child(chatId).setValue(Boolean.valueOf(true));
      if (sendButton.getVisibility() == View.INVISIBLE) {
        sendButton.setAlpha(0.0f);
        sendButton.animate().setDuration(260L).alpha(1.0f).setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationCancel(Animator animation) {}

          @Override
          public void onAnimationEnd(Animator animation) {}

          @Override
          public void onAnimationRepeat(Animator animation) {}

          @Override
          public void onAnimationStart(Animator animation) {
            sendButton.setVisibility(View.VISIBLE);
          }
        });
      }
      if (sendImageButton.getVisibility() == View.VISIBLE) {
        sendImageButton.setAlpha(1.0f);
        sendImageButton.animate().setDuration(260L).alpha(0.0f).setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationCancel(Animator animation) {}

          @Override
          public void onAnimationEnd(Animator animation) {
            sendImageButton.setVisibility(View.INVISIBLE);
          }

          @Override
          public void onAnimationRepeat(Animator animation) {}

          @Override
          public void onAnimationStart(Animator animation) {}
        });
      }
      // Returns when the audio button is already hidden. The send and image fades started above
      // still run.
      if (sendAudioButton.getVisibility() != View.VISIBLE) {
        return;
      }
      sendAudioButton.setAlpha(1.0f);
      animator = sendAudioButton.animate().setDuration(260L).alpha(0.0f);
      listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {
          sendAudioButton.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {}

        @Override
        public void onAnimationStart(Animator animation) {}
      };
    } else {
      AppController.typingRef.child(AppController.preferences.getString("profileUserId", "")).child(chatId).removeValue();
      if (sendButton.getVisibility() == View.VISIBLE) {
        sendButton.setAlpha(1.0f);
        sendButton.animate().setDuration(260L).alpha(0.0f).setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationCancel(Animator animation) {}

          @Override
          public void onAnimationEnd(Animator animation) {
            sendButton.setVisibility(View.INVISIBLE);
          }

          @Override
          public void onAnimationRepeat(Animator animation) {}

          @Override
          public void onAnimationStart(Animator animation) {}
        });
      }
      if (sendImageButton.getVisibility() == View.INVISIBLE) {
        sendImageButton.setAlpha(0.0f);
        sendImageButton.animate().setDuration(260L).alpha(1.0f).setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationCancel(Animator animation) {}

          @Override
          public void onAnimationEnd(Animator animation) {}

          @Override
          public void onAnimationRepeat(Animator animation) {}

          @Override
          public void onAnimationStart(Animator animation) {
            sendImageButton.setVisibility(View.VISIBLE);
          }
        });
      }
      if (sendAudioButton.getVisibility() != View.INVISIBLE) {
        return;
      }
      sendAudioButton.setAlpha(0.0f);
      animator = sendAudioButton.animate().setDuration(260L).alpha(1.0f);
      listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}

        @Override
        public void onAnimationStart(Animator animation) {
          sendAudioButton.setVisibility(View.VISIBLE);
        }
      };
    }
    // The audio button's listener is set after alpha() queued its fade. ViewPropertyAnimator
    // starts the fade on a later frame, so the listener still receives its start and end events.
    animator.setListener(listener);
  }

  /**
   * Updates both conversation summaries after a send. Its own summary gets the text, time, from
   * "0" and unread "0". The friend's summary gets from "1" and an incremented unread count. Each
   * side's summary also gets a user and chat entry if it has none. The three reads are single
   * events and may finish in any order.
   */
  private void storeMessageInChats(final String informationString, String key) {
    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    simpleDate.setTimeZone(TimeZone.getTimeZone("gmt"));
    String time = simpleDate.format(new Date());
    HashMap<String, Object> ownUpdate = new HashMap<String, Object>();
    try {
      ownUpdate.put("message", informationString);
      ownUpdate.put("time", time);
      ownUpdate.put("from", "0");
      ownUpdate.put("unread", "0");
    } catch (Exception e) {
      e.printStackTrace();
    }
    AppController.userChatsRef.updateChildren(ownUpdate);

    ValueEventListener unreadListener = new ValueEventListener() {
      public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
        // The unread count starts at 1, and an existing value n becomes n + 1. For example, a
        // stored "3" becomes "4", still stored as a string. A value that is not a number counts as
        // 1, so the result is 2.
        int unread = 1;
        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
          String jsonString = new com.google.gson.Gson().toJson(dataSnapshot.getValue());
          JSONObject friendChat = new JSONObject();
          try { friendChat = new JSONObject(jsonString); } catch (Exception e) {}
          if (friendChat.has("unread")) {
            int previousUnread;
            try {
              previousUnread = friendChat.getInt("unread");
            } catch (Exception e) {
              e.printStackTrace();
              previousUnread = 1;
            }
            unread = 1 + previousUnread;
          }
        }
        SimpleDateFormat friendDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        friendDate.setTimeZone(TimeZone.getTimeZone("gmt"));
        String friendTime = friendDate.format(new Date());
        HashMap<String, Object> friendUpdate = new HashMap<String, Object>();
        try {
          friendUpdate.put("message", informationString);
          friendUpdate.put("time", friendTime);
          friendUpdate.put("from", "1");
          friendUpdate.put("unread", "" + unread);
        } catch (Exception e) {
          e.printStackTrace();
        }
        AppController.friendChatsRef.updateChildren(friendUpdate);
      }

      public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

      }
    };
    AppController.friendChatsRef.addListenerForSingleValueEvent(unreadListener);

    ValueEventListener friendUserListener = new ValueEventListener() {
      public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
        // If the friend's summary has no "user", it gets this user's profile and a chat object
        // with is_chat "0". Otherwise only the avatar is refreshed, so the friend sees this user's
        // current one.
        if (!dataSnapshot.hasChild("user")) {
          HashMap<String, Object> chat = new HashMap<String, Object>();
          try {
            chat.put("id", chatId);
            chat.put("is_chat", "0");
          } catch (Exception e) {
            e.printStackTrace();
          }
          HashMap<String, Object> user = new HashMap<String, Object>();
          try {
            user.put("id", AppController.preferences.getString("profileUserId", ""));
            user.put("username", AppController.preferences.getString("profileUsername", ""));
            user.put("avatar", AppController.preferences.getInt("profileAvatar", 0));
            user.put("gender", AppController.preferences.getInt("profileGender", 0));
          } catch (Exception e) {
            e.printStackTrace();
          }
          HashMap<String, Object> entry = new HashMap<String, Object>();
          try {
            entry.put("user", user);
            entry.put("chat", chat);
          } catch (Exception e) {
            e.printStackTrace();
          }
          AppController.friendChatsRef.updateChildren(entry);
        } else {
          AppController.friendChatsRef.child("user").child("avatar").setValue(Integer.valueOf(AppController.preferences.getInt("profileAvatar", 0)));
        }
      }

      public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

      }
    };
    AppController.friendChatsRef.addListenerForSingleValueEvent(friendUserListener);

    ValueEventListener ownUserListener = new ValueEventListener() {
      public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
        // The own entry is created the same way, but with the friend's profile taken from
        // matchContent. An existing own entry is left as it is.
        if (!dataSnapshot.hasChild("user")) {
          HashMap<String, Object> chat = new HashMap<String, Object>();
          try {
            chat.put("id", chatId);
            chat.put("is_chat", "0");
          } catch (Exception e) {
            e.printStackTrace();
          }
          HashMap<String, Object> user = new HashMap<String, Object>();
          try {
            user.put("id", AppController.matchContent.getJSONObject("user").getString("id"));
            user.put("username", AppController.matchContent.getJSONObject("user").getString("username"));
            user.put("avatar", AppController.matchContent.getJSONObject("user").getString("avatar"));
            user.put("gender", AppController.matchContent.getJSONObject("user").getString("gender"));
          } catch (Exception e) {
            e.printStackTrace();
          }
          HashMap<String, Object> entry = new HashMap<String, Object>();
          try {
            entry.put("user", user);
            entry.put("chat", chat);
          } catch (Exception e) {
            e.printStackTrace();
          }
          AppController.userChatsRef.updateChildren(entry);
        }
      }

      public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

      }
    };
    AppController.userChatsRef.addListenerForSingleValueEvent(ownUserListener);
  }

  
  /**
   * Wraps the Date in a Calendar using the default time zone. isGapOverFiveMinutes reads only its
   * milliseconds.
   */
  public Calendar toCalendar(Date date) {
   Calendar cal = Calendar.getInstance();
   cal.setTime(date);
   return cal;
  }

  
  /**
   * "block" asks for confirmation and then calls blockUser. Any other type posts a "report"
   * request with that type for the matched user. The loading dialog is dismissed in both
   * callbacks, and the outcome is shown in a dialog.
   */
  public void reportOrBlock(final String type) {
    if (type.equals("block")) {
      AppController.showPrettyDialogWithCancel(context,
              "", AppController.localize("Do you really want to block this user. This action can't be canceled. If you continue the user won't be able to bother you anymore."),
              AppController.localize("Confirm and block"), new Runnable() {
                @Override
                public void run() {
                  blockUser();
                }
              }, AppController.localize("Cancel"), null);
    } else {
      final SweetAlertDialog pDialog = AppController.showLoadingDialog(context);

      RequestParams params = new RequestParams();
      params.put("bundle_id", AppController.bundleId);
      params.put("bundle_version", AppController.bundleVersion);
      params.put("action", "report");
      params.put("id", AppController.preferences.getString("profileUserId", ""));
      params.put("password", AppController.preferences.getString("profilePassword", ""));
      try { params.put("report_id", AppController.matchContent.getJSONObject("user").getString("id")); } catch (Exception e) { e.printStackTrace(); }
      params.put("type", type);
      params.put("hash", AppController.computeRequestHash(params));

      AppController.logDebug("https://api.chatservice.example/app/api.php - POST");

      AsyncHttpClient client = new AsyncHttpClient();
      client.setTimeout(10);
      client.post(AppController.apiUrl, params, new AppController.JsonResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          AppController.logDebug("onSuccess report");
          pDialog.dismissWithAnimation();
          try {
            if(response.getString("response").equals("success")){
              AppController.showPrettyDialog(context, "", AppController.localize("Your report has been sent successfully."), AppController.localize("Continue"), null);
            } else {
              AppController.showPrettyDialog(context, "", AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
          super.onFailure(statusCode, headers, e, errorResponse);
          AppController.logDebug("onFailure report");
          pDialog.dismissWithAnimation();

          AppController.showPrettyDialog(context, "", AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
        }
      });
    }
  }

  /**
   * Runs only for logged-in users. On success, it adds the matched user's id to the JSON array
   * kept in the "profileBlocked" preference and shows a dialog whose Continue button closes this
   * screen.
   */
  private void blockUser() {
    if(AppController.preferences.getBoolean("logged_in", false)) {
      final SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
      pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
      pDialog.setTitleText(AppController.localize("Loading, please wait..."));
      pDialog.setCancelable(false);
      pDialog.show();

      RequestParams params = new RequestParams();
      params.put("bundle_id", AppController.bundleId);
      params.put("bundle_version", AppController.bundleVersion);
      params.put("action", "block");
      params.put("id", AppController.preferences.getString("profileUserId", ""));
      params.put("password", AppController.preferences.getString("profilePassword", ""));
      try { params.put("blocked_id", AppController.matchContent.getJSONObject("user").getString("id")); } catch (Exception e) { e.printStackTrace(); }
      params.put("hash", AppController.computeRequestHash(params));

      AppController.logDebug("https://api.chatservice.example/app/api.php - POST");

      AsyncHttpClient client = new AsyncHttpClient();
      client.setTimeout(10);
      client.post(AppController.apiUrl, params, new AppController.JsonResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
          AppController.logDebug("onSuccess block");
          pDialog.dismissWithAnimation();

          try {
            if(response.getString("response").equals("success")){
              JSONArray profileBlocked = new JSONArray();
              try {
                profileBlocked = new JSONArray(AppController.preferences.getString("profileBlocked", ""));
              } catch (Exception e) {
                e.printStackTrace();
              }
              // Putting at index length() appends the id. If the stored preference was empty or
              // unreadable, the array started empty and ends with this one id.
              profileBlocked.put(profileBlocked.length(), AppController.matchContent.getJSONObject("user").getString("id"));
              AppController.preferences.edit().putString("profileBlocked", profileBlocked.toString()).apply();

              AppController.showPrettyDialog(context, "", AppController.localize("This user has been blocked, he won't be able to bother you anymore."), AppController.localize("Continue"),
                      new Runnable() {
                        @Override
                        public void run() {
                          finish();
                        }
                      }
              );
            } else {
              AppController.showPrettyDialog(context, "", AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
          super.onFailure(statusCode, headers, e, errorResponse);
          AppController.logDebug("onFailure block");
          pDialog.dismissWithAnimation();

          AppController.showPrettyDialog(context, "", AppController.localize("There has been an error during the operation, please retry."), AppController.localize("Continue"), null);
        }
      });
    }
  }

}
