/*
 * Sets a drawable resource on an ImageView. It decodes the resource as a bitmap and falls back to
 * the Drawable when decodeResource returns null, as it does for XML drawables.
 */
package com.misaria.naghamat;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

final class ImageUtils {

  static void loadInto(ImageView imageView, Resources resources,
      int drawableResId) {
    Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableResId);

    if (bitmap != null) {
      imageView.setImageBitmap(bitmap);
    } else {
      imageView.setImageDrawable(resources.getDrawable(drawableResId));
    }
  }
}
