/*
 * Draws ruled lines behind the text of an editable text view. On each draw it paints one
 * horizontal line per row that fits in the view's height, or one per text line if the text has
 * more lines, and then lets the base class draw the text on top.
 */
package com.valsaro.metrorbt.ui.common.linedEditText;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that draws a horizontal line under each text row.
 */
public class LinedEditText extends AppCompatEditText {

    /**
     * Reused by every onDraw, so no Rect or Paint is allocated per frame; the Paint is set up once
     * in the constructor.
     */
    private Rect mRect;
    private Paint mPaint;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStrokeWidth(3);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(Color.parseColor("#dee0ea"));
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Integer division, so a partial row is dropped: a height of 500 with a line height of 60
        // gives 8 rows.
        int height = (getHeight() / getLineHeight());

        // When the text has more lines than fit, every text line gets a rule, including lines
        // beyond the visible area.
        if (getLineCount() > height) height = getLineCount();

        Rect r = mRect;
        Paint paint = mPaint;

        // Returns the first line's baseline and fills r, whose left and right give the horizontal
        // extent of every rule.
        int baseline = getLineBounds(0, r);

        for (int i = 0; i < height; i++) {
            // Each rule sits a fixed 25 below the current baseline, and the baseline then steps
            // down by one line height.
            canvas.drawLine(r.left, baseline + 25, r.right, baseline + 25, paint);
            baseline += getLineHeight();
        }
        // The base class draws after the rules, so the text is painted over them.
        super.onDraw(canvas);
    }
}
