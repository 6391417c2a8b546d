/*
 * Builds each row of a conversation list from a JSON object holding a nested "user" and the chat's
 * own "message", "time" and "unread" fields. The avatar drawable name is built from the user's
 * gender and avatar number. The time is read in GMT and shown in the device's zone, as a clock
 * time for today and as a short date otherwise. The unread badge appears only for a positive
 * count.
 */
package com.ixrilor.omegarandomvideochat;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Rows of the messages list, one per saved conversation from userchats: the partner's avatar and
 * username, the last message, its time and the unread count.
 */
class MessageListAdapter extends ArrayAdapter<JSONObject> {
    public final ArrayList<JSONObject> items;
    private final Context context;

    public MessageListAdapter(Context context, ArrayList<JSONObject> objects) {
        super(context, R.layout.row_message, objects);
        this.context = context;
        items = objects;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.row_message, parent, false);
        }
        JSONObject chat = items.get(position);
        // A row without a "user" object falls back to an empty one, so the optInt and text reads
        // below still work and give defaults.
        JSONObject user = chat.optJSONObject("user");
        if (user == null) user = new JSONObject();

        // Gender 2 picks the "woman" set and any other value "man"; an avatar of 0 or less becomes
        // 1. For example, gender 2 with avatar 0 gives "woman1", and gender 1 with avatar 3 gives
        // "man3".
        String avatarName = (user.optInt("gender") == 2 ? "woman" : "man") + Math.max(1, user.optInt("avatar"));
        ((ImageView) rowView.findViewById(R.id.message_row_avatar)).setImageResource(
                context.getResources().getIdentifier(avatarName, "drawable", context.getPackageName()));
        ((TextView) rowView.findViewById(R.id.message_row_username)).setText(AppController.getStringOrEmpty(user, "username"));
        ((TextView) rowView.findViewById(R.id.message_row_message)).setText(AppController.getStringOrEmpty(chat, "message"));

        // Stays blank when the try block fails, so a row never shows a stale time from a recycled
        // view.
        String time = "";
        try {
            // Times are stored in GMT as "yyyy-MM-dd HH:mm:ss" and shown in the device zone.
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            stored.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = stored.parse(AppController.getStringOrEmpty(chat, "time"));
            // The display format has no zone set, so it uses the device default; a message from
            // earlier today shows as "HH:mm" and anything older shows as "dd/MM/yy".
            time = new SimpleDateFormat(DateUtils.isToday(date.getTime()) ? "HH:mm" : "dd/MM/yy").format(date);
        } catch (Exception e) {
            // no time yet
        }
        ((TextView) rowView.findViewById(R.id.message_row_time)).setText(time);

        TextView unreadView = rowView.findViewById(R.id.message_row_unread);
        int unread = AppController.getIntOrZero(chat, "unread");
        unreadView.setText(String.valueOf(unread));
        // GONE also frees the badge's space, so a row with nothing unread lays out as if it had no
        // badge.
        unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        return rowView;
    }
}
