/*
 * Draws a WebView clipped to a rounded rectangle whose four corner radii are kept in an
 * eight-value array of x/y pairs. The setters clamp the radii, fill the array and call invalidate.
 * onDraw then rebuilds the clip path from the array on every frame before letting WebView paint.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

public class RoundWebView extends WebView {

    private Path mPath = new Path();
    private RectF mRectF = new RectF();
    /**
     * Holds an x and a y radius for each corner, in the order top-left, top-right, bottom-right,
     * bottom-left, which is the order Path.addRoundRect expects. Both values of a pair are always
     * equal, so the corners are circular arcs.
     */
    private float[] mRadiusArray = new float[8];

    public RoundWebView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Every constructor starts with 25-pixel corners; attrs is not read.
        setRoundRadius(25, 25, 25, 25);
    }

    /**
     * 设置四个圆角半径
     * @param radius 半径
     */
    public void setRoundRadius(float radius) {
        // Negative values become 0, which gives a square corner; for example, -5 is stored as 0.
        radius = (radius > 0) ? radius : 0;
        setRoundRadius(radius, radius, radius, radius);
    }

    /**
     * 设置四个圆角半径
     * @param topLeft 左上
     * @param topRight 右上
     * @param bottomRight 右下
     * @param bottomLeft 左下
     */
    public void setRoundRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        mRadiusArray[0] = (topLeft > 0) ? topLeft : 0;
        mRadiusArray[1] = (topLeft > 0) ? topLeft : 0;
        mRadiusArray[2] = (topRight > 0) ? topRight : 0;
        mRadiusArray[3] = (topRight > 0) ? topRight : 0;
        mRadiusArray[4] = (bottomRight > 0) ? bottomRight : 0;
        mRadiusArray[5] = (bottomRight > 0) ? bottomRight : 0;
        mRadiusArray[6] = (bottomLeft > 0) ? bottomLeft : 0;
        mRadiusArray[7] = (bottomLeft > 0) ? bottomLeft : 0;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int x = getScrollX();
        int y = getScrollY();
        mPath.reset();
        // Note: both w & h should be added x or y to keep that clip region matches scroll position
        mRectF.set(x, y, getWidth() + x, getHeight() + y);
        mPath.addRoundRect(mRectF, mRadiusArray, Path.Direction.CW);
        // Clipping before super.onDraw confines everything WebView paints to the rounded path.
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }

}
