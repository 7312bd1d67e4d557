/*
 * Horizontal progress bar drawn as one filled rectangle from the left edge. Both setters store
 * their value and call invalidate, so the next draw shows the change.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 网页加载进度条：用设定的颜色画出宽度的 progress/100。
 */
public class LineProgressBar extends View {
    private final Paint mPaint = new Paint();
    /**
     * Starts at 0, so nothing is filled until setProgress is called.
     */
    private float mProgress;

    public LineProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /** @param progress 0 到 100 */
    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Filled width is width times progress over 100; a 400 px view at 25 shows 100 px.
        canvas.drawRect(0, 0, getWidth() * mProgress / 100f, getHeight(), mPaint);
    }
}
