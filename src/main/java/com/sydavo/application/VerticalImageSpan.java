package com.sydavo.application;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span whose drawable sits centred on the text line, instead of on the baseline.
 */
public class VerticalImageSpan extends ImageSpan {

    public VerticalImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect rect = getDrawable().getBounds();
        if (fm != null) {
            // Grow the line around its centre when the drawable is taller than the text.
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            int fontHeight = pfm.descent - pfm.ascent;
            // The advance width is the drawable's right edge. With ascent -30 and descent 10
            // (fontHeight 40) and a 60 px drawable, half is 30 and centre is -10, so the line
            // becomes -40..20: 60 tall, still centred on the text.
            int half = Math.max(rect.height(), fontHeight) / 2;
            int centre = pfm.ascent + fontHeight / 2;
            fm.ascent = fm.top = centre - half;
            fm.descent = fm.bottom = centre + half;
        }
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        // Without save/restore the translation would move everything drawn on this canvas
        // afterwards.
        canvas.save();
        // A 40 px drawable in a line from top 0 to bottom 60 is drawn from 10 to 50.
        canvas.translate(x, top + (bottom - top - drawable.getBounds().height()) / 2f);
        drawable.draw(canvas);
        canvas.restore();
    }
}
