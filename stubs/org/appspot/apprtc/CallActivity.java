/*
 * Builds its screen in code without a layout resource, takes the partner, chat and room from
 * intent extras, and sends both the back key and the hang-up button through one method that clears
 * the ring and closes.
 */
package org.appspot.apprtc;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for AppRTC's CallActivity: camera and WebRTC are not rebuilt. A plain screen shows the
 * partner and the room; while it is open it rings the partner by writing video/{chatId} =
 * {user_id: partner id}; hang-up clears that node and finishes.
 */
public class CallActivity extends Activity {
    private DatabaseReference videoRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String partnerId = getIntent().getStringExtra("org.appspot.apprtc.USERID");
        String chatId = "";
        try {
            chatId = new JSONObject(getIntent().getStringExtra("org.appspot.apprtc.CURRENTCHAT"))
                    .getJSONObject("chat").getString("id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);
        TextView partner = new TextView(this);
        partner.setTextColor(Color.WHITE);
        partner.setTextSize(22);
        partner.setText("Video call with " + getIntent().getStringExtra("org.appspot.apprtc.USERNAME"));
        TextView room = new TextView(this);
        room.setTextColor(Color.LTGRAY);
        room.setText("Room " + getIntent().getStringExtra("org.appspot.apprtc.ROOMID"));
        Button hangUp = new Button(this);
        hangUp.setText("Hang up");
        hangUp.setBackgroundColor(Color.RED);
        hangUp.setTextColor(Color.WHITE);
        hangUp.setOnClickListener(v -> hangUp());
        layout.addView(partner);
        layout.addView(room);
        layout.addView(hangUp);
        setContentView(layout);

        videoRef = FirebaseDatabase.getInstance().getReference().child("video").child(chatId);
        Map<String, Object> ring = new HashMap<>();
        ring.put("user_id", partnerId);
        videoRef.setValue(ring);
    }

    @Override
    public void onBackPressed() {
        hangUp();
    }

    private void hangUp() {
        videoRef.removeValue();
        finish();
    }
}
