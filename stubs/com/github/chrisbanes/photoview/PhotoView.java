package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Stand-in for the PhotoView library: an ImageView without zooming that reports taps outside the
 * area where its photo is drawn.
 */
public class PhotoView extends ImageView {
    private OnOutsidePhotoTapListener outsidePhotoTapListener;

    public PhotoView(Context context) {
        super(context);
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        outsidePhotoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fires on any ACTION_UP, including the end of a drag, where PhotoView waits for a
        // confirmed single tap.
        if (event.getAction() == MotionEvent.ACTION_UP && outsidePhotoTapListener != null) {
            RectF shown = new RectF();
            Drawable drawable = getDrawable();
            if (drawable != null) {
                shown.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                getImageMatrix().mapRect(shown);
                shown.offset(getPaddingLeft(), getPaddingTop());
            }
            if (!shown.contains(event.getX(), event.getY())) {
                outsidePhotoTapListener.onOutsidePhotoTap(this);
            }
        }
        return true;
    }
}
