package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/** Stand-in for the PhotoView library: told when a tap lands outside the shown photo. */
public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
