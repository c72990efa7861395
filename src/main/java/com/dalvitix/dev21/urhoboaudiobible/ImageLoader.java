package com.dalvitix.dev21.urhoboaudiobible;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/** Sets a screen's background image, decoded no larger than needed to fill the view. */
final class ImageLoader {

    private ImageLoader() {
    }

    static void load(ImageView view, Resources resources, int drawableId) {
        // In onCreate the view is not laid out yet; the screen size bounds it then.
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int width = Math.max(1, view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels);
        int height = Math.max(1, view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId, options);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            // Not a bitmap (for example a shape drawable): the view draws it at any size.
            view.setImageResource(drawableId);
        }
    }
}
