/*
 * Keeps stickers in a list whose order is the stacking order: onDraw paints from first to last,
 * and touch hit-testing walks from last to first, so the sticker on top wins. addSticker waits
 * until the view has a size, then sets each sticker's matrix so it sits centred at a size that
 * never grows. Dragging adds the finger's movement to the grabbed sticker's matrix. When locked is
 * set, touches pass through untouched.
 */
package com.pelbetec.business.card.view.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer over the card that holds stickers. A sticker is added centred, scaled to fit, and can
 * be dragged with a finger unless the view is locked.
 */
public class StickerView extends View {
    /**
     * Index order is stacking order; the last element is drawn on top.
     */
    private final List<DrawableSticker> stickers = new ArrayList<>();
    /**
     * Set only on ACTION_DOWN over a sticker and cleared by any action other than DOWN or MOVE.
     */
    private DrawableSticker dragged;
    /**
     * The last finger position, from which each MOVE step is measured.
     */
    private float lastX;
    private float lastY;
    private boolean locked;

    public StickerView(Context context) {
        super(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSticker(DrawableSticker sticker) {
        // Before layout the size is 0, and the scale below would come out 0. Reposting retries
        // after the queued work until the view is sized.
        if (getWidth() == 0 || getHeight() == 0) {
            post(() -> addSticker(sticker));
            return;
        }
        // The sticker fits in half the view and is never enlarged. For a 400x300 view, a 1000x500
        // sticker gets min(1, 0.2, 0.3) = 0.2, while a 40x30 sticker gets min(1, 5, 5) = 1.
        float scale = Math.min(1f, Math.min(getWidth() / 2f / sticker.getWidth(), getHeight() / 2f / sticker.getHeight()));
        // setScale replaces the whole matrix, so a sticker added twice loses its earlier position.
        sticker.getMatrix().setScale(scale, scale);
        // Centres the scaled size: (400 - 1000*0.2)/2 = 100 and (300 - 500*0.2)/2 = 100.
        sticker.getMatrix().postTranslate((getWidth() - sticker.getWidth() * scale) / 2,
                (getHeight() - sticker.getHeight() * scale) / 2);
        stickers.add(sticker);
        invalidate();
    }

    /**
     * Returns the live list, so changes made through it alter what is drawn after the next
     * invalidate.
     */
    public List<DrawableSticker> getStickers() {
        return stickers;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DrawableSticker sticker : stickers) {
            sticker.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on DOWN means this view gets no further events of the gesture.
        if (locked) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = null;
                // The topmost sticker under the finger is the one moved.
                for (int i = stickers.size() - 1; i >= 0 && dragged == null; i--) {
                    if (stickers.get(i).contains(event.getX(), event.getY())) {
                        dragged = stickers.get(i);
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                // Returning false when no sticker is hit lets the touch go to the views
                // underneath; only true keeps MOVE events coming.
                return dragged != null;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    // The translation is applied after the scale, in view pixels, so the sticker
                    // follows the finger one to one whatever its scale.
                    dragged.getMatrix().postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                }
                return dragged != null;
            // UP, CANCEL and multi-finger actions all end the drag.
            default:
                dragged = null;
                return false;
        }
    }
}
