/*
 * Paints one faint line of text in a tiled, slanted grid over whatever it is set on. Text size and
 * gaps are in dp, using the display density read once in the constructor. setAlpha and
 * setColorFilter go straight to the single paint, so they change every copy of the text.
 */
package com.elrario.uniplugin.reader.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws the watermark text repeated over the whole bounds, slanted by -30 degrees and faint.
 */
public class WatermarkDrawable extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mText;
    private final float mDensity;

    /**
     * Needs a non-null watermark; its text is read once here.
     */
    public WatermarkDrawable(Context context, Watermark watermark) {
        mText = watermark.getShowText();
        mDensity = context.getResources().getDisplayMetrics().density;
        // Black with alpha 0x22, about 13 percent; a later setAlpha replaces that alpha.
        mPaint.setColor(0x22000000);
        mPaint.setTextSize(14 * mDensity);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float stepX = mPaint.measureText(mText) + 48 * mDensity;
        float stepY = 80 * mDensity;
        // The canvas is rotated, so the rows start outside the bounds to cover the corners too.
        int diagonal = (int) Math.hypot(bounds.width(), bounds.height());
        canvas.save();
        canvas.rotate(-30, bounds.centerX(), bounds.centerY());
        // Example: a 1080 by 1920 box at density 3 gives a diagonal of 2202 and a row step of 240.
        // So 19 rows run from 2202 above the centre to just short of 2202 below it.
        for (float y = bounds.centerY() - diagonal; y < bounds.centerY() + diagonal; y += stepY) {
            for (float x = bounds.centerX() - diagonal; x < bounds.centerX() + diagonal; x += stepX) {
                canvas.drawText(mText, x, y, mPaint);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
