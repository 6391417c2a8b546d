/*
 * Binds a list of chat message JSON objects to rows that show text, a picture or a voice clip,
 * placed right for the signed-in user's own messages and left for the match's. Whether the current
 * match's pictures are sharp or blurred comes from a per-user flag in a saved JSON preference; the
 * constructor reads it once, and toggleUnlock flips it and rebinds every row. A single MediaPlayer
 * serves all audio rows, so only one clip plays at a time. Its state lives in playingUrl and in an
 * isPlaying key written into the row objects. The list passed in is the adapter's own data, so
 * items.set changes what is shown.
 */
package com.ixrilor.omegarandomvideochat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

class ChatAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    /**
     * The same list is handed to the ArrayAdapter superclass. Rows are replaced in place with
     * items.set to change their isPlaying flag.
     */
    public final ArrayList<JSONObject> items;
    private LayoutInflater inflater;
    /**
     * Shared by every audio row. It is reset before each new clip and stopped when another voice
     * row is tapped.
     */
    private MediaPlayer player;
    /**
     * Voice URL of the clip last started, or empty when none. A tapped row compares its URL with
     * this to tell stopping from switching.
     */
    private String playingUrl = "";

    /**
     * Cached child views of one row, stored as the row's tag so a recycled row skips the
     * findViewById lookups.
     */
    static class ChatRowHolder {
        ImageView picture;
        TextView message;
        TextView audioMessage;
        TextView time;
        LinearLayout rowLayout;
        RelativeLayout pictureLayout;
        LinearLayout audioLayout;
        ImageView audioPicture;
        AVLoadingIndicatorView audioIndicator;
        AVLoadingIndicatorView pictureIndicator;
    }

    /**
     * True when the current match's pictures are shown unblurred. Binding and taps each read it at
     * the time they run.
     */
    private boolean unlocked = false;

    public ChatAdapter(Context context, ArrayList<JSONObject> objects) {
        super(context, R.layout.row_chat, objects);
        this.context = context;
        items = objects;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setVolume(1.0f, 1.0f);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Figure out if the unlock status
        JSONObject mediaStatus = new JSONObject();
        try {
            // The preference maps user IDs to 1. If it was never written, the default empty string
            // fails to parse. If the match's ID has no entry, getInt throws. Either way the catch
            // leaves unlocked false.
            mediaStatus = new JSONObject(AppController.preferences.getString("unlockedMediaDict", ""));
            if (mediaStatus.getInt(AppController.matchContent.getJSONObject("user").getString("id")) == 1) {
                unlocked = true;
            }
            else {
                unlocked = false;
            }
        }
        catch (Exception e) {
        }
    }

    public void toggleUnlock() {
        // A preference never written reads as "{}". If parsing fails, this empty object is what
        // gets saved, so the preference is rewritten as "{}" and unlocked is left unchanged.
        JSONObject mediaStatus = new JSONObject();
        try {
            mediaStatus = new JSONObject(AppController.preferences.getString("unlockedMediaDict", "{}"));

            // A present key holding 1 is removed, which locks again. A present key with any other
            // value, or no key at all, is set to 1, which unlocks. Toggling user 42 twice turns {}
            // into {"42":1} and back into {}.
            if (mediaStatus.has(AppController.matchContent.getJSONObject("user").getString("id"))) {
                if (mediaStatus.getInt(AppController.matchContent.getJSONObject("user").getString("id")) == 1) {
                    mediaStatus.remove(AppController.matchContent.getJSONObject("user").getString("id"));
                    unlocked = false;
                } else {
                    mediaStatus.put(AppController.matchContent.getJSONObject("user").getString("id"), 1);
                    unlocked = true;
                }
            }
            else {
                mediaStatus.put(AppController.matchContent.getJSONObject("user").getString("id"), 1);
                unlocked = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // commit writes synchronously, then notifyDataSetChanged rebinds every row with the new
        // blur state.
        AppController.preferences.edit().putString("unlockedMediaDict", mediaStatus.toString()).commit();
        this.notifyDataSetChanged();
    }

    /**
     * Stops any clip and frees the player; the chat screen calls it when it goes away.
     */
    public void releasePlayer() {
        player.release();
    }

    /**
     * Rebinds a new or recycled row from the JSON at position. Types 0, 1 and 2 each set the
     * visibility of all three content views, because a recycled row keeps whatever the previous
     * message left visible.
     */
    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        ChatRowHolder holder = null;
        final JSONObject singleRow = items.get(position);
        final ChatRowHolder finalHolder;

        if (rowView == null) {
            rowView = inflater.inflate(R.layout.row_chat, parent, false);
            holder = new ChatRowHolder();

            holder.picture = rowView.findViewById(R.id.chat_row_picture);
            holder.message = rowView.findViewById(R.id.chat_row_message);
            holder.audioMessage = rowView.findViewById(R.id.chat_row_audio_message);
            holder.time = rowView.findViewById(R.id.chat_row_time);
            holder.rowLayout = rowView.findViewById(R.id.chat_row_layout);
            holder.pictureLayout = rowView.findViewById(R.id.chat_row_picture_layout);
            holder.audioLayout = rowView.findViewById(R.id.chat_row_audio);
            holder.audioPicture = rowView.findViewById(R.id.chat_row_audio_picture);
            holder.audioIndicator = rowView.findViewById(R.id.chat_row_audio_indicator);
            holder.pictureIndicator = rowView.findViewById(R.id.chat_row_picture_indicator);

            rowView.setTag(holder);
        }
        else {
            holder = (ChatRowHolder) rowView.getTag();
        }
        // Copied into a final variable so the Picasso callbacks below can reach the holder.
        finalHolder = holder;

        // Content
        String userId = AppController.getStringOrEmpty(singleRow, "user_id");
        int type = AppController.getIntOrZero(singleRow, "type");

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        jp.wasabeef.picasso.transformations.RoundedCornersTransformation.CornerType corners = jp.wasabeef.picasso.transformations.RoundedCornersTransformation.CornerType.LEFT;
        // A row is the user's own when its user_id equals the saved profileUserId. Own messages
        // sit at the right and their pictures get rounded left corners. The match's messages sit
        // at the left with rounded right corners.
        if (userId.equals(AppController.preferences.getString("profileUserId", ""))) {
            // Mine
            holder.rowLayout.setBackground(context.getResources().getDrawable(R.drawable.chat_from_background_drawable));
            lp.gravity = Gravity.RIGHT;
            corners = jp.wasabeef.picasso.transformations.RoundedCornersTransformation.CornerType.LEFT;
        }
        else {
            // from the match
            holder.rowLayout.setBackground(context.getResources().getDrawable(R.drawable.chat_to_background_drawable));
            lp.gravity = Gravity.LEFT;
            corners = jp.wasabeef.picasso.transformations.RoundedCornersTransformation.CornerType.RIGHT;
        }
        holder.rowLayout.setLayoutParams(lp);

        // Time
        if (AppController.getBooleanOrFalse(singleRow, "must_show_date")) {
            // Times are stored as GMT in the form yyyy-MM-dd HH:mm:ss and shown in the device's
            // zone. A stored 21:30 reads as Today 23:30 on a device at GMT+2 when that falls on
            // the local today.
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                Date date = utcFormat.parse(AppController.getStringOrEmpty(singleRow, "time"));
                date.getDay();
                String timeString = "";
                if (DateUtils.isToday(date.getTime())) {
                    SimpleDateFormat dateFormatText = new SimpleDateFormat("HH:mm");
                    dateFormatText.setTimeZone(TimeZone.getDefault());
                    timeString = AppController.localize("Today") + " " + dateFormatText.format(date);
                }
                else if (AppController.isYesterday(date.getTime())) {
                    SimpleDateFormat dateFormatText = new SimpleDateFormat("HH:mm");
                    dateFormatText.setTimeZone(TimeZone.getDefault());
                    timeString = AppController.localize("Yesterday") + " " + dateFormatText.format(date);
                }
                else {
                    // Older times get a relative date-time string with minute resolution. Past a
                    // week it shows an absolute date instead of a relative day.
                    timeString = DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
                }
                holder.time.setText(timeString);

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            holder.time.setVisibility(View.VISIBLE);
        }
        else {
            holder.time.setVisibility(View.GONE);
        }

        if (type == 0) {
            // Text
            holder.message.setText(AppController.getStringOrEmpty(singleRow, "message"));
            holder.message.setVisibility(View.VISIBLE);
            holder.pictureLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.GONE);
        }
        else if (type == 1) {
            // Picture
            holder.message.setVisibility(View.GONE);
            holder.pictureLayout.setVisibility(View.VISIBLE);
            holder.audioLayout.setVisibility(View.GONE);

            // The radius comes from the same dimension as the row background, with no margin, on
            // the corner side chosen above.
            jp.wasabeef.picasso.transformations.RoundedCornersTransformation transformation = new jp.wasabeef.picasso.transformations.RoundedCornersTransformation(context.getResources().getDimensionPixelSize(R.dimen.chat_row_background_radius), 0, corners);
            RequestCreator creator;
            // The unlocked path loads the plain image. The locked path blurs with radius 50 before
            // rounding, so the corners are cut after the blur.
            if (unlocked) {
                creator = Picasso.get().load(AppController.getStringOrEmpty(singleRow, "picture")).transform(transformation);
                creator.into(holder.picture, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Once the image is in, the bubble background is cleared so only the
                        // rounded picture shows, and the spinner is hidden.
                        finalHolder.rowLayout.setBackgroundResource(0);
                        finalHolder.pictureIndicator.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception ex) {

                    }
                });
            }
            else {
                // Locked photos are shown blurred
                creator = Picasso.get().load(AppController.getStringOrEmpty(singleRow, "picture")).transform(new jp.wasabeef.picasso.transformations.BlurTransformation(context, 50)).transform(transformation);
                creator.into(holder.picture, new Callback() {
                    @Override
                    public void onSuccess() {
                        finalHolder.rowLayout.setBackgroundResource(0);
                        finalHolder.pictureIndicator.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception ex) {

                    }
                });
            }

            final String pictureUrl = AppController.getStringOrEmpty(singleRow, "picture");
            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // unlocked is read at tap time, so a row bound while locked opens the full
                    // photo once the flag has been set.
                    if (unlocked) {
                        // Show overlay dialog with full size photo
                        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(context.getResources().getColor(R.color.black_alpha_30)));
                        dialog.getWindow().setLayout(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });

                        PhotoView photoView = new PhotoView(context);
                        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // The full-size view loads the URL with no blur or rounding.
                        Picasso.get().load(pictureUrl).into(photoView);

                        // Tapping outside the photo's bounds closes the overlay.
                        photoView.setOnOutsidePhotoTapListener(new com.github.chrisbanes.photoview.OnOutsidePhotoTapListener() {
                            @Override
                            public void onOutsidePhotoTap(ImageView imageView) {
                                dialog.dismiss();
                            }
                        });

                        dialog.addContentView(photoView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT));
                        dialog.show();
                    }
                    else {
                        AppController.showPrettyDialogWithCancel(context, AppController.localize(""), AppController.localize("Do you really want to unlock the photos from this user. You can lock them again through the top right button."), AppController.localize("Unlock now"), new Runnable() {
                            @Override
                            public void run() {
                                // Persists the unlock and rebinds every row, so the blurred
                                // pictures reload sharp.
                                toggleUnlock();
                            }
                        }, AppController.localize("Cancel"), null);
                    }
                }
            });
        }
        else if (type == 2) {
            // Audio
            holder.message.setVisibility(View.GONE);
            holder.pictureLayout.setVisibility(View.GONE);
            holder.audioLayout.setVisibility(View.VISIBLE);

            AppController.logDebug(singleRow.toString());

            // The label is voiceTime, a double quote, then the localized word, so a voiceTime of
            // 12 shows 12" followed by the Audio label.
            holder.audioMessage.setText(AppController.getStringOrEmpty(singleRow, "voiceTime") + "\" " + AppController.localize("Audio"));
            // The isPlaying key, written by the click handler below, chooses between spinner and
            // play icon. Keeping it in the row JSON lets recycled rows redraw correctly.
            if (AppController.getIntOrZero(singleRow, "isPlaying") == 1) {
                holder.audioPicture.setVisibility(View.GONE);
                holder.audioIndicator.setVisibility(View.VISIBLE);
            }
            else {
                holder.audioIndicator.setVisibility(View.GONE);
                holder.audioPicture.setVisibility(View.VISIBLE);
            }

            holder.audioLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set isPlaying to 0 for all rows
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject current = items.get(i);
                        // putSafely's result replaces the row, and only voice rows are touched.
                        if (AppController.getIntOrZero(current, "type") == 2) {
                            items.set(i, AppController.putSafely(current, "isPlaying", 0));
                        }
                    }
                    String newUrl = AppController.getStringOrEmpty(singleRow, "voice");
                    // Example: while row A plays, tapping A stops it and leaves nothing playing,
                    // while tapping B stops A and then starts B.
                    boolean playerNewAudio = false;
                    // isPlaying is false while a clip is still preparing, so a tap during loading
                    // takes the new-audio path, where reset drops the pending clip.
                    if (player.isPlaying()) {
                        // Redraws the rows with the flags just cleared, so the previous row's
                        // spinner goes away.
                        notifyDataSetChanged();
                        player.stop();
                        player.reset();
                        if (playingUrl.equals(newUrl)) {
                            // Same audio tapped again: just stop it
                            playingUrl = "";
                        } else {
                            // Stopped last, play another audio
                            playerNewAudio = true;
                        }
                    }
                    else {
                        playerNewAudio = true;
                    }

                    if (playerNewAudio) {
                        playingUrl = newUrl;

                        // The flag is set before preparation, so the spinner shows while the clip
                        // loads.
                        items.set(position, AppController.putSafely(singleRow, "isPlaying", 1));
                        notifyDataSetChanged();

                        // position and singleRow are captured when this row was bound, so
                        // completion clears the flag on that slot. reset returns the player to
                        // idle for the next setDataSource.
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                player.reset();
                                items.set(position, AppController.putSafely(singleRow, "isPlaying", 0));
                                notifyDataSetChanged();
                            }
                        });

                        try {
                            // prepareAsync keeps the network fetch off the UI thread, and playback
                            // only starts in onPrepared. reset returns a player that is still
                            // preparing another clip to idle, which setDataSource needs.
                            player.reset();
                            player.setDataSource(newUrl);
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                }
                            });
                            player.prepareAsync();
                        }
                        catch (Exception e) {
                            // A setDataSource or prepare failure clears the playing state, so the
                            // row shows its play icon again.
                            e.printStackTrace();
                            playingUrl = "";
                            items.set(position, AppController.putSafely(singleRow, "isPlaying", 0));
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }

        return rowView;
    }
}
