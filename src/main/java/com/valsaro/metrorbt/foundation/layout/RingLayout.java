/*
 * Relative layout that draws its children only inside a ring centred in its bounds.
 */
package com.valsaro.metrorbt.foundation.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RingLayout extends RelativeLayout {

    public RingLayout(Context context) {
        super(context);
    }

    public RingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Example: at 200 by 100 pixels the centre is (100, 50), the outer radius 50 and the inner
        // radius 12.5; children appear only between those two circles.
        Point mPointCircle = new Point(getWidth() / 2, getHeight() / 2);
        float mRadiusCircle = (float) Math.min(getWidth(), getHeight()) / 2f;
        float mRadiusCircleIn = mRadiusCircle * 0.25f;

        Path p = new Path();
        p.addCircle(mPointCircle.x, mPointCircle.y, mRadiusCircle, Path.Direction.CW);
        Path p2 = new Path();
        p2.addCircle(mPointCircle.x, mPointCircle.y, mRadiusCircleIn, Path.Direction.CW);
        // The first clip keeps the outer disc and the DIFFERENCE clip cuts the inner disc out;
        // because this runs in dispatchDraw, the layout's own background is drawn earlier and
        // stays unclipped.
        canvas.clipPath(p);
        canvas.clipPath(p2, Region.Op.DIFFERENCE);

        super.dispatchDraw(canvas);
    }
}
