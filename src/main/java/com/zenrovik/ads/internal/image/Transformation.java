package com.zenrovik.ads.internal.image;

import android.graphics.Bitmap;

/**
 * Changes a downloaded bitmap before an ImageView shows it; set it as the view's tag.
 */
public interface Transformation {
    Bitmap transform(Bitmap source);
}
