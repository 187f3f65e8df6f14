/*
 * Renders a view into a new bitmap of its size. The view must already be laid out, because a zero
 * width or height makes Bitmap.createBitmap throw.
 */
package org.andlib.helpers.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * image helpers
 */
public class ImageUtility {
    /**
     * Draws the view, as it is laid out now, into a new bitmap of its size.
     *
     * @param view
     * @return new bitmap, to be recycled by the caller
     */
    public static Bitmap captureViewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
