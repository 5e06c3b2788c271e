package com.pelbetec.business.card.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Turning a view into an image file.
 */
public class ImageUtils2 {

    /**
     * Draws the laid-out view into a bitmap of its size.
     */
    public static Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the bitmap as a PNG into the app's card folder and returns the file's path, or null
     * when it could not be written.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), "card");
        File file = new File(dir, "card_" + System.currentTimeMillis() + ".png");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
