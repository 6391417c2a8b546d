/*
 * Handles Firebase Cloud Messaging callbacks. A message carrying a data payload becomes a system
 * notification on "admin_channel", titled and worded from the "title" and "message" data keys; the
 * channel is created first on Android O and later. A refreshed token is written to the Realtime
 * Database under "devtokens", together with the device language under "devlangs", keyed by the
 * stored profile user id. The token is also saved in the default shared preferences.
 */
package com.ixrilor.omegarandomvideochat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static and assigned in onMessageReceived just before createAdminChannel uses it, so the
     * channel can only be created after that assignment.
     */
    private static NotificationManager notificationManager; // Declare a NotificationManager.

    private void createAdminChannel() {

        // Called for every data message; creating a channel whose id already exists does not add a
        // second channel.
        NotificationChannel channel = new NotificationChannel("admin_channel", "Global channel", NotificationManager.IMPORTANCE_HIGH);

        channel.setDescription("Notifications sent from the app admin");
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);

        if (notificationManager != null) notificationManager.createNotificationChannel(channel);

    }

    private void uploadToken(String token) {

        // With no stored profile user id, nothing is uploaded and the token is kept only in the
        // local preferences written by onNewToken.
        if(!AppController.preferences.getString("profileUserId", "").isEmpty()) {

            try {
                // Each database write has its own try block, so a failure on the token write does
                // not stop the language write.
                AppController.deviceTokenRef = FirebaseDatabase.getInstance().getReference().child("devtokens").child(AppController.preferences.getString("profileUserId", ""));
                AppController.deviceTokenRef.setValue(token);
            } catch (Exception e) {

            }

            try {
                AppController.deviceLanguageRef = FirebaseDatabase.getInstance().getReference().child("devlangs").child(AppController.preferences.getString("profileUserId", ""));
                AppController.deviceLanguageRef.setValue(Locale.getDefault().getLanguage());
            } catch(Exception e) {

            }

        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // NotificationChannel exists only from Android O on; earlier versions post to the
            // channel id without creating it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) createAdminChannel(); //Only if device are Oreo or up

            // A random id in the range 0 to 59999 keeps separate messages as separate
            // notifications; an equal id would replace the earlier one.
            int notificationId = new Random().nextInt(60000);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            notificationManager.notify(notificationId, new NotificationCompat.Builder(this, "admin_channel")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(remoteMessage.getData().get("title"))
                    .setContentText(remoteMessage.getData().get("message"))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .build());

        }

        // A notification payload is only logged here; nothing is posted for it.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        uploadToken(token);
        // Stored under the key "firebase token" whether or not uploadToken found a user id.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("firebase token", token).apply();

    }


}
