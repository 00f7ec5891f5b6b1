package com.vector.minify.internettestutils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The speed gauge: a 270-degree arc from 135 degrees, clockwise like the 0 to 120 labels, filled
 * in proportion to the value.
 */
public class GaugeView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private int value;

    public GaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0x33FFFFFF);
        fill.setStyle(Paint.Style.STROKE);
        fill.setColor(0xFFF4D300);
    }

    /** Mbps on the 0 to 120 scale; values outside it are clamped (the warm-up sweep ends at 121). */
    public void setValue(int value) {
        this.value = Math.max(0, Math.min(120, value));
        invalidate();
    }

    public void setFillColor(int color) {
        fill.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        track.setStrokeWidth(stroke);
        fill.setStrokeWidth(stroke);
        box.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        canvas.drawArc(box, 135, 270, false, track);
        canvas.drawArc(box, 135, 270f * value / 120, false, fill);
    }
}
