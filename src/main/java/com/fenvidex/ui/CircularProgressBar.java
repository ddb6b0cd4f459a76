/*
 * A custom Android view that draws a circular progress ring: a full grey track, a blue arc whose
 * sweep follows the progress, and two centred lines of text. Each setter normalises its input,
 * then calls invalidate so that onDraw repaints with the new state. onDraw works out the square
 * ring from the view's current size on every draw, so the ring follows size changes without any
 * other hook.
 */
package com.fenvidex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A round progress view: an arc for the percent, a title in its middle and a subtitle below it. */
public class CircularProgressBar extends View {

    /**
     * The constructor gives track and arc the same stroke style and width, and onDraw reads the
     * arc's width to inset the oval.
     */
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private String title = "";
    private String subTitle = "";

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are in dp and are turned into pixels by density. At density 2 the stroke is 16 px,
        // the title 56 px and the subtitle 28 px.
        float density = getResources().getDisplayMetrics().density;
        for (Paint p : new Paint[]{track, arc}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(8 * density);
        }
        track.setColor(Color.rgb(0xCF, 0xD8, 0xDC));
        arc.setColor(Color.rgb(0x19, 0x76, 0xD2));
        titlePaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        titlePaint.setTextSize(28 * density);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        subTitlePaint.setColor(Color.rgb(0x42, 0x42, 0x42));
        subTitlePaint.setTextSize(14 * density);
        subTitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        // Clamps to 0..100 so the sweep never passes a full circle: 130 becomes 100 and -5 becomes
        // 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setTitle(String title) {
        // Null is stored as "" so that onDraw always has a string to draw.
        this.title = title == null ? "" : title;
        invalidate();
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle == null ? "" : subTitle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = arc.getStrokeWidth();
        // A stroke is centred on the oval's edge, so taking one stroke width off keeps half a
        // stroke on each side inside the view. A 200x300 view with a 16 px stroke gives a 184 px
        // square at left 8, top 58.
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        canvas.drawOval(oval, track);
        // Canvas angles run clockwise from three o'clock, so -90 starts the arc at twelve o'clock,
        // and 3.6 degrees per percent maps 100 to 360. A progress of 25 sweeps 90 degrees.
        canvas.drawArc(oval, -90, progress * 3.6f, false, arc);
        // The y value is the text baseline, so the title sits just above the centre, and the
        // subtitle's baseline is 1.6 subtitle text heights lower.
        canvas.drawText(title, getWidth() / 2f, getHeight() / 2f, titlePaint);
        canvas.drawText(subTitle, getWidth() / 2f, getHeight() / 2f + subTitlePaint.getTextSize() * 1.6f, subTitlePaint);
    }
}
