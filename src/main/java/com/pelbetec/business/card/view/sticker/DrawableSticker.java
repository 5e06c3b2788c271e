package com.pelbetec.business.card.view.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A drawable placed on a StickerView; its matrix holds where it stands.
 */
public class DrawableSticker {
    private final Drawable drawable;
    private final Matrix matrix = new Matrix();

    public DrawableSticker(Drawable drawable) {
        this.drawable = drawable;
        drawable.setBounds(0, 0, getWidth(), getHeight());
    }

    public int getWidth() {
        return Math.max(drawable.getIntrinsicWidth(), 1);
    }

    public int getHeight() {
        return Math.max(drawable.getIntrinsicHeight(), 1);
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Whether the point lies on the sticker where it stands now.
     */
    public boolean contains(float x, float y) {
        RectF bounds = new RectF(0, 0, getWidth(), getHeight());
        matrix.mapRect(bounds);
        return bounds.contains(x, y);
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        drawable.draw(canvas);
        canvas.restore();
    }
}
